/*
 * Opens a page in the main React Native component for a plugin request. The launching intent
 * supplies a URL, a source protocol and a method index. onCreate packs these after the tag "main"
 * into an array and sends it to the JavaScript Router's MGRouter_openPage through sendRN. sendRN
 * calls at once when the bridge is ready and otherwise defers the call until the React context
 * initialises. On destroy the activity sets result code 10000 with an empty intent.
 */
package welvitra.mmgg.fun.activity;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeArray;

import welvitra.mmgg.fun.utils.ScriptLoadUtil;
import welvitra.mmgg.fun.utils.StatusBarUtils;

// 全局界面的Activity
public class PluginMainActivity extends ReactActivity {

  private int PluginMethodIndex; // 方法索引
  private String PluginFromProtocol; // 跳转的协议
  private String PluginUrl; // 跳转的url

  // 获取主界面的组件名称
  @Override
  protected String getMainComponentName() {
    return "solrinex";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // 设置状态栏为透明状态栏
    StatusBarUtils.setStatusBarTransparent(this);

    Intent intent = getIntent();
    PluginUrl = intent.getStringExtra("PluginUrl");
    PluginFromProtocol = intent.getStringExtra("PluginFromProtocol");
    // Defaults to -1 when the extra is absent; the two string extras are null when missing.
    PluginMethodIndex = intent.getIntExtra("PluginMethodIndex", -1);


    // callFunction passes the entries as positional arguments, so the order "main", protocol, url,
    // index must match the JavaScript handler.
    WritableNativeArray nativeArray = new WritableNativeArray();
    nativeArray.pushString("main");
    nativeArray.pushString(PluginFromProtocol);
    nativeArray.pushString(PluginUrl);
    nativeArray.pushInt(PluginMethodIndex);

    sendRN("Router", "MGRouter_openPage", nativeArray);

  }

  @Override
  protected void onResume() {
    super.onResume();
  }


  @Override
  protected void onDestroy() {
    super.onDestroy();
    setResult(10000, new Intent());
  }


  // 传递参数到RN端
  public void sendRN(String name,String methodName, NativeArray params) {
    ReactNativeHost reactNativeHost = ((ReactApplication) getApplication()).getReactNativeHost();
    ReactInstanceManager reactInstanceManager = reactNativeHost.getReactInstanceManager();

    // Direct call only if the context build has started and a catalyst instance exists.
    if (reactInstanceManager.hasStartedCreatingInitialContext() && ScriptLoadUtil.getCatalystInstance(reactNativeHost) != null) {
      ScriptLoadUtil.getCatalystInstance(reactNativeHost).callFunction(name, methodName, params);
    } else {
      // One-shot listener that unregisters itself after delivering the deferred call.
      reactInstanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
        @Override
        public void onReactContextInitialized(ReactContext context) {
          ScriptLoadUtil.getCatalystInstance(reactNativeHost).callFunction(name, methodName, params);
          reactInstanceManager.removeReactInstanceEventListener(this);
        }
      });
      // Triggers a background build only when none has begun, so the listener above eventually
      // fires.
      if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
        reactInstanceManager.createReactContextInBackground();
      }
    }
  }
}
