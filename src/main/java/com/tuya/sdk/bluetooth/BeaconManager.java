/*
 * Drives beacon devices over Bluetooth advertising. It adds devices to groups and removes them,
 * dismisses groups, publishes single data points to a device or a group, resets a device, scans
 * for devices and pings them to refresh their online state. Each public operation checks the
 * advertise or scan permission, looks up the device or group bean in the SDK caches, builds a
 * BeaconRequest and hands it to one of two BeaconConnector instances. Replies arrive through
 * ResponseCallback objects that match on command and sub-command, and through onDpUpload and
 * onPongReceived, which feed the inherited dps cache and the inherited online-status update.
 */
package com.tuya.sdk.bluetooth;

import android.Manifest;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.ble.core.bean.BLEDpBean;
import com.tuya.sdk.ble.core.bean.DpsCombine;
import com.tuya.sdk.ble.core.bean.RequestPackage;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.ble.ITuyaBeaconManager;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.CacheDelegate;
import com.tuya.smart.home.sdk.api.ITuyaHomeDataManager;
import com.tuya.smart.interior.api.ITuyaGroupPlugin;
import com.tuya.smart.interior.api.ITuyaHomePlugin;
import com.tuya.smart.sdk.TuyaBaseSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.GroupBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Acts as the beacon manager and also as the listener for its own connectors: data point uploads
 * and pongs reported by mConnector, and pongs reported by pingConnector, all come back into this
 * object.
 */
