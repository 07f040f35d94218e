// Stand-in for React Native's ReactContext (React Native's runtime cannot run here; see README).
// JS modules are proxies whose every call goes through CatalystInstance.callFunction, as in React Native.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;

public class ReactContext extends ContextWrapper {
    private CatalystInstance mCatalystInstance;
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void initializeWithInstance(CatalystInstance catalystInstance) {
        mCatalystInstance = catalystInstance;
    }

    public CatalystInstance getCatalystInstance() {
        return mCatalystInstance;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public void runOnUiQueueThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        if (mCatalystInstance == null) {
            throw new IllegalStateException("Tried to access a JS module before the React instance was fully set up");
        }
        // A new proxy is built on each call, whereas React Native caches one per interface in its
        // JS module registry.
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface}, (proxy, method, args) -> {
            WritableNativeArray params = new WritableNativeArray();
            for (Object arg : args) {
                params.mValues.add(arg);
            }
            mCatalystInstance.callFunction(jsInterface.getSimpleName(), method.getName(), params);
            return null;
        });
    }
}
