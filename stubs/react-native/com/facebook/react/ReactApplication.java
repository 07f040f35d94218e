// Stand-in for React Native's ReactApplication (React Native's runtime cannot run here; see README).
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