public class BeaconManager
        extends BeaconManagerBase
        implements ITuyaBeaconManager, Handler.Callback,
        BeaconConnector.OnDpUploadListener,
        BeaconConnector.OnPongListener {

    public final static String TAG = "tyble_BeaconManager";

    /**
     * Ten hex characters put in front of a group's localId to form the address that group commands
     * are sent to; see getGroupMac.
     */
    public final static String GROUP_MAC_PREFIX = "FFFFFFFFFF";

    /**
     * Carries add, delete, dismiss, reset and dp commands, and also owns scanning, so its busy
     * state is what ping scheduling checks before sending.
     */
    public final BeaconConnector mConnector = new BeaconConnector();

    /**
     * Used only for ping requests, so queued pings can be cleared without touching pending control
     * commands on mConnector.
     */
    public final BeaconConnector pingConnector = new BeaconConnector();

    /**
     * devIds passed to startScanBeacon and not yet stopped; the list can hold repeats, because a
     * devId is added on every start call.
     */
    public List<String> mDevIds = new CopyOnWriteArrayList<>();

    /**
     * Listener registration must happen here, before any request is sent; otherwise uploads and
     * pongs arriving on either connector would not reach this manager.
     */
    public BeaconManager() {
        mConnector.setOnDpUploadListener((BeaconConnector.OnDpUploadListener) this);
        mConnector.setOnPongListener((BeaconConnector.OnPongListener) this);
        pingConnector.setOnPongListener((BeaconConnector.OnPongListener) this);
    }

    /**
     * Sends command 8 with operation code 0x00 and the group's localId, then waits for a command
     * 9, sub-command 2 reply. That reply is checked by checkGroup to confirm the device really
     * holds the localId. Only devices that pass isBothWay are accepted, since the confirmation
     * needs the device to answer.
     */
    final void sendAddRequest(String devId, String localId, final IResultCallback callback) {
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean == null) {
            if (callback != null) {
                callback.onError("error", "deviceBean not found");
            }
            return;
        }
        if (!isBothWay(deviceBean)) {   //不支持双向通信,直接返回
            if (callback != null) {
                callback.onError("error", "device not support");
            }
            return;
        }
        BeaconRequest request = new BeaconRequest.Builder()
                .setCmd((byte) 8)
                .setParams(generateParams((byte) 0x00, localId))
                .setMac(deviceBean.getMac())
                .setLocalKey(deviceBean.getLocalKey())
                .setDevId(deviceBean.getDevId())
                .setCallback(new BeaconConnector.ResponseCallback() {
                    @Override
                    public boolean onResponse(int cmd, BeaconResponse response) {
                        // Returns true only for the matching reply; other responses are reported
                        // as not matched and are left to the connector.
                        if (cmd == 9 &&
                                response.getSubCmd() == 2) {
                            checkGroup(devId, response, localId, callback);
                            return true;
                        }
                        return false;
                    }

                    // Connector-level failures such as a timeout are passed straight to the
                    // caller's callback with the same code and message.
                    @Override
                    public void onError(String code, String error) {
                        if (callback != null) {
                            callback.onError(code, error);
                        }
                    }
                }).build();
        mConnector.sendRequest(request);
    }

    /**
     * Reads the group slots reported by the device. Byte 0 of params is skipped, and bytes 1 to 8
     * are rendered as two-digit lowercase hex (for example 0x0A becomes "0a"). Each slot is
     * compared to localId, so localId must use that same form to match. On the first match it
     * reports success. If nothing matches, the collected slot list is passed to
     * mBeaconBusiness.checkDeviceGroups together with a GroupCheckCallback, which receives the
     * caller's callback.
     */
    private void checkGroup(String devId, BeaconResponse response, String localId, IResultCallback callback) {
        final byte sms_len = 9;
        byte[] params = response.getParams();
        final List<String> macList = new ArrayList<>();
        // The cap of 9 limits the scan to eight slots after the leading byte; a shorter params
        // array is only read up to its own length.
        int len = Math.min(params.length, sms_len);
        for (int i = 1; i < len; i++) {
            // Masking with 0xFF turns a negative byte such as 0xF0 into 240 (f0) instead of a
            // sign-extended value.
            String value = Integer.toHexString(params[i] & 0xFF);
            if (value.length() < 2) {
                value = '0' + value;
            }
            macList.add(value);
            if (value.equals(localId)) {
                L.e(TAG, "beacon add device success， localId = " + localId);
                if (callback != null) {
                    callback.onSuccess();
                }
                return;
            }
        }
        L.e(TAG, "no match localId = " + localId + ",     params = " + HexUtil2.bytesToHexString(params));
        mBeaconBusiness.checkDeviceGroups(devId, macList,
                new GroupCheckCallback(this, callback, macList, devId, localId));
    }


    /**
     * Uses the same command 8 frame as sendAddRequest but with operation code 0x01, and treats any
     * command 9, sub-command 2 reply as success without inspecting its params. Unlike adding, it
     * does not require isBothWay.
     */
    final void sendDeleteRequest(String devId, String localId, final IResultCallback callback) {
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean == null) {
            if (callback != null) {
                callback.onError("error", "deviceBean not found, devId = " + devId);
            }
            return;
        }
        BeaconRequest request = new BeaconRequest.Builder()
                .setCmd((byte) 8)
                .setParams(generateParams((byte) 0x01, localId))
                .setDevId(deviceBean.getDevId())
                .setMac(deviceBean.getMac())
                .setLocalKey(deviceBean.getLocalKey())
                .setCallback(new BeaconConnector.ResponseCallback() {
                    @Override
                    public boolean onResponse(int cmd, BeaconResponse response) {
                        if (cmd == 9
                                && response.getSubCmd() == 2) {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onError(String code, String error) {
                        if (callback != null) {
                            callback.onError(code, error);
                        }
                    }
                }).build();
        mConnector.sendRequest(request);
    }

    /**
     * Encodes exactly one data point and sends it as command 7, once, with a 2000 ms timeout. The
     * caller's callback gets success as soon as the request is queued; the request's own callback
     * ignores both replies and errors. Input with several data points, or a point that
     * BeaconDpCodec cannot encode, falls through to the "dps is not supported" error.
     */
    private void sendDpBeacon(String devId, String mac, String localKey, String dps, final IResultCallback callback) {
        // The first argument 2 is passed to DpsCombineParser unchanged; the result must have all
        // three lists non-null and at least one dp id to go on.
        DpsCombine combine = DpsCombineParser.parse(2, devId, dps);
        if (combine.dpIdList == null || combine.dpTypeList == null ||
                combine.valueList == null || combine.dpIdList.size() == 0) {
            L.e(TAG, "sendDps dpIdList is empty");
            if (callback != null) {
                callback.onError("error", "no dps or dps is invalid");
            }
            return;
        }
        for (RequestPackage requestPackage : combine.valueList) {
            // Any single value longer than 6 bytes rejects the whole payload before anything is
            // recorded or sent.
            if (requestPackage.getLen() > 6) {
                L.e(TAG, "sendDps dpIdList is illegal");
                if (callback != null) {
                    callback.onError("error", "dps is illegal");
                }
                return;
            }
        }
        if (combine.dpIdList.size() == 1) { //只处理单dp数据
            // Recording happens before encoding, so the dps is recorded even if the encoder then
            // returns null and the error path is taken.
            DpsSendRecorder.record(devId, dps);
            byte[] params = BeaconDpCodec.encode(combine.dpIdList.get(0),
                    combine.dpTypeList.get(0),
                    combine.valueList.get(0).getLen(),
                    combine.valueList.get(0).getData());

            if (params != null) {
                BeaconRequest request = new BeaconRequest.Builder()
                        .setCmd((byte) 7)
                        .setParams(params)
                        .setLocalKey(localKey)
                        .setMac(mac)
                        .setRepeatCount(1)
                        .setTimeout(2000L)
                        .setDevId(devId)
                        .setCallback(new BeaconConnector.ResponseCallback() {
                            @Override
                            public void onError(String code, String error) {
                            }

                            @Override
                            public boolean onResponse(int cmd, BeaconResponse response) {

                                return false;
                            }
                        })
                        .build();
                mConnector.sendRequest(request);
                // Success here means the frame was handed to mConnector, not that the device
                // acknowledged it.
                if (callback != null) {
                    L.i(TAG, "callback called");
                    callback.onSuccess();
                }
                return;
            }
        }
        // 多个dp或编码失败
        if (callback != null) {
            callback.onError("error", "dps is not supported");
        }
    }

    /**
     * Builds the command 8 payload: one operation byte followed by the bytes HexUtil2 produces
     * from localId. For example, a one-byte result b gives {code, b}. A null or empty conversion
     * returns null instead of a frame.
     */
    private byte[] generateParams(byte code, String localId) {
        byte[] temp = HexUtil2.hexStringToBytes(localId);
        if (temp != null && temp.length > 0) {
            byte[] params = new byte[temp.length + 1];
            params[0] = code;
            System.arraycopy(temp, 0, params, 1, temp.length);
            return params;
        }
        return null;
    }

    /**
     * Resolves a group from one of two caches, chosen by CacheDelegate.newRelationEnable. In the
     * new path the group bean is merged with its device list from the group plugin; in the old
     * path it comes from the home data manager. Returns null when the plugin, the data manager or
     * the group is absent.
     */
    private GroupBean getGroupBean(long groupId) {
        GroupBean groupBean = null;
        if (CacheDelegate.newRelationEnable) {
            ITuyaGroupPlugin groupPlugin = PluginManager.service(ITuyaGroupPlugin.class);
            if (groupPlugin != null) {
                groupBean = mergeGroupAndDevice(groupPlugin.getGroupCacheInstance()
                        .getGroupBean(groupId), groupPlugin.getGroupCacheInstance()
                        .getDeviceBeanList(groupId));
            }
        } else {
            ITuyaHomePlugin tuyaHomePlugin = PluginManager.service(ITuyaHomePlugin.class);
            ITuyaHomeDataManager dataManager = null;
            if (tuyaHomePlugin != null) {
                dataManager = tuyaHomePlugin.getDataInstance();
            }
            if (dataManager != null) {
                groupBean = dataManager.getGroupBean(groupId);
            }
        }
        return groupBean;
    }

    /**
     * For example, localId "0a" gives "FFFFFFFFFF0a"; the localId is appended as is, with no
     * change of case.
     */
    private String getGroupMac(String localId) {
        return GROUP_MAC_PREFIX + localId;
    }

    /**
     * A device counts as two-way when its meta holds a "beaconData" JSON string whose "flag"
     * field, read as hex, has bit 0x80 clear. For example, "7F" (127) gives true and "80" (128)
     * gives false. A missing meta, beaconData or flag gives false.
     */
    private boolean isBothWay(DeviceBean deviceBean) {
        Map<String, Object> meta = deviceBean.getMeta();
        if (meta == null) {
            return false;
        }
        String beaconData = (String) meta.get("beaconData");
        if (beaconData != null) {
            Map<String, String> map = (Map<String, String>) JSON.parse(beaconData);
            if (map == null) {
                return false;
            }
            String beaconFlag = map.get("flag");
            if (beaconFlag == null) {
                return false;
            }
            int flag = Integer.parseInt(beaconFlag, 16);
            if ((flag & 0x80) == 0x00) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sending is allowed only when the "pv" field inside meta's "beaconData" JSON is exactly "00";
     * any other value, or a missing field, gives false.
     */
    private boolean isSupportSend(DeviceBean deviceBean) {
        Map<String, Object> meta = deviceBean.getMeta();
        if (meta == null) {
            return false;
        }
        String beaconData = (String) meta.get("beaconData");
        if (beaconData != null) {
            Map<String, String> map = (Map<String, String>) JSON.parse(beaconData);
            if (map == null) {
                return false;
            }
            String protocolVersion = map.get("pv");
            if ("00".equals(protocolVersion)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes the given group in place: it attaches the device list and rebuilds devIds from it in
     * the same order. A null or empty device list leaves the group as it was, and a null group
     * gives null.
     */
    public static GroupBean mergeGroupAndDevice(GroupBean group, List<DeviceBean> deviceBeans) {
        if (group == null) {
            return null;
        }
        if (deviceBeans != null && deviceBeans.size() > 0) {
            group.setDeviceBeans(deviceBeans);
            List<String> devIds = new ArrayList<>();
            for (DeviceBean device : deviceBeans) {
                devIds.add(device.getDevId());
            }
            group.setDevIds(devIds);
        }
        return group;
    }

    /**
     * Keys each ScanInfo by the bean's current mac, so two beans with the same mac leave only the
     * last one in the map. Null or empty input gives an empty map, never null.
     */
    private Map<String, ScanInfo> parseDevice2ScanInfo(List<DeviceBean> deviceBeans) {
        Map<String, ScanInfo> infoMap = new HashMap<>();
        if (deviceBeans == null || deviceBeans.isEmpty()) {
            return infoMap;
        }
        for (DeviceBean deviceBean : deviceBeans) {
            String mac = deviceBean.getMac();
            ScanInfo scanInfo = new ScanInfo(mac, deviceBean.getDevId(), deviceBean.getLocalKey());
            infoMap.put(mac, scanInfo);
        }
        return infoMap;
    }

    /**
     * 发送ping包
     */
    private void pingBeaconDevice(final DeviceBean deviceBean) {
        if (PermissionChecker.lacksPermission(TuyaBaseSdk.getApplication(), Manifest.permission.BLUETOOTH_ADVERTISE)) {
            L.i(TAG, "startScanBeacon no advertise permission");
            return;
        }
        boolean running = mConnector.isBusy();
        if (running) {
            // 不打断前面
            return;
        }
        BeaconRequest.Builder request = new BeaconRequest.Builder()
                .setCmd((byte) 3)
                .setSubCmd((byte) 2)
                .setMac(deviceBean.getMac())
                .setLocalKey(deviceBean.getLocalKey())
                .setDevId(deviceBean.getDevId())
                .setRepeatCount(1)
                .setTimeout(2500L)
                .setCallback(new BeaconConnector.ResponseCallback() {
                    @Override
                    public boolean onResponse(int cmd, BeaconResponse response) {
                        // Accepts only the command 4, sub-command 2 reply; the online status
                        // change itself comes from onPongReceived, not from here.
                        if (cmd == 4 &&
                                response.getSubCmd() == 2) {
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onError(String code, String error) {
                        updateDeviceOnlineStatus(deviceBean.getDevId(), false, true);
                    }
                });
        pingConnector.sendRequest(request.build());
    }

    @Override
    public void addDevice(String devId, long groupId, IResultCallback callback) {
        if (PermissionChecker.lacksPermission(TuyaBaseSdk.getApplication(), Manifest.permission.BLUETOOTH_ADVERTISE)) {
            L.i(TAG, "addDevice no advertise permission");
            if (callback != null) {
                callback.onError("205952", "no connect permission");
            }
            return;
        }
        GroupBean groupBean = getGroupBean(groupId);
        if (groupBean == null) {
            if (callback != null) {
                callback.onError("error", "groupBean not found, groupId = " + groupId);
            }
            return;
        }
        sendAddRequest(devId, groupBean.getLocalId(), callback);
    }

    @Override
    public void deleteDevice(String devId, long groupId, IResultCallback callback) {
        if (PermissionChecker.lacksPermission(TuyaBaseSdk.getApplication(), Manifest.permission.BLUETOOTH_ADVERTISE)) {
            L.i(TAG, "deleteDevice no advertise permission");
            if (callback != null) {
                callback.onError("205952", "no connect permission");
            }
            return;
        }
        GroupBean groupBean = getGroupBean(groupId);
        if (groupBean == null) {
            if (callback != null) {
                callback.onError("error", "groupBean not found, groupId = " + groupId);
            }
            return;
        }
        sendDeleteRequest(devId, groupBean.getLocalId(), callback);
    }

    @Override
    public void publishDps(String devId, String dps, final IResultCallback callback) {
        L.i(TAG, "sendDps() called with: dps = [" + dps + "], iControlCallback = [" + callback + "]");
        if (PermissionChecker.lacksPermission(TuyaBaseSdk.getApplication(), Manifest.permission.BLUETOOTH_ADVERTISE)) {
            L.i(TAG, "publishDps no advertise permission");
            if (callback != null) {
                callback.onError("205952", "no connect permission");
            }
            return;
        }
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean == null) {
            if (callback != null) {
                callback.onError("error", "DeviceBean not found");
            }
            return;
        }
        if (isSupportSend(deviceBean)) {//支持发送指令
            sendDpBeacon(devId, deviceBean.getMac(), deviceBean.getLocalKey(), dps, callback);
        } else {
            if (callback != null) {
                callback.onError("error", "device does not support sending");
            }
            return;
        }
        mDpsCache.putPublishedDps(devId, dps);
    }

    @Override
    public void publishGroupDps(long groupId, String dps, final IResultCallback callback) {
        if (PermissionChecker.lacksPermission(TuyaBaseSdk.getApplication(), Manifest.permission.BLUETOOTH_ADVERTISE)) {
            L.i(TAG, "publishGroupDps no advertise permission");
            if (callback != null) {
                callback.onError("205952", "no connect permission");
            }
            return;
        }
        GroupBean groupBean = getGroupBean(groupId);
        if (groupBean == null) {
            if (callback != null) {
                callback.onError("error", "GroupBean not found");
            }
            return;
        }
        DeviceBean deviceBean = null;
        List<DeviceBean> deviceBeans = groupBean.getDeviceBeans();
        if (deviceBeans != null && deviceBeans.size() > 0) { //使用第一个设备的devId
            deviceBean = deviceBeans.get(0);
        }
        if (deviceBean == null) {
            if (callback != null) {
                callback.onError("error", "GroupBean has not device");
            }
            return;
        }

        String groupMac = getGroupMac(groupBean.getLocalId());
        if (isSupportSend(deviceBean)) { //支持发送指令
            sendDpBeacon(deviceBean.devId, groupMac, groupBean.getGroupKey(), dps, callback);
        } else {
            if (callback != null) {
                callback.onError("error", "device does not support sending");
            }
            return;
        }
        // Runs after sendDpBeacon on every supported path, whatever that call reported.
        GroupDpsRecorder.record(groupId, dps);
    }

    @Override
    public void queryDevicesStatus(List<String> devIds, IResultCallback callback) {
        if (PermissionChecker.lacksPermission(TuyaBaseSdk.getApplication(), Manifest.permission.BLUETOOTH_ADVERTISE)) {
            L.i(TAG, "queryDevicesStatus no advertise permission");
            if (callback != null) {
                callback.onError("205952", "no connect permission");
            }
            return;
        }
        if (devIds == null || devIds.isEmpty()) {
            if (callback != null) {
                callback.onError("error", "devIdList is empty");
            }
            return;
        }
        if (mConnector.isBusy()) {
            return;
        }
        List<DeviceBean> pingList = new ArrayList<>();
        for (String devId : devIds) {
            DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
            if (deviceBean == null) {
                L.d(TAG, "getDeviceBean fail, deviceBean not found, devId = " + devId);
                continue;
            }
            // 只ping支持双向通信和发送指令、且不是经网关云端在线的beacon设备
            if (deviceBean.isBeacon() && isBothWay(deviceBean) && isSupportSend(deviceBean)
                    && !isComposCloudOnline(devId)) {
                pingList.add(deviceBean);
            }
        }
        // Clearing pingConnector and every pending handler message before scheduling drops any
        // earlier ping round, so rounds do not overlap; with an empty pingList the earlier round
        // is left running.
        if (pingList.size() > 0) {
            pingConnector.clearRequests();
            mHandler.removeCallbacksAndMessages(null);
        }
        for (int i = 0; i < pingList.size(); i++) {
            final DeviceBean deviceBean = pingList.get(i);
            // 每隔2500ms依次发送ping包
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pingBeaconDevice(deviceBean);
                }
            }, i * 2500);
        }
    }

    @Override
    public void startScanBeacon(List<String> devIds) {
        if (PermissionChecker.lacksPermission(TuyaBaseSdk.getApplication(), Manifest.permission.BLUETOOTH_SCAN)) {
            L.i(TAG, "startScanBeacon no scan permission");
            return;
        }
        if (devIds == null || devIds.isEmpty()) {
            return;
        }

        List<DeviceBean> deviceBeans = new ArrayList<>();
        for (String devId : devIds) {
            DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
            if (deviceBean == null) {
                continue;
            }
            mDevIds.add(devId);
            String mac = deviceBean.getMac();
            if (!TextUtils.isEmpty(mac)) {
                mac = mac.replaceAll(":", "").toUpperCase();
            }
            deviceBean.setMac(mac);
            deviceBeans.add(deviceBean);
            BeaconMacRegistry.getInstance().register(deviceBean.getMac(), devId);
        }
        mConnector.startScan(parseDevice2ScanInfo(deviceBeans));
    }

    @Override
    public void stopScanBeacon(List<String> devIds) {
        if (PermissionChecker.lacksPermission(TuyaBaseSdk.getApplication(), Manifest.permission.BLUETOOTH_SCAN)) {
            L.i(TAG, "stopScanBeacon no scan permission");
            return;
        }
        if (devIds == null || devIds.isEmpty()) {
            return;
        }
        List<DeviceBean> deviceBeans = new ArrayList<>();
        for (String devId : devIds) {
            if (mDevIds.contains(devId)) {
                mDevIds.remove(devId);
                DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
                if (deviceBean != null) {
                    deviceBeans.add(deviceBean);
                }
            }
        }
        mConnector.stopScan(parseDevice2ScanInfo(deviceBeans));
    }

    @Override
    public void updateDeviceOnlineStatus(String devId, boolean online) {
        updateDeviceOnlineStatus(devId, online, true);
    }

    @Override
    public void resetFactoryLocal(DeviceBean deviceBean, final IResultCallback callback) {
        if (PermissionChecker.lacksPermission(TuyaBaseSdk.getApplication(), Manifest.permission.BLUETOOTH_ADVERTISE)) {
            L.i(TAG, "resetFactoryLocal no advertise permission");
            if (callback != null) {
                callback.onError("205952", "no connect permission");
            }
            return;
        }
        if (deviceBean == null) {
            if (callback != null) {
                callback.onError("error", "deviceBean not found");
            }
            return;
        }
        BeaconRequest request = new BeaconRequest.Builder()
                .setCmd((byte) 3)
                .setSubCmd((byte) 3)
                .setDevId(deviceBean.getDevId())
                .setMac(deviceBean.getMac())
                .setTimeout(2000L)
                .setRepeatCount(1)
                .setLocalKey(deviceBean.getLocalKey())
                .setCallback(new BeaconConnector.ResponseCallback() {
                    @Override
                    public boolean onResponse(int cmd, BeaconResponse response) {
                        if (cmd == 4 &&
                                response.getSubCmd() ==
                                        5) {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public void onError(String code, String error) {
                        if (callback != null) {
                            callback.onError(code, error);
                        }
                    }
                }).build();
        mConnector.sendRequest(request);
    }

    /**
     * True only when the device has a parent devId and both the parent and the device report
     * cloud-online; a device without a parent always gives false.
     */
    public boolean isComposCloudOnline(String devId) {
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (!TextUtils.isEmpty(deviceBean.getParentDevId())) {
            DeviceBean parentDeviceBean = ModuleBusiness.INSTANCE.getDeviceBean(deviceBean.getParentDevId());
            if (parentDeviceBean != null && parentDeviceBean.isCloudOnline() && deviceBean.isCloudOnline()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void dismissGroup(long groupId) {
        if (PermissionChecker.lacksPermission(TuyaBaseSdk.getApplication(), Manifest.permission.BLUETOOTH_ADVERTISE)) {
            L.i(TAG, "dismissGroup no advertise permission");
            return;
        }
        GroupBean groupBean = getGroupBean(groupId);
        if (groupBean != null) {   //发送解散组的指令
            String groupMac = getGroupMac(groupBean.getLocalId());
            BeaconRequest request = new BeaconRequest.Builder()
                    .setCmd((byte) 8)
                    .setParams(generateParams((byte) 0x01, groupBean.getLocalId()))
                    .setMac(groupMac)
                    .setLocalKey(groupBean.getGroupKey())
                    .build();
            mConnector.sendRequest(request);
        }
    }

    public BeaconConnector getTuyaBeaconConnector() {
        return mConnector;
    }

    @Override
    public void onDpUpload(String devId, long timestamp, int dpsType, byte[] params) {
        DeviceBean deviceBean = ModuleBusiness.INSTANCE.getDeviceBean(devId);
        if (deviceBean != null) {//过滤非激活设备同步的消息
            BLEDpBean bleDpBean = BeaconDpCodec.decode(params);
            mDpsCache.putUploadedDps(devId, bleDpBean, timestamp, 5 == dpsType);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void onPongReceived(String key, String devId) {
        updateDeviceOnlineStatus(devId, true, true);
        pingConnector.removeRequest(key);
    }
}
