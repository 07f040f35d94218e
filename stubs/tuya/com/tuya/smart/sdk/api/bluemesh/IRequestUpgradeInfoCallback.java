// Stand-in for the Tuya Home SDK's IRequestUpgradeInfoCallback (the SDK, its cloud and the BLE devices cannot be had here; see README).
package com.tuya.smart.sdk.api.bluemesh;

import com.tuya.smart.android.blemesh.bean.BLEUpgradeBean;

import java.util.ArrayList;

public interface IRequestUpgradeInfoCallback {
    void onSuccess(ArrayList<BLEUpgradeBean> upgradeBeans);

    void onError(String code, String error);
}
