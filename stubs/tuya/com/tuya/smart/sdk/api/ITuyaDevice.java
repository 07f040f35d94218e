// Stand-in for the Tuya Home SDK's ITuyaDevice (the SDK, its cloud and the BLE devices cannot be had here; see README).
package com.tuya.smart.sdk.api;

public interface ITuyaDevice {
    void registerDevListener(IDevListener listener);

    void unRegisterDevListener();

    void publishDps(String dps, IResultCallback callback);

    void removeDevice(IResultCallback callback);
}
