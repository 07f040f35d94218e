// Stand-in for the Tuya Home SDK, its cloud and the BLE devices around the phone, none of which can be
// had here (see README). It holds in memory, for the process, the accounts with their homes, the devices
// (bound to a home or not), a firmware catalogue and which devices are in range; only TuyaStandIn puts
// devices in range, takes them away and publishes firmware. Each call does its work on the main thread,
// where its callbacks come, as the SDK's do.
package com.tuya.smart.home.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tuya.smart.android.ble.ITuyaBleManager;
import com.tuya.smart.android.ble.api.BleConnectStatusListener;
import com.tuya.smart.android.ble.api.ITuyaBleConfigListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.ble.api.ScanDeviceBean;
import com.tuya.smart.android.ble.api.ScanType;
import com.tuya.smart.android.ble.api.TyBleScanResponse;
import com.tuya.smart.android.ble.builder.BleConnectBuilder;
import com.tuya.smart.android.blemesh.bean.BLEUpgradeBean;
import com.tuya.smart.android.user.api.IUidLoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.bluemesh.IRequestUpgradeInfoCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TuyaHomeSdk {
    public static final String SESSION_LOSS = "Session is not exist and need login again";

    static final Map<String, Account> accounts = new HashMap<>(); // by country code and uid
    static Account session;
    static final Map<String, DeviceBean> devices = new LinkedHashMap<>(); // by uuid
    static final Map<String, String[]> firmware = new HashMap<>(); // product id -> {version, url, desc}
    static final Map<String, BleConnectStatusListener> statusListeners = new HashMap<>(); // by devId
    static final List<Device> deviceInstances = new ArrayList<>();
    static final Set<String> scanned = new HashSet<>();
    static TyBleScanResponse scan;
    static long nextId = 1000;

    static class Account {
        final String password;
        final User user;
        final List<HomeBean> homes = new ArrayList<>();

        Account(String password, User user) {
            this.password = password;
            this.user = user;
        }
    }

    /**
     * The context is ignored and nothing is set up, whereas the Tuya SDK's init prepares the SDK
     * with the app's key and secret before other calls.
     */
    public static void init(Context context) {
        // nothing to connect to: this stand-in's cloud and devices live in memory
    }

    /**
     * The flag is ignored here; in the Tuya SDK it turns the SDK's debug logging on or off.
     */
    public static void setDebugMode(boolean debug) {
    }

    // Drops the listeners and the connections.
    public static void onDestroy() {
        main(() -> {
            for (DeviceBean bean : devices.values()) {
                bean.isOnline = false;
            }
            statusListeners.clear();
            deviceInstances.clear();
            scan = null;
        });
    }

    public static UserManager getUserInstance() {
        return new UserManager();
    }

    public static HomeManager getHomeManagerInstance() {
        return new HomeManager();
    }

    public static Home newHomeInstance(long homeId) {
        return new Home(homeId);
    }

    public static BleOperator getBleOperator() {
        return new BleOperator();
    }

    public static ITuyaBleManager getBleManager() {
        return new BleManager();
    }

    public static ITuyaDevice newDeviceInstance(String devId) {
        return new Device(devId);
    }

    public static DataManager getDataInstance() {
        return new DataManager();
    }

    public static Mesh getMeshInstance() {
        return new Mesh();
    }

    static void main(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    static HomeBean ownedHome(long homeId) {
        if (session != null) {
            for (HomeBean home : session.homes) {
                if (home.getHomeId() == homeId) {
                    return home;
                }
            }
        }
        return null;
    }

    static DeviceBean bound(String devId) {
        for (DeviceBean bean : devices.values()) {
            if (bean.devId != null && bean.devId.equals(devId)) {
                return bean;
            }
        }
        return null;
    }

    static void setOnline(DeviceBean bean, boolean online, String status) {
        bean.isOnline = online;
        BleConnectStatusListener statusListener = statusListeners.get(bean.devId);
        if (statusListener != null) {
            statusListener.onConnectStatusChanged(bean.devId, status);
        }
        for (IDevListener listener : listenersOf(bean.devId)) {
            listener.onStatusChanged(bean.devId, online);
        }
    }

    static List<IDevListener> listenersOf(String devId) {
        List<IDevListener> listeners = new ArrayList<>();
        for (Device device : deviceInstances) {
            if (device.devId.equals(devId)) {
                listeners.addAll(device.listeners);
            }
        }
        return listeners;
    }

    // Reports, once a scan, each device in range that no home holds.
    static void reportScan() {
        for (DeviceBean bean : new ArrayList<>(devices.values())) {
            if (scan != null && bean.inRange && bean.devId == null && scanned.add(bean.uuid)) {
                scan.onResult(new ScanDeviceBean(bean.uuid, bean.name, bean.productId));
            }
        }
    }

    static boolean isNewer(String version, String current) {
        String[] a = version.split("\\.");
        String[] b = current == null ? new String[0] : current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    public static class UserManager {
        // A new uid is registered with that password (with a first home when createHome).
        public void loginOrRegisterWithUid(String countryCode, String uid, String password, boolean createHome, IUidLoginCallback callback) {
            main(() -> {
                if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(password)) {
                    callback.onError("USER_INFO_EMPTY", "uid and password must not be empty");
                    return;
                }
                String key = countryCode + "/" + uid;
                if (!accounts.containsKey(key)) {
                    Account account = new Account(password, new User(countryCode, uid));
                    if (createHome) {
                        account.homes.add(new HomeBean(nextId++, uid + "'s home"));
                    }
                    accounts.put(key, account);
                }
                Account account = accounts.get(key);
                if (!account.password.equals(password)) {
                    callback.onError("USER_PASSWD_WRONG", "Wrong password");
                    return;
                }
                session = account;
                callback.onSuccess(account.user, account.homes.isEmpty() ? 0 : account.homes.get(0).getHomeId());
            });
        }
    }

    public static class HomeManager {
        public void queryHomeList(ITuyaGetHomeListCallback callback) {
            main(() -> {
                if (session == null) {
                    callback.onError("USER_SESSION_LOSS", SESSION_LOSS);
                } else {
                    callback.onSuccess(new ArrayList<>(session.homes));
                }
            });
        }
    }

    public static class Home {
        private final long homeId;

        Home(long homeId) {
            this.homeId = homeId;
        }

        // The home with its devices; the SDK connects those in range, as it does for BLE devices.
        public void getHomeDetail(ITuyaHomeResultCallback callback) {
            main(() -> {
                HomeBean home = ownedHome(homeId);
                if (home == null) {
                    if (session == null) {
                        callback.onError("USER_SESSION_LOSS", SESSION_LOSS);
                    } else {
                        callback.onError("HOME_NOT_FOUND", "No such home for this user");
                    }
                    return;
                }
                home.getDeviceList().clear();
                for (DeviceBean bean : devices.values()) {
                    if (String.valueOf(homeId).equals(bean.ownerId)) {
                        home.getDeviceList().add(bean);
                        if (bean.inRange && !bean.isOnline) {
                            setOnline(bean, true, "CONNECTED");
                        }
                    }
                }
                callback.onSuccess(home);
            });
        }
    }

    public static class BleOperator {
        /**
         * scanType is ignored: every in-range device that no home holds is reported once per scan,
         * whatever type was asked for, while the Tuya SDK reports only devices of the requested
         * type.
         */
        public void startLeScan(int timeoutMs, ScanType scanType, TyBleScanResponse response) {
            main(() -> {
                scan = response;
                scanned.clear();
                reportScan();
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (scan == response) {
                        scan = null;
                    }
                }, timeoutMs);
            });
        }

        public void stopLeScan() {
            main(() -> scan = null);
        }
    }

    static class BleManager implements ITuyaBleManager {
        /**
         * params are ignored and no pairing exchange happens, unlike the Tuya SDK, which uses them
         * to pair over BLE. A device that passes the checks is bound at once under a new "vdev"
         * id.
         */
        @Override
        public void startBleConfig(long homeId, String uuid, Map<String, Object> params, ITuyaBleConfigListener listener) {
            main(() -> {
                DeviceBean bean = devices.get(uuid);
                if (bean == null || !bean.inRange) {
                    listener.onFail("DEVICE_NOT_FOUND", "No device in range with uuid " + uuid, null);
                } else if (bean.devId != null) {
                    listener.onFail("DEVICE_ALREADY_BIND", "The device is bound already", null);
                } else if (ownedHome(homeId) == null) {
                    listener.onFail("HOME_NOT_FOUND", "No such home for this user", null);
                } else {
                    bean.devId = "vdev" + nextId++;
                    bean.ownerId = String.valueOf(homeId);
                    listener.onSuccess(bean);
                }
            });
        }

        @Override
        public void connectBleDevice(List<BleConnectBuilder> builders) {
            main(() -> {
                for (BleConnectBuilder builder : builders) {
                    DeviceBean bean = bound(builder.getDevId());
                    if (bean != null && bean.inRange) {
                        setOnline(bean, true, "CONNECTED");
                    } else if (statusListeners.containsKey(builder.getDevId())) {
                        statusListeners.get(builder.getDevId()).onConnectStatusChanged(builder.getDevId(), "CONNECT_BREAK");
                    }
                }
            });
        }

        @Override
        public void disconnectBleDevice(List<BleConnectBuilder> builders) {
            main(() -> {
                for (BleConnectBuilder builder : builders) {
                    DeviceBean bean = bound(builder.getDevId());
                    if (bean != null && bean.isOnline) {
                        setOnline(bean, false, "DISCONNECT");
                    }
                }
            });
        }

        @Override
        public void registerDeviceConnectStatus(String devId, BleConnectStatusListener listener) {
            main(() -> statusListeners.put(devId, listener));
        }

        @Override
        public void unregisterDevcieConnectStatus(String devId) {
            main(() -> statusListeners.remove(devId));
        }

        // Sends the file to the device in chunks, then the device runs the new version.
        @Override
        public void startBleOta(String uuid, int type, String version, String path, OnBleUpgradeListener listener) {
            main(() -> {
                DeviceBean bean = devices.get(uuid);
                File file = new File(path);
                if (bean == null || bean.devId == null || !bean.isOnline) {
                    listener.onFail("DEVICE_OFFLINE", "The device is not connected");
                    return;
                }
                if (!file.isFile() || file.length() == 0) {
                    listener.onFail("OTA_FILE_EMPTY", "No firmware at " + path);
                    return;
                }
                // type is ignored, and the file is only read here, 512 bytes at a time, to drive
                // the progress. Nothing reaches a device, unlike the Tuya SDK, which transfers the
                // firmware over BLE. A percent is reported only when it rises: a 2000-byte file
                // gives 25, 51, 76 and 100.
                try (InputStream in = new FileInputStream(file)) {
                    byte[] chunk = new byte[512];
                    long sent = 0;
                    int read;
                    int reported = 0;
                    while ((read = in.read(chunk)) > 0) {
                        sent += read;
                        int percent = (int) (sent * 100 / file.length());
                        if (percent > reported) {
                            reported = percent;
                            listener.onUpgrade(percent);
                        }
                    }
                } catch (IOException e) {
                    listener.onFail("OTA_FILE_READ", e.toString());
                    return;
                }
                bean.verSw = version;
                listener.onSuccess();
            });
        }
    }

    static class Device implements ITuyaDevice {
        final String devId;
        final List<IDevListener> listeners = new ArrayList<>();

        Device(String devId) {
            this.devId = devId;
        }

        @Override
        public void registerDevListener(IDevListener listener) {
            main(() -> {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
                if (!deviceInstances.contains(this)) {
                    deviceInstances.add(this);
                }
            });
        }

        @Override
        public void unRegisterDevListener() {
            main(listeners::clear);
        }

        // The data points are merged into the device's state, and the device reports them back.
        @Override
        public void publishDps(String dps, IResultCallback callback) {
            main(() -> {
                DeviceBean bean = bound(devId);
                if (bean == null || !bean.isOnline) {
                    callback.onError("DEVICE_OFFLINE", "The device is offline");
                    return;
                }
                try {
                    JSONObject json = new JSONObject(dps);
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        bean.dps.put(key, json.get(key));
                    }
                } catch (JSONException e) {
                    callback.onError("DPS_INVALID", e.toString());
                    return;
                }
                callback.onSuccess();
                for (IDevListener listener : listenersOf(devId)) {
                    listener.onDpUpdate(devId, dps);
                }
            });
        }

        // Unbinds the device: it stays in range, unbound and reset.
        @Override
        public void removeDevice(IResultCallback callback) {
            main(() -> {
                DeviceBean bean = bound(devId);
                if (bean == null) {
                    callback.onError("DEVICE_NOT_FOUND", "No such device");
                    return;
                }
                bean.devId = null;
                bean.ownerId = null;
                bean.isOnline = false;
                bean.dps.clear();
                callback.onSuccess();
            });
        }
    }

    public static class DataManager {
        public DeviceBean getDeviceBean(String devId) {
            return bound(devId);
        }
    }

    public static class Mesh {
        // The newest firmware the catalogue holds for the device's product.
        public void requestUpgradeInfo(String devId, IRequestUpgradeInfoCallback callback) {
            main(() -> {
                DeviceBean bean = bound(devId);
                if (bean == null) {
                    callback.onError("DEVICE_NOT_FOUND", "No such device");
                    return;
                }
                // There is always one entry, built from the in-memory catalogue rather than
                // fetched. When the catalogue has no entry for the product, the device's own
                // version comes back with a null url and description. The fourth value is 1 only
                // when isNewer finds the catalogue version newer; for example, "1.10" against
                // "1.9" compares 10 with 9 and counts as newer.
                String[] newest = firmware.getOrDefault(bean.productId, new String[]{bean.verSw, null, null});
                ArrayList<BLEUpgradeBean> beans = new ArrayList<>();
                beans.add(new BLEUpgradeBean(newest[0], newest[1], newest[2], isNewer(newest[0], bean.verSw) ? 1 : 0, 0, bean.verSw));
                callback.onSuccess(beans);
            });
        }
    }
}
