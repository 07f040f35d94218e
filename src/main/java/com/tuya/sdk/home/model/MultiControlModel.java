/*
 * Implements the multi-control (linked switch) device interface by forwarding each call to a
 * MultiControlBusiness request and passing its result to the caller's callback. Calls keyed by
 * device id first look up the home id in the home-relation cache. They fail early, with an empty
 * error code, when that lookup yields -1 or 0. Calls that take a home id go straight to the
 * request. Every listener maps a failure to onError with the response's code and message, and a
 * success to onSuccess with the parsed bean, skipping the callback when it is null.
 */
package com.tuya.sdk.home.model;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.home.business.MultiControlBusiness;
import com.tuya.sdk.home.cache.TuyaHomeRelationCacheManager;
import com.tuya.smart.android.device.api.ITuyaDeviceMultiControl;
import com.tuya.smart.android.device.bean.DeviceDpInfoBean;
import com.tuya.smart.android.device.bean.DeviceMultiControlRelationBean;
import com.tuya.smart.android.device.bean.MultiControlBean;
import com.tuya.smart.android.device.bean.MultiControlDevInfoBean;
import com.tuya.smart.android.device.bean.MultiControlLinkBean;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;

import java.util.ArrayList;

/**
 * 多开关关联
 */
public class MultiControlModel implements ITuyaDeviceMultiControl {

    /**
     * Request helper created once per instance; every method sends its call through it, and
     * onDestroy releases it.
     */
    private MultiControlBusiness multiControlBusiness;

    public MultiControlModel() {
        multiControlBusiness = new MultiControlBusiness();
    }

