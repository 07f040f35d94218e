/*
 * Receives click callbacks whose bean carries an integer type, and turns each type into either an
 * activity launch or a call into JavaScript running in the plugin React Native host. initPlugin
 * builds that plugin host and stores the plugin URL, protocol, base URL and method index in
 * MainApplication's static fields. moduleLoadComplete later reads those fields back, so it depends
 * on initPlugin having run first. sendPluginRN finds the host through the application's
 * getReactNativeMyHost, which returns the host stored by initPlugin, and either calls the JS
 * function at once or defers the call until the React context is ready.
 */
package welvitra.mmgg.fun;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.mmgg.solrinex.PluginParamsBean;

import java.io.File;
import java.util.List;

import solrinex.mmgg.basemodule.Bean;
import solrinex.mmgg.basemodule.ICareerPenMeetingCallback;

import welvitra.mmgg.fun.activity.PluginActivity;
import welvitra.mmgg.fun.activity.PluginMainActivity;
import welvitra.mmgg.fun.module.RNPackage;
import welvitra.mmgg.fun.plugin.MyReactApplication;
import welvitra.mmgg.fun.utils.FileUtils;
import welvitra.mmgg.fun.utils.ScriptLoadUtil;

public class CareerPenImpl implements ICareerPenMeetingCallback {

    @Override
    public void onItemMeetingClick(Context context, Bean bean) {
        // Types 0 to 5 each map to one handler, and any other type is ignored. Every handled case
        // casts the bean to PluginParamsBean, so a bean of another class arriving with one of
        // these types throws ClassCastException.
        switch (bean.getType()) {
            case 0:
                initPlugin(context, (PluginParamsBean) bean);
                break;
            case 1:
                openMainModule(context, (PluginParamsBean) bean);
                break;
            case 2:
                transData(context, (PluginParamsBean) bean);
                break;
            case 3:
                closeModule(context, (PluginParamsBean) bean);
                break;
            case 4:
                moduleLoadComplete(context, (PluginParamsBean) bean);
                break;
            case 5:
                notifyCommon(context, (PluginParamsBean) bean);
                break;
            default:
                break;
        }
    }

    private void initPlugin(Context context, PluginParamsBean bean) {
        final String componentName = bean.getPluginComponentName();
        final String jsBundleName = bean.getPluginJsBundleName();
        // Each call replaces any earlier plugin host and component name. This host must be
        // assigned before sendPluginRN runs, because getReactNativeMyHost returns this static
        // field.
        MainApplication.PluginComponentName = componentName;
        MainApplication.PluginReactNativeHost = new ReactNativeHost(MainApplication.MyApplication) {

            @Override
            public boolean getUseDeveloperSupport() {
                return BuildConfig.DEBUG;
            }

            @Override
            protected List<ReactPackage> getPackages() {
                @SuppressWarnings("UnnecessaryLocalVariable")
                List<ReactPackage> packages = new PackageList(this).getPackages();

                packages.add(new RNPackage()); // 自定义的包最后 add 进去

                return packages;
            }

            @Override
            protected String getJSMainModuleName() {
                // The component name captured from the bean becomes the JS main module name for
                // the plugin host.
                return componentName;
            }

            @Override
            protected String getJSBundleFile() {
                final String jsBundlePath = FileUtils.getAppDataFilePath(context) + File.separator;
                // For a bundle name "demo" this resolves to <app data
                // path>/demo/bundles/demo.bundle, so each plugin bundle lives under a folder of
                // its own name.
                String jsBundleFile = jsBundlePath + jsBundleName + File.separator + "bundles" + File.separator + jsBundleName + ".bundle";
                Log.e("RN", jsBundleFile);
                return jsBundleFile;

            }

        };
        // These static copies are what moduleLoadComplete sends to JS once the module reports that
        // it has loaded.
        MainApplication.PluginUrl = bean.getPluginUrl();
        MainApplication.PluginProtocol = bean.getPluginProtocol();
        MainApplication.PluginBaseUrl = bean.getPluginBaseUrl();
        MainApplication.PluginMethodIndex = bean.getPluginMethodIndex();


        // PluginActivity also receives the same four values as intent extras.
        Intent in = new Intent(context, PluginActivity.class);
        in.putExtra("PluginUrl", bean.getPluginUrl());
        in.putExtra("PluginBaseUrl", bean.getPluginBaseUrl());
        in.putExtra("PluginMethodIndex", bean.getPluginMethodIndex());
        in.putExtra("PluginProtocol", bean.getPluginProtocol());
        context.startActivity(in);
    }

