// Stand-in for the Tuya Home SDK's ScanType (the SDK, its cloud and the BLE devices cannot be had here; see README).
package com.tuya.smart.android.ble.api;

public enum ScanType {
    SINGLE
}
