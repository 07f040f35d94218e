// Stand-in for the Tuya Home SDK's IUidLoginCallback (the SDK, its cloud and the BLE devices cannot be had here; see README).
package com.tuya.smart.android.user.api;

import com.tuya.smart.android.user.bean.User;

public interface IUidLoginCallback {
    void onSuccess(User user, long homeId);

    void onError(String code, String error);
}
