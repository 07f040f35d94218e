// Stand-in for the Tuya Home SDK's ScanDeviceBean (the SDK, its cloud and the BLE devices cannot be had here; see README).
package com.tuya.smart.android.ble.api;

public class ScanDeviceBean {
    private final String uuid;
    private final String name;
    private final String productId;

    public ScanDeviceBean(String uuid, String name, String productId) {
        this.uuid = uuid;
        this.name = name;
        this.productId = productId;
    }

    public String getUuid() {
        return uuid;
    }
}
