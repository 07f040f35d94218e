/*
 * Checks what a launch from the manifest leaves behind: the application's static flags, the
 * CareerPenCommon meeting callback, the crash report app ID, and a main JS context. That context
 * runs the solrinex component from the index source and holds both native modules.
 */
package welvitra.mmgg.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;

import solrinex.mmgg.basemodule.CareerPenCommon;

public class AppStartTest extends AppTestBase {

    @Test
    public void bootsFromTheManifestAndRunsTheMainComponent() {
        assertTrue(MainApplication.sdkInit);
        assertEquals(app, MainApplication.MyApplication);
        assertTrue(CareerPenCommon.getInstance().getCareerPenMeetingCallback() instanceof CareerPenImpl);
        assertEquals("placeholder-bugly-app-id", CrashReport.getAppID());

        // getRecord lists, as text, each call the native side made into this JS context.
        assertTrue(mainJs().getRecord().contains("AppRegistry.runApplication[\"solrinex\"]"));
        assertNotNull(mainJs().getNativeModule("TYManager"));
        assertNotNull(mainJs().getNativeModule("AppModule"));
        assertEquals("index", mainJs().getSourceURL());
    }
}