    @Override
    public void queryLinkInfoByDp(String devId, String pdId, final ITuyaDataCallback<MultiControlLinkBean> callback) {
        // The server request needs the device's home id. The values -1 and 0 are both treated as
        // lookup failures below, and no request is sent for them.
        long homeId = findHomeId(devId);
        // -1 is reported as the home module being absent.
        if (homeId == -1L) {
            callback.onError("", "home module not exist");
            return;
        }
        // 0 is reported as the device not belonging to this home or having been removed.
        if (homeId == 0L) {
            callback.onError("", "The device not belongs this home or it has been removed");
            return;
        }
        // pdId is passed through unchanged together with the home and device ids, and the response
        // arrives as a MultiControlLinkBean.
        multiControlBusiness.getSwitchMultiLinkInfo(homeId, devId, pdId, new Business.ResultListener<MultiControlLinkBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, MultiControlLinkBean bean, String errorMsg) {
                if (callback != null) {
                    // Failure details come from the BusinessResponse, not from the errorMsg
                    // argument.
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }

            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, MultiControlLinkBean bean, String errorMsg) {
                if (callback != null) {
                    callback.onSuccess(bean);
                }
            }
        });
    }

    @Override
    public void saveDeviceMultiControl(long homeId, MultiControlBean multiControlBean, final ITuyaResultCallback<MultiControlBean> callback) {
        // The bean is serialized to JSON with fastjson here, so this overload and the String
        // overload below both hand saveMutilControlSwitch a string payload.
        multiControlBusiness.saveMutilControlSwitch(homeId, JSON.toJSONString(multiControlBean), new Business.ResultListener<MultiControlBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, MultiControlBean bean, String errorMsg) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, MultiControlBean bean, String errorMsg) {
                if (callback != null) {
                    callback.onSuccess(bean);
                }
            }
        });
    }

    @Override
    public void saveDeviceMultiControl(long homeId, String multiControlString, final ITuyaResultCallback<MultiControlBean> callback) {
        // The string is sent as-is, in the place where the bean overload passes its fastjson
        // output.
        multiControlBusiness.saveMutilControlSwitch(homeId, multiControlString, new Business.ResultListener<MultiControlBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, MultiControlBean bean, String errorMsg) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, MultiControlBean bean, String errorMsg) {
                if (callback != null) {
                    callback.onSuccess(bean);
                }
            }
        });
    }

    @Override
    public void getDeviceDpLinkRelation(String devId, final ITuyaDataCallback<DeviceMultiControlRelationBean> callback) {
        // Same home-id guard as queryLinkInfoByDp: both early returns call onError without
        // reaching the network.
        long homeId = findHomeId(devId);
        if (homeId == -1L) {
            callback.onError("", "home module not exist");
            return;
        }
        if (homeId == 0L) {
            callback.onError("", "The device not belongs this home or it has been removed");
            return;
        }
        multiControlBusiness.getSwitchBindevList(homeId, devId, new Business.ResultListener<DeviceMultiControlRelationBean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, DeviceMultiControlRelationBean bean, String errorMsg) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, DeviceMultiControlRelationBean bean, String errorMsg) {
                if (callback != null) {
                    callback.onSuccess(bean);
                }
            }
        });

    }

    @Override
    public void enableMultiControl(long homeId, final ITuyaResultCallback<Boolean> callback) {
        // Takes a home id directly, so no cache lookup is needed; the Boolean delivered by the
        // listener is passed through.
        multiControlBusiness.enableMutilControlSwitch(homeId, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bean, String errorMsg) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bean, String errorMsg) {
                if (callback != null) {
                    callback.onSuccess(bean);
                }
            }
        });

    }


    @Override
    public void disableMultiControl(long homeId, final ITuyaResultCallback<Boolean> callback) {
        // Mirrors enableMultiControl and delivers the listener's Boolean on success.
        multiControlBusiness.disableMutilControlSwitch(homeId, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, Boolean bean, String errorMsg) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, Boolean bean,  String errorMsg) {
                if (callback != null) {
                    callback.onSuccess(bean);
                }
            }
        });
    }

    @Override
    public void getMultiControlDeviceList(long homeId, final ITuyaDataCallback<ArrayList<MultiControlDevInfoBean>> callback) {
        // The list the listener receives is forwarded to onSuccess without filtering.
        multiControlBusiness.getSwitchMultidevList(homeId, new Business.ResultListener<ArrayList<MultiControlDevInfoBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<MultiControlDevInfoBean> bean, String errorMsg) {

                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<MultiControlDevInfoBean> bean, String errorMsg) {
                if (callback != null) {
                    callback.onSuccess(bean);
                }
            }
        });
    }

    @Override
    public void getDeviceDpInfoList(String devId, final ITuyaDataCallback<ArrayList<DeviceDpInfoBean>> callback) {
        // Needs the device's home, like the other devId-based calls; a failed lookup returns
        // before getDeviceDpInfo is invoked.
        long homeId = findHomeId(devId);
        if (homeId == -1L) {
            callback.onError("", "home module not exist");
            return;
        }
        if (homeId == 0L) {
            callback.onError("", "The device not belongs this home or it has been removed");
            return;
        }
        multiControlBusiness.getDeviceDpInfo(homeId,devId,new Business.ResultListener<ArrayList<DeviceDpInfoBean>>() {
            @Override
            public void onFailure(BusinessResponse bizResponse, ArrayList<DeviceDpInfoBean> bean, String errorMsg) {
                if (callback != null) {
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }
            }

            @Override
            public void onSuccess(BusinessResponse bizResponse, ArrayList<DeviceDpInfoBean> bean, String errorMsg) {
                if (callback != null) {
                    callback.onSuccess(bean);
                }
            }
        });
    }

    /**
     * Reads the device-to-home mapping from the TuyaHomeRelationCacheManager singleton, so the
     * result depends on what that cache holds; no network call is made here.
     */
    private long findHomeId(String devId) {

        return TuyaHomeRelationCacheManager.getInstance().getHomeIdByDevId(devId);
    }

    /**
     * Forwards teardown to the shared MultiControlBusiness, the only resource this model holds.
     */
    public void onDestroy() {
        multiControlBusiness.onDestroy();
    }


}