    private void openMainModule(Context context, PluginParamsBean bean) {
        Intent in = new Intent(context, PluginMainActivity.class);
        // Unlike initPlugin, this passes the bean's "from" protocol rather than its protocol.
        in.putExtra("PluginFromProtocol", bean.getPluginFromProtocol());
        in.putExtra("PluginUrl", bean.getPluginUrl());
        in.putExtra("PluginBaseUrl", bean.getPluginBaseUrl());
        in.putExtra("PluginMethodIndex", bean.getPluginMethodIndex());
        context.startActivity(in);
    }

    private void transData(Context context, PluginParamsBean bean) {
        WritableNativeArray arr = new WritableNativeArray();
        // JS receives the arguments by position: protocol, then value, then method index.
        arr.pushString(bean.getPluginProtocol());
        arr.pushString(bean.getPluginValue());
        arr.pushInt(bean.getPluginMethodIndex());
        sendPluginRN(context, "Router", "MGRouter_transData", arr);
    }


    private void notifyCommon(Context context, PluginParamsBean bean) {
        Log.e("result", "notifyCommon: " + bean.getPluginProtocol() + "--value--" + bean.getPluginValue());
        WritableNativeArray arr = new WritableNativeArray();
        arr.pushString(bean.getPluginProtocol());
        arr.pushString(bean.getPluginValue());
        sendPluginRN(context, "Router", "MGRouter_Notif_Common", arr);
    }

    private void closeModule(Context context, PluginParamsBean bean) {

    }

    private void moduleLoadComplete(Context context, PluginParamsBean bean) {
        WritableNativeArray arr = new WritableNativeArray();
        // Sends the values saved by initPlugin rather than this bean's values. If initPlugin never
        // ran, these are the empty-string defaults.
        arr.pushString(MainApplication.PluginProtocol);
        arr.pushString(MainApplication.PluginUrl);
        arr.pushString(MainApplication.PluginBaseUrl);
        sendPluginRN(context, "Router", "MGRouter_init", arr);
    }

    /**
     * Calls methodName on the JS module moduleName in the plugin host, passing params as the
     * argument list. If the React context is not ready, the call is queued on a listener instead
     * of being dropped.
     */
    public void sendPluginRN(Context context, String moduleName, String methodName, NativeArray params) {
        try {
            Context applicationContext = context.getApplicationContext();
            ReactNativeHost reactNativeHost = ((MyReactApplication) applicationContext).getReactNativeMyHost();
            //获取ReactInstanceManager
            final ReactInstanceManager reactInstanceManager = reactNativeHost.getReactInstanceManager();
            //如果获取的catalystInstance为null
            if (!reactInstanceManager.hasStartedCreatingInitialContext() || ScriptLoadUtil.getCatalystInstance(reactNativeHost) == null) {
                // The listener runs the call once and then unregisters itself, so a later context
                // initialization does not send it again.
                reactInstanceManager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
                    @Override
                    public void onReactContextInitialized(ReactContext context) {
                        //获取rn实例catalystInstance，调用通用方法类进行指定js指定模块指定函数调用
                        ScriptLoadUtil.getCatalystInstance(reactNativeHost).callFunction(moduleName, methodName, params);
                        //移除监听
                        reactInstanceManager.removeReactInstanceEventListener(this);
                    }
                });
                //在后台创建上下文对象，已在创建时只等待
                if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
                    // Starts creating the context only if creation has not begun yet, so a context
                    // that is already being built is not started twice.
                    reactInstanceManager.createReactContextInBackground();
                }
            } else {
                ScriptLoadUtil.getCatalystInstance(reactNativeHost).callFunction(moduleName, methodName, params);
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed. Examples are a ClassCastException when the
            // application does not implement MyReactApplication, or a NullPointerException when no
            // plugin host has been set.
            Log.w("sendPluginRN", e.toString());
        }
    }
}
