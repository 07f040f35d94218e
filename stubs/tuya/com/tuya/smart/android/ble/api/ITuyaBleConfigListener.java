// Stand-in for the Tuya Home SDK's ITuyaBleConfigListener (the SDK, its cloud and the BLE devices cannot be had here; see README).
package com.tuya.smart.android.ble.api;

import com.tuya.smart.sdk.bean.DeviceBean;

public interface ITuyaBleConfigListener {
    void onSuccess(DeviceBean deviceBean);

    void onFail(String errorCode, String errorMsg, Object handle);
}
