/*
 * Per-home access to device business properties: the callback variant fetches through
 * HomeCacheModel, while the synchronous getters and clear act only on the shared singleton cache,
 * keyed by this home id.
 */
package com.tuya.sdk.home.presenter;

import com.tuya.sdk.home.cache.TuyaHomePatchCacheManager;
import com.tuya.sdk.home.model.HomeCacheModel;
import com.tuya.smart.home.sdk.api.ITuyaHomePatch;
import com.tuya.smart.home.sdk.bean.DeviceBizPropBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.TuyaBaseSdk;

import java.util.List;

public class TuyaHomePatch implements ITuyaHomePatch{

    private final long mHomeId;

    private static final String TAG = "TuyaHomePatch";

    private HomeCacheModel mModel;

    public TuyaHomePatch(long homeId){
        this.mHomeId=homeId;
        // Checked before the model is built, so a zero id throws and no HomeCacheModel is created.
        if(mHomeId==0){
            throw new RuntimeException("homeId can't be 0");
        }
        mModel=new HomeCacheModel(TuyaBaseSdk.getApplication());
    }

    @Override
    public void getDeviceBizPropList(ITuyaResultCallback<List<DeviceBizPropBean>> callback) {
        mModel.getDeviceBizPropList(mHomeId,callback);
    }

    @Override
    public List<DeviceBizPropBean> getDeviceBizPropList() {
        // Reads only what the cache manager already holds for this home, with no fetch.
        return TuyaHomePatchCacheManager.getInstance().getDeviceBizPropBeanList(mHomeId);
    }

    @Override
    public DeviceBizPropBean getDeviceBizProp(String devId) {
        return TuyaHomePatchCacheManager.getInstance().getDeviceBizPropBean( mHomeId,devId);
    }

    @Override
    public void clear(){
        TuyaHomePatchCacheManager.getInstance().clear(mHomeId);
    }

    @Override
    public void onDestroy() {
        // Releases the model first, then drops this home's cached entries.
        mModel.onDestroy();
        clear();
    }
}
