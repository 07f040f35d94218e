// Stand-in for React Native's ReactInstanceManager (React Native's runtime cannot run here; see README).
// It creates the context and the native modules as React Native does; the JS half is a record
// (CatalystInstance) of what reached JS.
package com.facebook.react;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {

    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final ReactNativeHost mHost;
    private final List<ReactInstanceEventListener> mListeners = new ArrayList<>();
    private boolean mHasStartedCreatingInitialContext;
    private ReactContext mCurrentReactContext;
    private Activity mCurrentActivity;

    ReactInstanceManager(ReactNativeHost host) {
        mHost = host;
    }

    public boolean hasStartedCreatingInitialContext() {
        return mHasStartedCreatingInitialContext;
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.add(listener);
    }

    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.remove(listener);
    }

    // Only for the first context, as in React Native: a second call fails its assertion.
    public void createReactContextInBackground() {
        if (mHasStartedCreatingInitialContext) {
            throw new AssertionError("createReactContextInBackground should only be called once");
        }
        mHasStartedCreatingInitialContext = true;
        // React Native builds the context, its native modules and the JS bundle on a background
        // thread. This stub builds them on the calling thread and posts only the hand-off to the
        // main looper.
        ReactApplicationContext context = new ReactApplicationContext(mHost.getApplication());
        Map<String, NativeModule> modules = new LinkedHashMap<>();
        // Only the host's packages are read here, while React Native also adds its own core
        // modules package.
        for (ReactPackage reactPackage : mHost.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
        }
        String source = mHost.getJSBundleFile() != null ? mHost.getJSBundleFile() : mHost.getJSMainModuleName();
        context.initializeWithInstance(new CatalystInstance(source, modules));
        new Handler(Looper.getMainLooper()).post(() -> {
            mCurrentReactContext = context;
            context.setCurrentActivity(mCurrentActivity);
            for (ReactInstanceEventListener listener : new ArrayList<>(mListeners)) {
                listener.onReactContextInitialized(context);
            }
        });
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        if (mCurrentReactContext != null) {
            mCurrentReactContext.setCurrentActivity(activity);
        }
    }

    public void onHostPause(Activity activity) {
        if (mCurrentActivity == activity) {
            onHostResume(null);
        }
    }
}
