// Stand-in for React Native's Callback (React Native's runtime cannot run here; see README).
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
