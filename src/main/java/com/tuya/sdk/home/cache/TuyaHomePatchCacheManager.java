/*
 * Implements the home patch cache interface by handing work to a device-level business-property
 * manager that is looked up once, through the device plugin, when the singleton is built. That
 * manager is keyed by devId only, so most home id parameters are ignored. The per-home methods
 * first ask TuyaHomeRelationCacheManager for the home's device list and then act on each devId. If
 * the plugin or manager was missing at construction, every call does nothing and returns null or
 * an empty list.
 */
package com.tuya.sdk.home.cache;

import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.home.sdk.api.IHomePatchCacheManager;
import com.tuya.smart.home.sdk.bean.DeviceBizPropBean;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.sdk.api.ITuyaDeviceBizPropBeanListManager;
import com.tuya.smart.sdk.api.ITuyaDeviceListManager;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 首页 patch 接口缓存管理类
 */
public class TuyaHomePatchCacheManager implements IHomePatchCacheManager {

    private static final String TAG = "TuyaHomePatchCacheManager";

    private static volatile TuyaHomePatchCacheManager sInstance;

    /**
     * Set only in the constructor and never looked up again, so a null here lasts for the life of
     * the singleton.
     */
    private ITuyaDeviceBizPropBeanListManager mManager;

    public static IHomePatchCacheManager getInstance() {
        if (sInstance == null) {
            synchronized (TuyaHomePatchCacheManager.class) {
                if (sInstance == null) {
                    sInstance = new TuyaHomePatchCacheManager();
                }
            }
        }
        return sInstance;
    }

    private TuyaHomePatchCacheManager() {
        // Each step of this lookup chain may yield null, and any null leaves mManager unset.
        ITuyaDevicePlugin plugin = PluginManager.service(ITuyaDevicePlugin.class);
        if (plugin != null) {
            ITuyaDeviceListManager iTuyaDeviceListManager = plugin.getTuyaSmartDeviceInstance();
            if (iTuyaDeviceListManager != null) {
                mManager = iTuyaDeviceListManager.getTuyaDeviceBizPropBeanListManager();
            }
        }
    }

    @Override
    public void putDeviceBizPropList(@Deprecated Long homeId, List<DeviceBizPropBean> deviceBizPropBeans) {
        // homeId is not passed on; the manager stores beans without a home.
        if (mManager != null) {
            mManager.putDeviceBizPropList(deviceBizPropBeans);
        }
    }

    @Override
    public List<DeviceBizPropBean> getDeviceBizPropBeanListFromLocal(@Deprecated Long homeId) {
        if (mManager != null) {
            return mManager.getDeviceBizPropBeanListFromLocal();
        }
        // Returns an empty list rather than null when there is no manager.
        return new ArrayList<>();
    }

    @Override
    public DeviceBizPropBean getDeviceBizPropBean(@Deprecated Long homeId, String devId) {
        return getDeviceBizPropBean(devId);
    }

    @Override
    public DeviceBizPropBean getDeviceBizPropBean(String devId) {
        if (mManager != null && devId != null) {
            return mManager.getDeviceBizPropBean(devId);
        }
        return null;
    }

    @Override
    public List<DeviceBizPropBean> getDeviceBizPropBeanList(Long homeId) {
        // Only devices whose bean the manager holds appear in the result, in the order of the
        // home's device list; a null device list gives an empty result.
        List<DeviceBean> devList = TuyaHomeRelationCacheManager.getInstance().getDevList(homeId);
        L.d(TAG, String.format(Locale.ENGLISH, "getDeviceBizPropBeanList, dev list：%d in home %d: ",
                devList != null ? devList.size() : 0,
                homeId));
        if (devList != null && mManager != null) {
            List<DeviceBizPropBean> deviceBizPropBeans = new ArrayList<>();
            for (DeviceBean deviceBean : devList) {
                DeviceBizPropBean deviceBizPropBean = mManager.getDeviceBizPropBean(deviceBean.getDevId());
                if (deviceBizPropBean != null) {
                    deviceBizPropBeans.add(deviceBizPropBean);
                }
            }
            return deviceBizPropBeans;
        }
        return new ArrayList<>();
    }

    @Override
    public void update(String devId, int otaUpgradeStatus) {
        if (mManager != null && devId != null) {
            // The bean from the manager is changed in place and then handed back to the manager's
            // update under its devId. Nothing happens when no bean is cached for devId.
            DeviceBizPropBean bean = mManager.getDeviceBizPropBean(devId);
            if (bean != null) {
                bean.setOtaUpgradeStatus(otaUpgradeStatus);
                mManager.update(bean.getDevId(), bean);
            }
        }
    }

    @Override
    public void clear(Long homeId) {
        List<DeviceBean> devList = TuyaHomeRelationCacheManager.getInstance().getDevList(homeId);
        L.d(TAG, String.format(Locale.ENGLISH, "clear, dev list：%d in home %d: ",
                devList != null ? devList.size() : 0,
                homeId));
        if (devList != null && mManager != null) {
            for (DeviceBean deviceBean : devList) {
                // Clears bean by bean, so devices the relation cache no longer lists for this home
                // are not cleared.
                mManager.clearByDevId(deviceBean.getDevId());
            }
        }
    }

    @Override
    public void clear() {
        if (mManager != null) {
            mManager.clear();
        }
    }

    @Override
    public void remove(@Deprecated Long homeId, String devId) {
        if (mManager != null) {
            // homeId is ignored; the devId is removed whichever home it belonged to.
            mManager.remove(devId);
        }
    }

    @Override
    public void removeDevBizPropBeanInHome(Long homeId) {
        List<DeviceBean> devList = TuyaHomeRelationCacheManager.getInstance().getDevList(homeId);
        L.d(TAG, String.format(Locale.ENGLISH, "removeDevBizPropBeanInHome, dev list：%d in home %d: ",
                devList != null ? devList.size() : 0,
                homeId));
        if (devList != null && mManager != null) {
            // Gathers the home's devIds so they can be removed in one call to the manager's
            // list-taking remove, not one call per device as in clear(homeId).
            List<String> devIds = new ArrayList<>();
            for (DeviceBean deviceBean : devList) {
                devIds.add(deviceBean.getDevId());
            }
            mManager.remove(devIds);
        }
    }
}
