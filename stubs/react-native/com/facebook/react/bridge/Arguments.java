// Stand-in for React Native's Arguments (React Native's runtime cannot run here; see README).
package com.facebook.react.bridge;

public class Arguments {
    public static WritableArray createArray() {
        return new WritableNativeArray();
    }
}
