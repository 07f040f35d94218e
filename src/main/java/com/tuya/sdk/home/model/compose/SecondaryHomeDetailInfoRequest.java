/*
 * Fetches one home's secondary detail data through the business layer for a thread waiting on the
 * shared latch. On success the bean is stored for get. On failure nothing is stored; instead
 * product reference lists, device business properties and standard product configs are loaded from
 * local storage. Either path counts the latch down once in its finally block, so get returns null
 * after a failure.
 */
package com.tuya.sdk.home.model.compose;

import androidx.core.util.Supplier;

import com.tuya.sdk.core.PluginManager;
import com.tuya.sdk.home.bean.TuyaSecondaryListDataBean;
import com.tuya.sdk.home.business.HomeListBusiness;
import com.tuya.sdk.home.cache.TuyaHomePatchCacheManager;
import com.tuya.sdk.home.presenter.TuyaGetHomeListCallback;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;

/**
 * the request homeDetail when used composite pattern
 */
public class SecondaryHomeDetailInfoRequest extends BasePartRequest implements Runnable, Supplier<TuyaSecondaryListDataBean> {

    private static final String TAG = "SecondaryHomeDetailInfoRequest";
    private final long mHomeId;
    /**
     * Volatile because it is written on the callback thread and read by the waiting thread.
     */
    private volatile TuyaSecondaryListDataBean mResult;
    private HomeListBusiness mBusiness;

    public SecondaryHomeDetailInfoRequest(HomeListBusiness business, long homeId) {
        this.mBusiness = business;
        this.mHomeId = homeId;
    }

    @Override
    public TuyaSecondaryListDataBean get() {
        return mResult;
    }

    @Override
    public void run() {
        // Starts the asynchronous call and returns at once.
        mBusiness.getSecondaryHomeDetail(mHomeId, new TuyaGetHomeListCallback<TuyaSecondaryListDataBean>() {
            @Override
            public void onSuccess(TuyaSecondaryListDataBean bean) {
                try {
                    L.d(TAG, "getSecondaryHomeDetail Success.");
                    mResult = bean;
                } catch (Throwable e) {
                    L.e(TAG, e.getMessage(), e);
                } finally {
                    resultOk();
                }
            }

            @Override
            public void onFailure(String errorCode, String errorMsg) {
                try {
                    L.e(TAG, String.format("getSecondaryHomeDetail error. errCode: %s, errMsg: %s", errorCode, errorMsg));
                    // The three local loads run in order, and a throw in one skips the ones after
                    // it, yet the latch is still signalled.
                    loadProductRefListFromLocal();
                    loadDeviceBizPropListFromLocal();
                    loadStandardProductConfigsFromLocal();
                } catch (Throwable e) {
                    L.e(TAG, e.getMessage(), e);
                } finally {
                    resultOk();
                }
            }
        });
    }
    private void loadProductRefListFromLocal() {
        L.d(TAG, "loadProductRefListFromLocal");
        // When no device plugin service is registered, the local load is skipped.
        ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (null != devicePlugin) {
            devicePlugin.getTuyaSmartDeviceInstance().getAllProductRefListFromLocal();
        }
    }

    private void loadDeviceBizPropListFromLocal() {
        L.d(TAG, "loadDeviceBizPropListFromLocal");
        // Loads the cached device business properties for this home only, keyed by its id.
        TuyaHomePatchCacheManager.getInstance().getDeviceBizPropBeanListFromLocal(mHomeId);
    }

    private void loadStandardProductConfigsFromLocal() {
        L.d(TAG, "loadStandardProductConfigsFromLocal");
        // Looked up again here, so this load is also skipped when the plugin is absent.
        ITuyaDevicePlugin devicePlugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (null != devicePlugin) {
            devicePlugin.getTuyaSmartDeviceInstance().getAllStandardProductConfigsFromLocal();
        }
    }
}
