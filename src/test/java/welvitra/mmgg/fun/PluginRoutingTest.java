/*
 * Drives the routing that the registered CareerPenCommon callback performs for each
 * PluginParamsBean type, and checks what reaches the main and plugin JS contexts. route builds a
 * bean with a fixed component, bundle, URL, base URL and method index, and hands it to the
 * callback together with MainActivity. pluginJs reads the separate host kept in
 * MainApplication.PluginReactNativeHost. Types 0 and 1 open a plugin or a main-module page, and
 * types 2 and 5 pass data and notifications to the plugin JS.
 */
package welvitra.mmgg.fun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.react.bridge.CatalystInstance;
import com.mmgg.solrinex.PluginParamsBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;

import solrinex.mmgg.basemodule.CareerPenCommon;
import welvitra.mmgg.fun.activity.PluginActivity;
import welvitra.mmgg.fun.activity.PluginMainActivity;
import welvitra.mmgg.fun.utils.ScriptLoadUtil;

public class PluginRoutingTest extends AppTestBase {

    private void route(int type, String protocol, String value) {
        PluginParamsBean bean = new PluginParamsBean();
        bean.setType(type);
        bean.setPluginComponentName("lamp");
        bean.setPluginJsBundleName("lampBundle");
        bean.setPluginUrl("pages/home");
        bean.setPluginProtocol(protocol);
        bean.setPluginBaseUrl("https://plugins.example");
        bean.setPluginMethodIndex(7);
        bean.setPluginFromProtocol("lamp://from");
        bean.setPluginValue(value);
        CareerPenCommon.getInstance().getCareerPenMeetingCallback().onItemMeetingClick(main.get(), bean);
    }

    private CatalystInstance pluginJs() {
        // Null before the plugin host's React context exists, as the message test relies on.
        return ScriptLoadUtil.getCatalystInstance(MainApplication.PluginReactNativeHost);
    }

    @Test
    public void openingAPluginRunsItsComponentOnItsOwnHostAndClosingItTellsTheMainJs() {
        // Opening a plugin stores its fields in MainApplication statics and starts PluginActivity,
        // with the protocol and method index as extras.
        route(0, "lamp://open", null);
        assertEquals("lamp", MainApplication.PluginComponentName);
        assertEquals("pages/home", MainApplication.PluginUrl);
        assertEquals("https://plugins.example", MainApplication.PluginBaseUrl);
        assertEquals(7, MainApplication.PluginMethodIndex);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PluginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("lamp://open", started.getStringExtra("PluginProtocol"));
        assertEquals(7, started.getIntExtra("PluginMethodIndex", -1));

        // The activity is built from the started intent itself, so it receives the same extras.
        ActivityController<PluginActivity> plugin = Robolectric.buildActivity(PluginActivity.class, started).setup();
        idle();
        assertEquals(Arrays.asList("AppRegistry.runApplication[\"lamp\"]"), pluginJs().getRecord());
        // The plugin bundle is loaded from <bundle name>/bundles/<bundle name>.bundle under the
        // app's files directory.
        String bundle = app.getFilesDir().getAbsolutePath() + "/lampBundle/bundles/lampBundle.bundle";
        assertEquals(new File(bundle).getPath(), pluginJs().getSourceURL());
        // The main JS still holds only its launch record, so opening a plugin sends nothing there.
        assertEquals(1, mainJs().getRecord().size());

        // Destroying the plugin tells the main JS it closed, and resets the plugin statics to an
        // empty protocol, method index -1 and no host.
        plugin.pause().stop().destroy();
        idle();
        assertTrue(mainJs().getRecord().contains("Router.MGRouter_onClose[\"lamp://open\"]"));
        assertEquals("", MainApplication.PluginProtocol);
        assertEquals(-1, MainApplication.PluginMethodIndex);
        assertNull(MainApplication.PluginReactNativeHost);
    }

    @Test
    public void pluginMessagesReachThePluginJsOnceItsContextExists() {
        route(0, "lamp://open", null);
        route(2, "lamp://data", "{\"on\":true}"); // no plugin context yet: waits for it
        route(5, "lamp://notify", "[\"connectState\",\"0\"]"); // the context is being created: waits too
        assertNull(pluginJs());
        // Draining the looper creates the plugin context, and the two held messages are then
        // delivered in the order they were sent.
        idle();
        route(4, "ignored", null);
        route(5, "lamp://notify", "[\"connectState\",\"1\"]");
        // The expected order shows that held messages reach JS before MGRouter_init, while later
        // messages go straight through.
        assertEquals(Arrays.asList(
                "Router.MGRouter_transData[\"lamp://data\",\"{\\\"on\\\":true}\",7]",
                "Router.MGRouter_Notif_Common[\"lamp://notify\",\"[\\\"connectState\\\",\\\"0\\\"]\"]",
                "Router.MGRouter_init[\"lamp://open\",\"pages/home\",\"https://plugins.example\"]",
                "Router.MGRouter_Notif_Common[\"lamp://notify\",\"[\\\"connectState\\\",\\\"1\\\"]\"]"),
                pluginJs().getRecord());
        route(3, "lamp://close", null); // empty in the app: nothing reaches JS
        assertEquals(4, pluginJs().getRecord().size());
    }

    @Test
    public void withNoPluginHostAPluginMessageIsDropped() {
        // With no plugin opened there is no host, so the data is lost and the main JS keeps its
        // single record.
        route(2, "lamp://data", "x");
        idle();
        assertEquals(1, mainJs().getRecord().size());
    }

    @Test
    public void openingTheMainModuleFromAPluginOpensThePageInTheMainJs() {
        // Type 1 starts PluginMainActivity, which opens the page in the main JS instead of a
        // plugin host.
        route(1, "lamp://open", null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PluginMainActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<PluginMainActivity> page = Robolectric.buildActivity(PluginMainActivity.class, started).setup();
        idle();
        assertTrue(mainJs().getRecord().containsAll(Arrays.asList(
                "AppRegistry.runApplication[\"solrinex\"]",
                "Router.MGRouter_openPage[\"main\",\"lamp://from\",\"pages/home\",7]")));

        page.pause().stop().destroy();
        // After it is destroyed, the page activity holds result code 10000.
        assertEquals(10000, shadowOf(page.get()).getResultCode());
    }
}
