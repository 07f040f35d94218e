// Stand-in for the Tuya Home SDK's OnBleUpgradeListener (the SDK, its cloud and the BLE devices cannot be had here; see README).
package com.tuya.smart.android.ble.api;

public interface OnBleUpgradeListener {
    void onUpgrade(int percent);

    void onSuccess();

    void onFail(String code, String error);
}
