/*
 * Gives each Robolectric test a freshly started app: static state is reset, then MainActivity is
 * launched from the launcher intent and the main looper is drained. Subclasses reach the main JS
 * context through mainJs and fetch native modules by name. They run queued main-thread work with
 * idle or idleFor, and read JS-bound events and callback answers. A subclass may override startApp
 * or launchMain to delay or skip the launch.
 */
package welvitra.mmgg.fun;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Callback;
import com.tuya.smart.home.sdk.TuyaStandIn;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import welvitra.mmgg.fun.activity.MainActivity;
import welvitra.mmgg.fun.module.DeviceManager;
import welvitra.mmgg.fun.utils.OkHttpUtils;

// Starts the app as Android does: MainApplication from the manifest, MainActivity from the launcher intent.
// MainActivity is never destroyed here: its onDestroy calls System.exit(0).
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainApplication app;
    protected ActivityController<MainActivity> main;

    @Before
    public void startApp() {
        // Order matters: resetting first lets MainActivity start against cleared statics and this
        // test's application.
        resetApp();
        launchMain();
    }

    // The app's statics and the stand-in outlive a test: each test starts them anew.
    protected void resetApp() {
        TuyaStandIn.reset();
        DeviceManager.devices.clear();
        // Clears the backend URL and token held by the OkHttpUtils singleton.
        OkHttpUtils.getInstance().initUrl(null, null);
        MainApplication.PluginProtocol = "";
        MainApplication.PluginReactNativeHost = null;
        app = (MainApplication) RuntimeEnvironment.getApplication();
    }

    protected void launchMain() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start, postCreate, resume and visible, which leaves MainActivity
        // resumed.
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        idle();
    }

    protected static void idle() {
        // Runs the main looper's tasks that are already due; delayed tasks need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected CatalystInstance mainJs() {
        return ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getCatalystInstance();
    }

    @SuppressWarnings("unchecked")
    protected <T> T module(String name) {
        return (T) mainJs().getNativeModule(name);
    }

    // TYManager's events (Notif_Common, or MGRouter_Notif_Common in a plugin) named so that reached this JS,
    // each as [event, value, ...].
    protected static List<JSONArray> events(CatalystInstance js, String name) throws JSONException {
        List<JSONArray> events = new ArrayList<>();
        for (String call : js.getRecord()) {
            // Only device event emits and plugin router notifications count; other records, such
            // as runApplication, are skipped.
            if (call.matches("(RCTDeviceEventEmitter.emit|Router.MGRouter_Notif_Common)\\[.*")) {
                JSONArray event = new JSONArray(new JSONArray(call.substring(call.indexOf('['))).getString(1));
                if (event.getString(0).equals(name)) {
                    events.add(event);
                }
            }
        }
        return events;
    }

    // A JS callback: keeps what each invoke passed.
    protected static class Answers implements Callback {
        public final List<Object[]> calls = new ArrayList<>();

        @Override
        public void invoke(Object... args) {
            // Keeps the argument array exactly as passed, so tests read answer values by index.
            calls.add(args);
        }

        public Object[] last() {
            // Throws IndexOutOfBoundsException when nothing has been answered yet.
            return calls.get(calls.size() - 1);
        }
    }
}
