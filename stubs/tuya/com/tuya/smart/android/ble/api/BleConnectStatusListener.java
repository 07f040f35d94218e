// Stand-in for the Tuya Home SDK's BleConnectStatusListener (the SDK, its cloud and the BLE devices cannot be had here; see README).
package com.tuya.smart.android.ble.api;

public interface BleConnectStatusListener {
    // status: CONNECTED, DISCONNECT or CONNECT_BREAK
    void onConnectStatusChanged(String devId, String status);
}
