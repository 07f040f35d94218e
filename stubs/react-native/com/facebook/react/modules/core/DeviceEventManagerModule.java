// Stand-in for React Native's DeviceEventManagerModule (React Native's runtime cannot run here; see README).
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
