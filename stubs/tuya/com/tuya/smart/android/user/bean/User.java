// Stand-in for the Tuya Home SDK's User (the SDK, its cloud and the BLE devices cannot be had here; see README).
package com.tuya.smart.android.user.bean;

public class User {
    private final String phoneCode;
    private final String uid;

    public User(String phoneCode, String uid) {
        this.phoneCode = phoneCode;
        this.uid = uid;
    }
}
