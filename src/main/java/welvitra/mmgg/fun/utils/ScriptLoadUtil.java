/*
 * Reaches from a ReactNativeHost through its ReactInstanceManager to the current ReactContext and
 * returns that context's CatalystInstance.
 */
package welvitra.mmgg.fun.utils;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReactContext;

// RN实例的工具方法
public class ScriptLoadUtil {

    // 宿主当前上下文的catalystInstance，上下文未创建时为null
    public static CatalystInstance getCatalystInstance(ReactNativeHost host) {
        ReactContext context = host.getReactInstanceManager().getCurrentReactContext();
        return context == null ? null : context.getCatalystInstance();
    }
}
