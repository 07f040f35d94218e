// Stand-in for React Native's CatalystInstance (React Native's runtime cannot run here; see README).
// The JS half is absent: every call that would reach JS is kept in a record that a run or a test reads.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CatalystInstance {
    private final String mSourceURL;
    private final Map<String, NativeModule> mNativeModules;
    private final List<String> mRecord = Collections.synchronizedList(new ArrayList<>());

    public CatalystInstance(String sourceURL, Map<String, NativeModule> nativeModules) {
        mSourceURL = sourceURL;
        mNativeModules = nativeModules;
    }

    public String getSourceURL() {
        return mSourceURL;
    }

    public NativeModule getNativeModule(String moduleName) {
        return mNativeModules.get(moduleName);
    }

    public void callFunction(String module, String method, NativeArray arguments) {
        mRecord.add(module + "." + method + arguments);
    }

    // What reached JS, one "Module.method[args as JSON]" line a call, in order.
    public List<String> getRecord() {
        return new ArrayList<>(mRecord);
    }
}
