/*
 * Fetches one home's detail data through the business layer and holds the outcome for a thread
 * that waits on the shared latch. run only starts the call and returns, and the callback later
 * stores either the data or the failure code and message. Afterwards get and getFailureInfo expose
 * them. Either callback path counts the latch down exactly once in its finally block, so a waiter
 * is released even when handling throws.
 */
package com.tuya.sdk.home.model.compose;

import android.text.TextUtils;

import androidx.core.util.Supplier;

import com.tuya.sdk.home.bean.TuyaListDataBean;
import com.tuya.sdk.home.business.HomeListBusiness;
import com.tuya.sdk.home.event.HomeEventSender;
import com.tuya.sdk.home.presenter.TuyaGetHomeListCallback;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.device.bean.DeviceRespBean;

/**
 * the request homeDetail when used composite pattern
 */
public class HomeDetailInfoRequest extends BasePartRequest implements Runnable, Supplier<TuyaListDataBean> {

    private static final String TAG = "HomeDetailInfoRequest";
    private final long mHomeId;
    /**
     * Volatile because the callback thread writes it and the waiting thread reads it after the
     * latch releases.
     */
    private volatile TuyaListDataBean mResult;
    private volatile FailureInfo mFailureInfo;
    private HomeListBusiness mBusiness;

    public static class FailureInfo {
        String errCode;
        String errMsg;

        public FailureInfo(String errCode, String errMsg) {
            this.errCode = errCode;
            this.errMsg = errMsg;
        }
    }

    public HomeDetailInfoRequest(HomeListBusiness business, long homeId) {
        this.mBusiness = business;
        this.mHomeId = homeId;
    }

    @Override
    public TuyaListDataBean get() {
        return mResult;
    }

    final FailureInfo getFailureInfo() {
        return mFailureInfo;
    }

    @Override
    public void run() {
        // Returns at once; the result arrives later through one of the two callback methods.
        mBusiness.getHomeDetail(mHomeId, new TuyaGetHomeListCallback<TuyaListDataBean>() {
            @Override
            public void onSuccess(TuyaListDataBean listBean) {
                try {
                    L.d(TAG, "getHomeDetailInfo Success.");
                    // A null device list would throw here, which is caught and logged, leaving
                    // mResult null while the finally block still signals.
                    for (DeviceRespBean deviceRespBean : listBean.getDeviceRespBeen()) {
                        if (TextUtils.isEmpty(deviceRespBean.getOwnerId())) {
                            // Devices with an empty owner id are assigned to this home, e.g. home
                            // 42 gives owner id "42".
                            deviceRespBean.setOwnerId(mHomeId + ""); //无所属的设备默认当前家庭
                        }
                    }
                    mResult = listBean;
                } catch (Throwable e) {
                    L.e(TAG, e.getMessage(), e);
                } finally {
                    resultOk();
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                try {
                    L.e(TAG, String.format("getHomeDetailInfo error. errCode: %s, errMsg: %s", errorCode, errorMsg));
                    mFailureInfo = new FailureInfo(errorCode, errorMsg);
                    // On this error code the home is announced as deleted, in addition to
                    // recording the failure.
                    if (TextUtils.equals(errorCode, "PERMISSION_DENIED")) {
                        HomeEventSender.sendHomeDelete(mHomeId);
                    }
                } catch (Throwable e) {
                    L.e(TAG, e.getMessage(), e);
                } finally {
                    resultOk();
                }
            }
        });
    }
}
