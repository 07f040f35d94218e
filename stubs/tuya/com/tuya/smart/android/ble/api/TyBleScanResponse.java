// Stand-in for the Tuya Home SDK's TyBleScanResponse (the SDK, its cloud and the BLE devices cannot be had here; see README).
package com.tuya.smart.android.ble.api;

public interface TyBleScanResponse {
    void onResult(ScanDeviceBean result);
}
