/*
 * Runs the named component on the host that the Activity's Application returns from
 * getReactNativeMyHost; that Application must implement MyReactApplication, or the cast throws
 * ClassCastException.
 */
package welvitra.mmgg.fun.plugin;

import android.app.Activity;

import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactNativeHost;

// 插件界面在插件的RN宿主上运行组件
public class MyReactActivityDelegate extends ReactActivityDelegate {

    public MyReactActivityDelegate(Activity activity, String mainComponentName) {
        super(activity, mainComponentName);
    }

    @Override
    protected ReactNativeHost getReactNativeHost() {
        return ((MyReactApplication) getPlainActivity().getApplication()).getReactNativeMyHost();
    }
}
