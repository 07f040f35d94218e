package welvitra.mmgg.fun;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import welvitra.mmgg.fun.activity.PluginMainActivity;

// Android brings back the main module's page first after the process was ended: the main host has no context yet.
public class PluginMainRestoreTest extends AppTestBase {

    /**
     * No MainActivity is started, so the main host has no React context and main stays null.
     */
    @Override
    protected void launchMain() {
    }

    @Test
    public void aRestoredMainModulePageOpensOnceTheMainContextExists() {
        Intent intent = new Intent(app, PluginMainActivity.class)
                .putExtra("PluginFromProtocol", "lamp://from")
                .putExtra("PluginUrl", "pages/home")
                .putExtra("PluginMethodIndex", 7);
        Robolectric.buildActivity(PluginMainActivity.class, intent).setup();
        idle();
        // The page opens only after the main context has run the app, so openPage follows
        // runApplication.
        assertEquals(Arrays.asList(
                "AppRegistry.runApplication[\"solrinex\"]",
                "Router.MGRouter_openPage[\"main\",\"lamp://from\",\"pages/home\",7]"), mainJs().getRecord());
    }
}
