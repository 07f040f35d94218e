// Stand-in for the Tuya Home SDK's DeviceBean (the SDK, its cloud and the BLE devices cannot be had here; see README).
package com.tuya.smart.sdk.bean;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceBean {
    public String devId; // null until the device is bound to a home
    public final String uuid;
    public final String name;
    public final String productId;
    public String ownerId; // the home's id
    public String verSw; // firmware version
    public final Map<String, Object> dps = new LinkedHashMap<>();
    public boolean isOnline;
    public transient boolean inRange; // in range of the phone's Bluetooth

    public DeviceBean(String uuid, String name, String productId, String verSw) {
        this.uuid = uuid;
        this.name = name;
        this.productId = productId;
        this.verSw = verSw;
    }

    public String getUuid() {
        return uuid;
    }
}
