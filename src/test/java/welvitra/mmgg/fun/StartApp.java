package welvitra.mmgg.fun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.CatalystInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app as Android does, under Robolectric: the application the manifest names, then the activity
// of its launcher intent; prints what the React Native host started. Run: mvn -q test -Dtest=StartApp
// (MainActivity is left running: its onDestroy ends the process.)
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is taken from the launcher intent, so a change of launcher in the
        // manifest shows up here.
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(activity, launcher).setup();
        // Without this idle the React context is still missing, and the chain below throws
        // NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();

        CatalystInstance js = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext().getCatalystInstance();
        System.out.println("application: " + app.getClass().getName());
        System.out.println("launcher activity: " + activity.getName());
        System.out.println("JS source: " + js.getSourceURL());
        System.out.println("native modules: AppModule=" + js.getNativeModule("AppModule").getClass().getName()
                + ", TYManager=" + js.getNativeModule("TYManager").getClass().getName());
        // Each entry reads Module.method[args], in the order the calls reached JS.
        System.out.println("calls that reached JS: " + js.getRecord());
    }
}
