/*
 * Caches device business-property beans in memory, per home id, in two views of the same beans: a
 * list and a map keyed by devId. putDeviceBizPropList fills both views for a home, replacing
 * whatever was there. Lookups by home and devId read the map, while lookups by devId alone scan
 * the lists of every home. update and remove find the bean in a list and then change the matching
 * map entry, so the two views stay in step. The single shared instance comes from getInstance, and
 * concurrent access relies on the concurrent map and list types.
 */
package com.tuya.sdk.home.cache;

import android.os.Build;
import android.text.TextUtils;

import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.home.sdk.bean.DeviceBizPropBean;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 *
 * 设备业务属性数据内存缓存
 * @deprecated
 */
@Deprecated
public class TuyaDeviceBizPropMemoryCache {

    private static final String TAG = "TuyaDeviceBizPropMemoryCache";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile TuyaDeviceBizPropMemoryCache sInstance;

    // homeId, (devId, deviceBizPropBean)
    private final ConcurrentHashMap<Long, Map<String, DeviceBizPropBean>> mDeviceBizPropListMapCache;

    // homeId, deviceBizPropBeans
    private final ConcurrentHashMap<Long, List<DeviceBizPropBean>> mDeviceBizPropListCache;

    /**
     * The first null check avoids locking once the instance exists; the second, under the class
     * lock, stops two threads from each creating one.
     */
    public static TuyaDeviceBizPropMemoryCache getInstance() {
        if (sInstance == null) {
            synchronized (TuyaDeviceBizPropMemoryCache.class) {
                if (sInstance == null) {
                    sInstance = new TuyaDeviceBizPropMemoryCache();
                }
            }
        }
        return sInstance;
    }

    private TuyaDeviceBizPropMemoryCache() {
        mDeviceBizPropListMapCache = new ConcurrentHashMap<>();
        mDeviceBizPropListCache = new ConcurrentHashMap<>();
    }

