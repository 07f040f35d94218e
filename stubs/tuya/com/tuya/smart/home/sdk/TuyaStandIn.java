// Stand-in for the world around the Tuya Home SDK: the one place where a run or a test puts BLE devices
// in range of the phone, takes them away and publishes firmware (see TuyaHomeSdk and README).
package com.tuya.smart.home.sdk;

import com.tuya.smart.sdk.bean.DeviceBean;

import static com.tuya.smart.home.sdk.TuyaHomeSdk.main;

public class TuyaStandIn {

    public static void putInRange(String uuid, String name, String productId, String version) {
        main(() -> {
            TuyaHomeSdk.devices.computeIfAbsent(uuid, key -> new DeviceBean(uuid, name, productId, version)).inRange = true;
            TuyaHomeSdk.reportScan();
        });
    }

    // A connected device that leaves goes offline, and its listeners hear it.
    public static void takeOutOfRange(String uuid) {
        main(() -> {
            DeviceBean bean = TuyaHomeSdk.devices.get(uuid);
            if (bean != null) {
                bean.inRange = false;
                if (bean.isOnline) {
                    TuyaHomeSdk.setOnline(bean, false, "CONNECT_BREAK");
                }
            }
        });
    }

    public static void publishFirmware(String productId, String version, String url, String desc) {
        main(() -> TuyaHomeSdk.firmware.put(productId, new String[]{version, url, desc}));
    }

    // Forgets every account, device and firmware: a new run starts from nothing.
    public static void reset() {
        main(() -> {
            TuyaHomeSdk.onDestroy();
            TuyaHomeSdk.accounts.clear();
            TuyaHomeSdk.session = null;
            TuyaHomeSdk.devices.clear();
            TuyaHomeSdk.firmware.clear();
            TuyaHomeSdk.nextId = 1000;
        });
    }
}
