/*
 * Refreshes one home's device list through the business layer and keeps the outcome for a thread
 * waiting on the shared latch. run starts the asynchronous call, and the callback stores either
 * the list or the error code and message. After the latch releases, get returns the list, or null
 * on failure or when the response has not yet arrived. Each callback path counts the latch down
 * once in its finally block.
 */
package com.tuya.sdk.home.model.compose;

import androidx.core.util.Supplier;

import com.tuya.sdk.home.bean.TuyaListDataBean;
import com.tuya.sdk.home.business.HomeListBusiness;
import com.tuya.sdk.home.presenter.TuyaGetHomeListCallback;
import com.tuya.smart.android.common.utils.L;

public class HomeDeviceListRequest extends BasePartRequest implements Runnable, Supplier<TuyaListDataBean> {

    private static final String TAG = "HomeDeviceListRequest";
    private final long mHomeId;
    /**
     * Volatile so the waiting thread sees the value written on the callback thread.
     */
    private volatile TuyaListDataBean mResult;
    private volatile FailureInfo mFailureInfo;
    private final HomeListBusiness mBusiness;

    public static class FailureInfo {
        String errCode;
        String errMsg;

        public FailureInfo(String errCode, String errMsg) {
            this.errCode = errCode;
            this.errMsg = errMsg;
        }
    }

    public HomeDeviceListRequest(HomeListBusiness business, long homeId) {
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
        mBusiness.reFreshHomeDeviceList(mHomeId, new TuyaGetHomeListCallback<TuyaListDataBean>() {
            @Override
            public void onSuccess(TuyaListDataBean result) {
                try {
                    L.d(TAG, "reFreshHomeDeviceList Success.");
                    // A null result stored here is treated by the composing request as a failure
                    // with no failure info.
                    mResult = result;
                } catch (Throwable e) {
                    L.e(TAG, e.getMessage(), e);
                } finally {
                    resultOk();
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                try {
                    L.e(TAG, String.format("reFreshHomeDeviceList error. errCode: %s, errMsg: %s", errorCode, errorMsg));
                    mFailureInfo = new FailureInfo(errorCode, errorMsg);
                } catch (Throwable e) {
                    L.e(TAG, e.getMessage(), e);
                } finally {
                    // Signalling in finally keeps a failed refresh from holding the waiter until
                    // the timeout.
                    resultOk();
                }
            }
        });
    }
}
