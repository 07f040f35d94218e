// Stand-in for React Native's ViewManager (React Native's runtime cannot run here; see README).
// This app's packages add no native views, so nothing here draws.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
