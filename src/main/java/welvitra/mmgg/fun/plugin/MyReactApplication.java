/*
 * Lets an Application hand MyReactActivityDelegate the ReactNativeHost it should use.
 */
package welvitra.mmgg.fun.plugin;

import com.facebook.react.ReactNativeHost;

// 提供插件的RN宿主
public interface MyReactApplication {
    ReactNativeHost getReactNativeMyHost();
}
