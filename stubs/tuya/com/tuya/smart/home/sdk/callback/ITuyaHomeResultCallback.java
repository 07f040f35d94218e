// Stand-in for the Tuya Home SDK's ITuyaHomeResultCallback (the SDK, its cloud and the BLE devices cannot be had here; see README).
package com.tuya.smart.home.sdk.callback;

import com.tuya.smart.home.sdk.bean.HomeBean;

public interface ITuyaHomeResultCallback {
    void onSuccess(HomeBean bean);

    void onError(String errorCode, String errorMsg);
}