    /**
     * 存储设备业务属性数据
     *
     * @param homeId            家庭id
     * @param deviceBizPropBeans deviceBizProp beans
     */
    public void putDeviceBizPropList(Long homeId, List<DeviceBizPropBean> deviceBizPropBeans) {
        // A null home or an empty or null list is only logged, so any data already cached for that
        // home stays as it was.
        if (homeId == null || deviceBizPropBeans == null || deviceBizPropBeans.isEmpty()) {
            L.d(TAG, String.format(Locale.ENGLISH, "illegalParams, homeId: %d, beans == null || beans" +
                    ".isEmpty(): %b", homeId, deviceBizPropBeans == null || deviceBizPropBeans.isEmpty()));
            return;
        }

        // Null beans and beans with an empty devId are left out of the map, but the list copy on
        // the put below keeps them. With a duplicate devId the later bean wins in the map while
        // the list keeps both: [A(d1), B(d1)] gives map {d1: B} and list [A, B].
        Map<String, DeviceBizPropBean> tmpMap = new ConcurrentHashMap<>();
        // Both branches apply the same filter; List.forEach is only called from API level N, where
        // that method exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            deviceBizPropBeans.forEach(deviceBizPropBean -> {
                if (deviceBizPropBean != null && !TextUtils.isEmpty(deviceBizPropBean.getDevId())) {
                    tmpMap.put(deviceBizPropBean.getDevId(), deviceBizPropBean);
                } else {
                    L.e(TAG, "illegal deviceBizPropBean.");
                }
            });
        } else {
            for (DeviceBizPropBean deviceBizPropBean : deviceBizPropBeans) {
                if (deviceBizPropBean != null && !TextUtils.isEmpty(deviceBizPropBean.getDevId())) {
                    tmpMap.put(deviceBizPropBean.getDevId(), deviceBizPropBean);
                } else {
                    L.e(TAG, "illegal deviceBizPropBean.");
                }
            }
        }

        // The caller's list is copied into a CopyOnWriteArrayList, so later removals here leave
        // the caller's list alone and loops over the cached list see a stable snapshot.
        mDeviceBizPropListCache.put(homeId, new CopyOnWriteArrayList<>(deviceBizPropBeans));
        // ConcurrentHashMap.put returns the previous value, so non-null means the home was already
        // cached and both views have now been replaced whole.
        if (mDeviceBizPropListMapCache.put(homeId, tmpMap) != null) {
            L.i(TAG, "put -> UPDATE.");
        } else {
            L.i(TAG, "put -> NEW.");
        }
    }

    /**
     * 取出缓存的 设备业务属性数据 列表
     *
     * @param homeId 家庭id
     * @return 缓存的设备业务属性数据列表
     */
    public List<DeviceBizPropBean> getDeviceBizPropList(Long homeId) {
        if (homeId == null) {
            return null;
        }
        // Returns the cached list itself, not a copy, or null if the home was never put or has
        // been cleared.
        return mDeviceBizPropListCache.get(homeId);
    }

    public Map<String, DeviceBizPropBean> getDeviceBizPropBeanMap(Long homeId) {
        if (homeId == null) {
            return null;
        }
        // Returns the live map, so a caller's changes to it also change the cache.
        return mDeviceBizPropListMapCache.get(homeId);
    }

    /**
     * 取出缓存的 设备业务属性数据
     *
     * @param homeId 家庭id
     * @return DeviceBizPropBean
     */
    public DeviceBizPropBean getDeviceBizPropBean(Long homeId, String devId) {
        // Null when homeId is null, when the home is not cached, or when devId is empty.
        Map<String, DeviceBizPropBean> deviceBizPropBeanMap = getDeviceBizPropBeanMap(homeId);
        if (deviceBizPropBeanMap == null || TextUtils.isEmpty(devId)) {
            return null;
        }
        return deviceBizPropBeanMap.get(devId);
    }


    /**
     * 取出缓存的 设备业务属性数据
     *
     * @return DeviceBizPropBean
     */
    public DeviceBizPropBean getDeviceBizPropBean(String devId) {
        if (devId == null) {
            L.w(TAG, "illegal params devId.");
            return null;
        }

        DeviceBizPropBean deviceBizPropBean = null;
        // Homes are checked in the map's iteration order and the first match is returned, so a
        // devId cached under two homes gives whichever home comes first.
        for (Map.Entry<Long, List<DeviceBizPropBean>> entry : mDeviceBizPropListCache.entrySet()) {
            deviceBizPropBean = findBean(devId, entry.getValue());
            if (deviceBizPropBean != null) {
                L.d(TAG, String.format(Locale.ENGLISH, "found deviceBizPropBean{devId=%s} in homeId: %d)",
                        deviceBizPropBean.getDevId(), entry.getKey()));
                break;
            }
        }
        return deviceBizPropBean;
    }

    /**
     * 更新缓存
     *
     * @param devId        设备id
     * @param otaUpgradeStatus 目标状态
     */
    public void update(String devId, int otaUpgradeStatus) {
        if (devId == null) {
            L.w(TAG, "illegal params devId.");
            return;
        }

        // The loop stops at the first home where a bean was updated, so the same devId cached in a
        // later home keeps its old status.
        for (Map.Entry<Long, List<DeviceBizPropBean>> entry : mDeviceBizPropListCache.entrySet()) {
            if (findBeanAndUpdate(devId, otaUpgradeStatus, entry.getKey(), entry.getValue())) {
                break;
            }
        }
    }

    /**
     * 取出缓存的 设备业务属性数据
     *
     * @return 找到的设备业务属性数据,未找到为 null
     */
    private DeviceBizPropBean findBean(String devId, List<DeviceBizPropBean> deviceBizPropBeans) {
        if (devId == null || deviceBizPropBeans == null) {
            L.w(TAG, "illegal params devId or deviceBizPropBeans.");
            return null;
        }

        DeviceBizPropBean deviceBizPropBeanFound = null;
        for (DeviceBizPropBean deviceBizPropBean : deviceBizPropBeans) {
            // Null entries are skipped and the first bean with an equal devId is returned.
            if (deviceBizPropBean != null && devId.equals(deviceBizPropBean.getDevId())) {
                L.i(TAG, "find devId: " + devId + ", with bean: " + deviceBizPropBean);
                deviceBizPropBeanFound = deviceBizPropBean;
                break;
            }
        }
        return deviceBizPropBeanFound;
    }

    /**
     * 更新缓存
     *
     * @param devId        设备id
     * @param otaUpgradeStatus 目标状态
     * @param homeId       家庭id
     */
    private boolean findBeanAndUpdate(String devId, int otaUpgradeStatus, Long homeId, List<DeviceBizPropBean> deviceBizPropBeans) {
        if (devId == null || homeId == null || deviceBizPropBeans == null) {
            L.w(TAG, "illegal params devId or homeId or deviceBizPropBeans.");
            return false;
        }
        L.d(TAG, "findBeanAndUpdate, traverse homeId: " + homeId);

        boolean isSuccess = false;
        // There is no break here, so every list entry with this devId is updated. The map is
        // patched as well, because after a duplicate devId it can point at a different bean than
        // the list entry.
        for (DeviceBizPropBean deviceBizPropBean : deviceBizPropBeans) {
            if (deviceBizPropBean != null && devId.equals(deviceBizPropBean.getDevId())) {
                L.i(TAG, "find devId: " + devId + ", with bean: " + deviceBizPropBean);
                // 更新
                deviceBizPropBean.setOtaUpgradeStatus(otaUpgradeStatus);

                Map<String, DeviceBizPropBean> deviceBizPropBeanMap = mDeviceBizPropListMapCache.get(homeId);
                if (deviceBizPropBeanMap != null) {
                    DeviceBizPropBean tmpDeviceBizPropBean = deviceBizPropBeanMap.get(devId);
                    if (tmpDeviceBizPropBean != null) {
                        tmpDeviceBizPropBean.setOtaUpgradeStatus(otaUpgradeStatus);
                    }
                }

                // Becomes true as soon as at least one bean matched, which tells update to stop
                // scanning homes.
                isSuccess = true;
                L.d(TAG, "updated devId: " + devId + " with new ota status: " + otaUpgradeStatus + " successfully");
            }
        }
        return isSuccess;
    }

    /**
     * 根据 homeId 清除缓存
     *
     * @param homeId 家庭id
     */
    public void clear(Long homeId) {
        // A null homeId is ignored; otherwise both views for that home are dropped.
        if (homeId != null) {
            mDeviceBizPropListCache.remove(homeId);
            mDeviceBizPropListMapCache.remove(homeId);
        }
    }

    /**
     * 清除缓存
     */
    public void clear() {
        // The two maps are cleared one after the other, so a concurrent reader may briefly see the
        // list view empty while the map view still holds data.
        mDeviceBizPropListCache.clear();
        mDeviceBizPropListMapCache.clear();
    }

    /**
     * 根据 homeId + devId 清除在内存中的 设备业务属性数据
     *
     * @param homeId 家庭id
     * @param devId  设备id
     */
    public void remove(Long homeId, String devId) {
        if (devId == null) {
            L.w(TAG, "illegal params devId.");
            return;
        }

        // With no home given, every home's list is searched, and only the first home that contains
        // the devId is changed.
        if (homeId == null) {
            // 在所有家庭下查找并移除 设备业务属性数据
            final Iterator<Map.Entry<Long, List<DeviceBizPropBean>>> iterator = mDeviceBizPropListCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, List<DeviceBizPropBean>> entry = iterator.next();
                List<DeviceBizPropBean> deviceBizPropBeans = entry.getValue();
                DeviceBizPropBean deviceBizPropBean = findBean(devId, deviceBizPropBeans);
                if (deviceBizPropBean != null) {
                    L.d(TAG, String.format(Locale.ENGLISH, "found deviceBizPropBean{devId=%s} in homeId: %d)",
                            deviceBizPropBean.getDevId(), entry.getKey()));
                    // Only the first matching bean leaves the list, but the whole devId key leaves
                    // the map, so a duplicate bean can stay in the list with no map entry.
                    deviceBizPropBeans.remove(deviceBizPropBean);
                    Map<String, DeviceBizPropBean> deviceBizPropBeanMap = mDeviceBizPropListMapCache.get(entry.getKey());
                    if (deviceBizPropBeanMap != null) {
                        deviceBizPropBeanMap.remove(deviceBizPropBean.getDevId());
                    }
                    break;
                }
            }
        } else {
            // 在指定家庭 homeId 下查找并移除 设备业务属性数据
            List<DeviceBizPropBean> deviceBizPropBeanList = mDeviceBizPropListCache.get(homeId);
            // An unknown home, or a devId not found in it, leaves the cache unchanged without
            // logging.
            if (deviceBizPropBeanList != null) {
                DeviceBizPropBean deviceBizPropBean = findBean(devId, deviceBizPropBeanList);
                if (deviceBizPropBean != null) {
                    L.d(TAG, String.format(Locale.ENGLISH, "found deviceBizPropBean{devId=%s} in homeId: %d)",
                            deviceBizPropBean.getDevId(), homeId));
                    deviceBizPropBeanList.remove(deviceBizPropBean);
                    Map<String, DeviceBizPropBean> deviceBizPropBeanMap = mDeviceBizPropListMapCache.get(homeId);
                    if (deviceBizPropBeanMap != null) {
                        deviceBizPropBeanMap.remove(deviceBizPropBean.getDevId());
                    }
                }
            }
        }
    }

}
