// Stand-in for the Tuya Home SDK's BLEUpgradeBean (the SDK, its cloud and the BLE devices cannot be had here; see README).
package com.tuya.smart.android.blemesh.bean;

public class BLEUpgradeBean {
    private final String version;
    private final String url;
    private final String desc;
    private final int upgradeStatus; // 0: no newer firmware, 1: a newer one can be installed
    private final int type;
    private final String currentVersion;

    public BLEUpgradeBean(String version, String url, String desc, int upgradeStatus, int type, String currentVersion) {
        this.version = version;
        this.url = url;
        this.desc = desc;
        this.upgradeStatus = upgradeStatus;
        this.type = type;
        this.currentVersion = currentVersion;
    }

    public String getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public String getDesc() {
        return desc;
    }

    public int getUpgradeStatus() {
        return upgradeStatus;
    }

    public int getType() {
        return type;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }
}
