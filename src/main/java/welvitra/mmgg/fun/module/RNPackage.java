/*
 * Registers AppModule and TYManager as the native modules of a React Native host, building a new
 * instance of each for the context passed in. No view managers are offered, so JS reaches native
 * code only through these two modules.
 */
package welvitra.mmgg.fun.module;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// 把原生模块交给RN端
public class RNPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new AppModule(reactContext));
        modules.add(new TYManager(reactContext));
        return modules;
    }

    // 没有原生视图
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
