// Stand-in for React Native's WritableNativeArray (React Native's runtime cannot run here; see README).
package com.facebook.react.bridge;

public class WritableNativeArray extends NativeArray implements WritableArray {
    @Override
    public void pushString(String value) {
        mValues.add(value);
    }

    @Override
    public void pushInt(int value) {
        mValues.add(value);
    }
}
