// Stand-in for React Native's WritableArray (React Native's runtime cannot run here; see README).
package com.facebook.react.bridge;

public interface WritableArray {
    void pushString(String value);

    void pushInt(int value);
}
