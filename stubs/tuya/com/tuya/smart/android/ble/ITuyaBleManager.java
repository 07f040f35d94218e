// Stand-in for the Tuya Home SDK's ITuyaBleManager (the SDK, its cloud and the BLE devices cannot be had here; see README).
package com.tuya.smart.android.ble;

import com.tuya.smart.android.ble.api.BleConnectStatusListener;
import com.tuya.smart.android.ble.api.ITuyaBleConfigListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.ble.builder.BleConnectBuilder;

import java.util.List;
import java.util.Map;

public interface ITuyaBleManager {
    void startBleConfig(long homeId, String uuid, Map<String, Object> params, ITuyaBleConfigListener listener);

    void connectBleDevice(List<BleConnectBuilder> builders);

    void disconnectBleDevice(List<BleConnectBuilder> builders);

    void registerDeviceConnectStatus(String devId, BleConnectStatusListener listener);

    void unregisterDevcieConnectStatus(String devId);

    void startBleOta(String uuid, int type, String version, String path, OnBleUpgradeListener listener);
}
