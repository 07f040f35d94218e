/*
 * Runs a device-list request and a secondary home-detail request that share one latch, then
 * combines their results. The Builder collects the parts and gives each the latch. run starts both
 * parts, which only launch asynchronous calls, and then blocks on the latch up to the timeout. If
 * no device list arrived, the failure is posted to the callback on the main thread. Otherwise the
 * secondary data is saved and both results are parsed on a single-thread executor.
 */
package com.tuya.sdk.home.model.compose;

import android.os.Handler;
import android.os.Looper;

import com.tuya.sdk.home.bean.TuyaListDataBean;
import com.tuya.sdk.home.bean.TuyaSecondaryListDataBean;
import com.tuya.sdk.home.model.HomeCacheModel;
import com.tuya.sdk.home.presenter.TuyaGetHomeListComposeCallback;
import com.tuya.smart.android.common.task.TuyaExecutor;
import com.tuya.smart.android.common.utils.L;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class HomeDeviceListComposeRequest implements Runnable {

    private static final String TAG = "HomeDeviceListComposeRequest";
    private CountDownLatch mCountdownLatch;
    private final long mHomeId;
    private final long mTimeoutMillis;
    private final Handler mHandler;
    private HomeDeviceListRequest mBatchRequestA;
    private SecondaryHomeDetailInfoRequest mSecondaryBatchRequestB;
    private TuyaGetHomeListComposeCallback<Boolean> mComposeMissionCb;
    private HomeCacheModel mModel;

    /**
     * Instances come only from Builder.build, which fills in the two part fields afterwards.
     */
    private HomeDeviceListComposeRequest(CountDownLatch latch, long homeId, long timeoutMillis) {
        mCountdownLatch = latch;
        mHomeId = homeId;
        mTimeoutMillis = timeoutMillis;
        // Both branches bind the handler to the main looper, so failure callbacks always run on
        // the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mHandler = new Handler();
        } else {
            mHandler = new Handler(Looper.getMainLooper());
        }
    }

    public void setComposeMissionCallback(TuyaGetHomeListComposeCallback<Boolean> cb) {
        this.mComposeMissionCb = cb;
    }

    public void setHomeCacheModel(HomeCacheModel model) {
        this.mModel = model;
    }

    @Override
    public void run() {
        /*start the block task to Mission A*/
        try {
            // Each part is guarded separately so a throw in A still lets B start.
            mBatchRequestA.run();
        } catch (Exception e) {
            L.e(TAG, e.getMessage(), e);
        }
        try {
            mSecondaryBatchRequestB.run();
        } catch (Exception e) {
            L.e(TAG, e.getMessage(), e);
        }
        try {
            // await returns false on timeout, and the code carries on in either case, reading
            // whatever results have been stored so far.
            L.i(TAG, "await result: " + mCountdownLatch.await(mTimeoutMillis, TimeUnit.MILLISECONDS) + ", continue running...");
            // wait and blocking the task until the request mission finished both A and B task
            TuyaListDataBean listData = mBatchRequestA.get();
            TuyaSecondaryListDataBean secondaryData = mSecondaryBatchRequestB.get();
            // Only a missing device list counts as failure; a null secondary result is passed on
            // to the model as is.
            if (listData == null) {
                if (mComposeMissionCb != null) {
                    final HomeDeviceListRequest.FailureInfo failureInfo = mBatchRequestA.getFailureInfo();
                    // Without recorded failure info, for example after a timeout, the fallback
                    // code "10011" and a generic message are reported.
                    mHandler.post(() -> mComposeMissionCb.onFailure(
                            failureInfo != null ? failureInfo.errCode : "10011",
                            failureInfo != null ? failureInfo.errMsg : "get device list failure"
                    ));
                }
                return;
            }
            // If mModel was never set, nothing is saved or parsed and the callback is never
            // invoked.
            TuyaExecutor.getInstance().executeSingleThread(() -> {
                if (mModel != null) {
                    mModel.saveSecondaryHomeData(mHomeId, secondaryData);
                    mModel.parseDeviceListData(listData, secondaryData, mComposeMissionCb);
                }
            });
        } catch (InterruptedException e) {
            L.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Collects part requests and wires each recognised part to the caller's latch.
     */
    public static class Builder {
        private static final long DEFAULT_TIMEOUT_MILLIS = 30000L;
        long timeoutMillis = DEFAULT_TIMEOUT_MILLIS;
        CountDownLatch latch;
        List<Runnable> runnables;

        public Builder(CountDownLatch latch) {
            this.latch = latch;
            runnables = new CopyOnWriteArrayList<>();
        }

        public Builder add(Runnable runnable) {
            // Null runnables are ignored; other types are stored, but build only picks up the two
            // recognised part types.
            if (runnable != null) {
                runnables.add(runnable);
                if (runnable instanceof HomeDeviceListRequest) {
                    ((HomeDeviceListRequest) runnable).setCountdownLatch(latch);
                } else if (runnable instanceof SecondaryHomeDetailInfoRequest) {
                    ((SecondaryHomeDetailInfoRequest) runnable).setCountdownLatch(latch);
                }
            }
            return this;
        }

        public Builder timeout(long millis) {
            // Non-positive values fall back to the default, e.g. timeout(0) gives 30000 ms.
            this.timeoutMillis = millis <= 0 ? DEFAULT_TIMEOUT_MILLIS : millis;
            return this;
        }

        public HomeDeviceListComposeRequest build(long mHomeId) {
            HomeDeviceListComposeRequest request = new HomeDeviceListComposeRequest(latch, mHomeId, timeoutMillis);
            // If two runnables of the same type were added, the later one replaces the earlier.
            for (Runnable runnable : runnables) {
                if (runnable instanceof HomeDeviceListRequest) {
                    request.mBatchRequestA = (HomeDeviceListRequest) runnable;
                } else if (runnable instanceof SecondaryHomeDetailInfoRequest) {
                    request.mSecondaryBatchRequestB = (SecondaryHomeDetailInfoRequest) runnable;
                }
            }
            return request;
        }
    }
}
