// Stand-in for React Native's ReactActivityDelegate (React Native's runtime cannot run here; see README).
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableNativeArray;

public class ReactActivityDelegate {
    private final Activity mActivity;
    private final String mMainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        mActivity = activity;
        mMainComponentName = mainComponentName;
    }

    protected Activity getPlainActivity() {
        return mActivity;
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
    }

    public ReactInstanceManager getReactInstanceManager() {
        return getReactNativeHost().getReactInstanceManager();
    }

    // Loads the main component on the host: JS runs AppRegistry.runApplication once the context exists.
    protected void onCreate(Bundle savedInstanceState) {
        ReactInstanceManager manager = getReactInstanceManager();
        WritableNativeArray args = new WritableNativeArray();
        // React Native passes an app key and a params map with the root view's tag; this stub
        // pushes only the component name and creates no root view.
        args.pushString(mMainComponentName);
        if (manager.getCurrentReactContext() != null) {
            manager.getCurrentReactContext().getCatalystInstance().callFunction("AppRegistry", "runApplication", args);
            return;
        }
        manager.addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {
            @Override
            public void onReactContextInitialized(ReactContext context) {
                context.getCatalystInstance().callFunction("AppRegistry", "runApplication", args);
                manager.removeReactInstanceEventListener(this);
            }
        });
        if (!manager.hasStartedCreatingInitialContext()) {
            manager.createReactContextInBackground();
        }
    }

    protected void onResume() {
        getReactInstanceManager().onHostResume(mActivity);
    }

    protected void onPause() {
        getReactInstanceManager().onHostPause(mActivity);
    }
}
