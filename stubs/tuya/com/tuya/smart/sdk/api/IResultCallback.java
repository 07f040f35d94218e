// Stand-in for the Tuya Home SDK's IResultCallback (the SDK, its cloud and the BLE devices cannot be had here; see README).
package com.tuya.smart.sdk.api;

public interface IResultCallback {
    void onError(String code, String error);

    void onSuccess();
}
