// Stand-in for React Native's NativeModule (React Native's runtime cannot run here; see README).
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
