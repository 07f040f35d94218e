// Stand-in for the Tuya Home SDK's BleConnectBuilder (the SDK, its cloud and the BLE devices cannot be had here; see README).
package com.tuya.smart.android.ble.builder;

public class BleConnectBuilder {
    private String devId;

    public BleConnectBuilder setDevId(String devId) {
        this.devId = devId;
        return this;
    }

    public String getDevId() {
        return devId;
    }
}
