/*
 * Shows a plugin's React Native component through MyReactActivityDelegate, using the name held in
 * MainApplication.PluginComponentName. When it closes, it resets the shared plugin fields in
 * MainApplication. It then tells the JavaScript Router which protocol closed by calling
 * MGRouter_onClose, and waits for the React context to initialise if the bridge is not ready. The
 * plugin host reference is dropped last.
 */
package welvitra.mmgg.fun.activity;

import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeArray;

import welvitra.mmgg.fun.MainApplication;
import welvitra.mmgg.fun.plugin.MyReactActivityDelegate;
import welvitra.mmgg.fun.utils.ScriptLoadUtil;
import welvitra.mmgg.fun.utils.StatusBarUtils;

// 项目界面
public class PluginActivity extends ReactActivity {

  @Override
  protected String getMainComponentName() {
    return MainApplication.PluginComponentName;
  }

  @Override
  protected MyReactActivityDelegate createReactActivityDelegate() {
    return new MyReactActivityDelegate(this, MainApplication.PluginComponentName);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    StatusBarUtils.setStatusBarTransparent(this);

  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  // 关闭界面
  @Override
  protected void onDestroy() {
    super.onDestroy();

    // 清空前记下关闭的插件协议
    String closedProtocol = MainApplication.PluginProtocol;
    // These static fields describe the open plugin; resetting them to empty strings and -1 keeps
    // stale values out of the next launch.
    MainApplication.PluginUrl = "";
    MainApplication.PluginProtocol = "";
    MainApplication.PluginBaseUrl = "";
    MainApplication.PluginMethodIndex = -1;
    try {
      WritableNativeArray nativeArray = new WritableNativeArray();
      nativeArray.pushString(closedProtocol);

      ReactNativeHost reactNativeHost = ((ReactApplication) getApplication()).getReactNativeHost();
      ReactInstanceManager reactInstanceManager = reactNativeHost.getReactInstanceManager();

      // The call goes straight through only when the context build has started and a catalyst
      // instance exists; otherwise it is deferred to a listener.
      if (reactInstanceManager.hasStartedCreatingInitialContext() && ScriptLoadUtil.getCatalystInstance(reactNativeHost) != null) {
        ScriptLoadUtil.getCatalystInstance(reactNativeHost).callFunction("Router", "MGRouter_onClose", nativeArray);
      } else {
        // The listener removes itself after the first initialised context, so MGRouter_onClose is
        // sent once.
        reactInstanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
          @Override
          public void onReactContextInitialized(ReactContext context) {
            ScriptLoadUtil.getCatalystInstance(reactNativeHost).callFunction("Router", "MGRouter_onClose", nativeArray);
            reactInstanceManager.removeReactInstanceEventListener(this);
          }
        });
        // Starts a background build only if none has begun, so the listener above has a context to
        // wait for.
        if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
          reactInstanceManager.createReactContextInBackground();
        }
      }

    } catch (Exception e) {
      // A failure while notifying JavaScript is only logged, so the host reference below is still
      // cleared.
      Log.e("sendPluginRN", e.toString());
    }

    MainApplication.PluginReactNativeHost = null;
  }
}
