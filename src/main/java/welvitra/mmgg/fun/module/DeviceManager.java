/*
 * A process-wide registry of TuyaDevice wrappers keyed by device id. put adds entries and get
 * looks them up. remove cancels the entry's timer, unregisters its device listener, asks the BLE
 * manager to disconnect the device and uploads a record through OkHttpUtils. Each TuyaDevice gets
 * this manager as its DeviceListener, so when its timer fires, deviceFinish removes it on the
 * timer thread. Compound check-then-act steps also lock the map itself.
 */
package welvitra.mmgg.fun.module;

import android.util.Log;

import com.google.gson.JsonObject;
import com.tuya.smart.android.ble.builder.BleConnectBuilder;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.ITuyaDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import welvitra.mmgg.fun.utils.OkHttpUtils;

// 设备处理方法
public class DeviceManager implements DeviceListener {
    private static final String TAG = "result";
    /**
     * Fifteen seconds in milliseconds: 15 * 1000 = 15000.
     */
    public static final int INTERVAL = 15 * 1000;
    public static ConcurrentHashMap<String, TuyaDevice> devices = new ConcurrentHashMap<>();

    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    static DeviceManager deviceManager = new DeviceManager();

    private DeviceManager() {

    }

    // 唯一实例处理
    public static DeviceManager getInstance() {
        return deviceManager;
    }

    // 是否包含一个key
    public boolean isContainsKey(String key) {
        Log.e(TAG, "isContainsKey: " + devices.size());
        return devices.containsKey(key);
    }

    // put对象
    public void put(String key, ITuyaDevice iTuyaDevice, int interval) {
        synchronized (devices) {
            // An existing key keeps its current wrapper, so a duplicate put leaves the stored
            // ITuyaDevice unchanged.
            if (!isContainsKey(key)) {
                TuyaDevice tuyaDevice = new TuyaDevice(key, this);
                tuyaDevice.setITuyaDevice(iTuyaDevice);
                devices.put(key, tuyaDevice);
            }
            Log.e(TAG, "put: " + devices.size());
        }
    }

    // 获取所有的设备key
    public Set<String> getAllDevice() {
        synchronized (devices) {
            // Returns the map's live key view rather than a copy, so later puts and removes show
            // through it.
            return devices.keySet();
        }
    }

    // 移除一个设备key
    public void remove(String key) {
        Log.e(TAG, "remove: ");
        synchronized (devices) {

            if (devices.containsKey(key)) {
                // The entry leaves the map under the lock before teardown, so a second remove of
                // the same key finds nothing and does nothing.
                TuyaDevice removeDevice = devices.remove(key);
                removeDevice.cancelTask();
                if (null != removeDevice.getITuyaDevice()) {
                    removeDevice.getITuyaDevice().unRegisterDevListener();
                }
                    BleConnectBuilder build = new BleConnectBuilder();
                    build.setDevId(removeDevice.getDevId());
                    List<BleConnectBuilder>  builderList = new ArrayList<>();
                    builderList.add(build);
                    TuyaHomeSdk.getBleManager().disconnectBleDevice(builderList);
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("Action", " tuya disconnectBleDevice");
                jsonObject.addProperty("deviceId", key);
                OkHttpUtils.getInstance().uploadTuYaError(false, key,  "", "", jsonObject.toString(), 0);
            }
        }
    }


    public void removeAll() {
        // The concurrent map's iterator allows removals during iteration, so each key it yields is
        // torn down once.
        Iterator<String> iterator = getAllDevice().iterator();
        while (iterator.hasNext()) {
            Log.e(TAG, "removeAll: " + iterator.hasNext());
            String key = iterator.next();
            remove(key);
        }
    }

    // 获取设备列表的对象
    public TuyaDevice get(String key) {
        synchronized (devices) {
            if (devices.containsKey(key)) {
                return devices.get(key);
            } else {
                // null means the id has no entry, so callers must check before use.
                return null;
            }
        }
    }

    // 设备定时结束后移除该设备
    @Override
    public void deviceFinish(String deviceId) {
        Log.e(TAG, "deviceFinish: ");
        // Called from the TuyaDevice's Timer thread, not the main thread.
        remove(deviceId);
    }
}
