/*
 * Serves as the application entry point: it builds the main React Native host on the "index"
 * module and initializes the push, device and crash-report SDKs at startup. It also holds static
 * fields that CareerPenImpl writes when a plugin is launched. getReactNativeHost returns the main
 * host, while getReactNativeMyHost returns the plugin host, which stays null until CareerPenImpl's
 * initPlugin assigns it. onCreate registers CareerPenImpl with CareerPenCommon so that item clicks
 * reach it.
 */
package welvitra.mmgg.fun;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;
import com.igexin.sdk.PushManager;
import com.tencent.bugly.crashreport.CrashReport;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

import java.util.List;

import solrinex.mmgg.basemodule.CareerPenCommon;

import welvitra.mmgg.fun.module.RNPackage;
import welvitra.mmgg.fun.plugin.MyReactApplication;
import welvitra.mmgg.fun.service.GTPushService;
import welvitra.mmgg.fun.service.SolrinexIntentService;

public class MainApplication extends Application implements ReactApplication, MyReactApplication {

  public static ReactApplicationContext MyReactApplicationContext;
  public static Application MyApplication;
  public static boolean sdkInit;
  public static String PluginComponentName = "";
  public static ReactNativeHost PluginReactNativeHost;
  public static String PluginUrl = "";
  public static String PluginProtocol = "";
  public static String PluginBaseUrl = "";
  /**
   * Holds the default until initPlugin copies a bean's method index.
   */
  public static int PluginMethodIndex = -1;

  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      List<ReactPackage> packages = new PackageList(this).getPackages();
      // RNPackage is added after the autolinked packages, matching the plugin host's package list.
      packages.add(new RNPackage());
      return packages;
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }

    @Override
    public boolean getUseDeveloperSupport() {
      return BuildConfig.DEBUG;
    }

  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // initPlugin uses this as the application for the plugin host, so it must be set before any
    // plugin is launched.
    MyApplication = this;
    MyReactApplicationContext = new ReactApplicationContext(this);
    SoLoader.init(this, /* native exopackage */ false);
    // initializeFlipper has an empty body, but the argument is still evaluated, so the main host's
    // instance manager is obtained here.
    initializeFlipper(this, getReactNativeHost().getReactInstanceManager());

    // After this line, item clicks from the base module are routed to
    // CareerPenImpl.onItemMeetingClick.
    CareerPenCommon.getInstance().setCareerPenMeetingCallback(new CareerPenImpl());

    TuyaHomeSdk.init(this);

    TuyaHomeSdk.setDebugMode(true);

    // Set only after the Tuya SDK init and debug-mode calls have returned.
    sdkInit = true;

    PushManager.getInstance().initialize(this, GTPushService.class);
    PushManager.getInstance().registerPushIntentService(this, SolrinexIntentService.class);

    try {
      // Reads the crash-report app id from the manifest meta-data key BUG_LY_KEY. Only
      // NameNotFoundException is caught, and it is logged.
      ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
      String appId = appInfo.metaData.getString("BUG_LY_KEY");
      CrashReport.initCrashReport(getApplicationContext(), appId, false);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("mmgg", e.toString());
    }
  }

  @Override
  public ReactNativeHost getReactNativeMyHost() {
    // Returns the plugin host, which is null before initPlugin; sendPluginRN obtains its host from
    // this method.
    return PluginReactNativeHost;
  }

  private static void initializeFlipper(
      Context context, ReactInstanceManager reactInstanceManager) {
  }
}
