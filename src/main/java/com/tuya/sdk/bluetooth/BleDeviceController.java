/*
 * Manages one Bluetooth LE device: plain connect, activation, pre-connect, data-point traffic,
 * device requests, firmware upgrade and LE audio, using the protocolApi, cloudApi,
 * bleStatusManager and handler from BleControllerBase. Each of the three start paths builds a
 * ConnectOpt with its own connect type and request delegate. The protocol layer then calls back
 * into handleConnectRsp, handleConnectFail, onConnectStatus and dispatchDevRequest. During
 * activation the delegate fetches an auth key, then registers and activates the device with the
 * cloud, writing devId and loginKey into both controllerBean and connectParam. Results go out to
 * four listener lists, and the failure path disconnects, can remove a fresh cloud record, then
 * reports a config error.
 */
package com.tuya.sdk.bluetooth;

import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.ble.core.GattCode;
import com.tuya.sdk.ble.core.analysis.BleConfigStatHelper;
import com.tuya.sdk.ble.core.analysis.BleConnectStatHelper;
import com.tuya.sdk.ble.core.bean.SummerTime;
import com.tuya.sdk.ble.core.bean.WiFiDevInfo;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.connect.bean.AuthKeyBean;
import com.tuya.sdk.ble.core.connect.bean.BLEActiveBean;
import com.tuya.sdk.ble.core.connect.bean.BLERegisterBean;
import com.tuya.sdk.ble.core.controller.bean.ControllerBean;
import com.tuya.sdk.ble.core.open.TuyaBleManager;
import com.tuya.sdk.ble.core.protocol.api.ActionResponse;
import com.tuya.sdk.ble.core.protocol.api.IP4SuperSecurityAction;
import com.tuya.sdk.ble.core.protocol.api.OnMultiModeDevStatusListener;
import com.tuya.sdk.ble.core.protocol.api.Protocol4RequestDelegate;
import com.tuya.sdk.ble.core.protocol.api.ProtocolActivatorDelegate;
import com.tuya.sdk.ble.core.protocol.api.ProtocolRequestDelegate;
import com.tuya.sdk.ble.core.protocol.entity.ActivatorResultParam;
import com.tuya.sdk.ble.core.protocol.entity.AuthKeyParam;
import com.tuya.sdk.ble.core.protocol.entity.BleDps;
import com.tuya.sdk.ble.core.protocol.entity.ConnectOpt;
import com.tuya.sdk.ble.core.protocol.entity.ConnectParam;
import com.tuya.sdk.ble.core.protocol.entity.ConnectRsp;
import com.tuya.sdk.ble.core.protocol.entity.DevRequest;
import com.tuya.sdk.ble.core.protocol.entity.DeviceActivatorStatus;
import com.tuya.sdk.ble.core.protocol.entity.DeviceInfoRsp;
import com.tuya.sdk.ble.core.utils.DataKV;
import com.tuya.sdk.blelib.utils.StringUtils;
import com.tuya.sdk.core.PluginManager;
import com.tuya.smart.android.ble.api.BleWiFiDeviceBean;
import com.tuya.smart.android.ble.api.ConfigErrorBean;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.ble.api.OnDeviceAttributeListener;
import com.tuya.smart.android.ble.api.audio.AudioCommnonResponse;
import com.tuya.smart.android.ble.api.audio.AudioCommonCommand;
import com.tuya.smart.android.ble.api.audio.AudioTokenBean;
import com.tuya.smart.android.ble.api.audio.LEAudioAlarmClockRequest;
import com.tuya.smart.android.ble.api.audio.LEAudioRequest;
import com.tuya.smart.android.ble.api.audio.LEAudioResult;
import com.tuya.smart.android.ble.api.audio.OnLEAudioStatusListener;
import com.tuya.smart.android.ble.api.audio.TuyaLEAudioDataArgs;
import com.tuya.smart.android.ble.api.audio.TuyaLEAudioProvideArgs;
import com.tuya.smart.android.ble.api.audio.TuyaLEAudioStartArgs;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.common.utils.MD5Util;
import com.tuya.smart.android.device.utils.TuyaBleUtil;
import com.tuya.smart.android.mvp.bean.Result;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.bean.DeviceBizPropBean;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.interior.api.ITuyaDevicePlugin;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDataCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.DpsInfoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Per-device state lives in the inherited controllerBean and connectParam plus the fields below;
 * the status flags in bleStatusManager decide which start path may run and how a result is
 * reported.
 */
public class BleDeviceController extends BleControllerBase {
    public static final String LOG_TAG = "tyble_BleDeviceController";
    /**
     * Key read from controllerBean.params; getConnectTimeout treats its value as whole seconds.
     */
    public static final String TIMEOUT_KEY = "timeout";
    /**
     * Key under which notifyPreConnectReady passes controllerBean.zigbeeMac to each pre-connect
     * callback.
     */
    public static final String ZIGBEE_MAC_KEY = "ZIG_BEE_MAC";
    /**
     * Overall connect timeout used when params carry no usable value; every start path separately
     * caps the physical connect phase at 40000 ms.
     */
    public static final long DEFAULT_TIMEOUT_MS = 60000L;

    // sendChannel codes
    public static final int CHANNEL_CODE_1001 = 1001;
    /**
     * Routed by sendChannel to sendMap; code 1001 goes to sendBleMap.
     */
    public static final int CHANNEL_CODE_1002 = 1002;
    /**
     * Routed to sendDpsMap, guarded by sendingActivateInfo so only one such send runs at a time.
     */
    public static final int CHANNEL_CODE_1003 = 1003;
    /**
     * Routed to sendAltMap.
     */
    public static final int CHANNEL_CODE_1004 = 1004;
    /**
     * Routed to sendQueryRequest; the map argument is not passed on for this code.
     */
    public static final int CHANNEL_CODE_1005 = 1005;

    /**
     * The only type revChannel acts on; it starts queryWiFiDevInfo, and other types return without
     * calling the callback.
     */
    public static final int REV_CHANNEL_CODE = 2001;

    /**
     * Copy-on-write lists let listeners register or unregister while a notification loop runs;
     * each notify method still iterates over its own ArrayList snapshot.
     */
    public final List<BleActivatorListener> bleActivatorListeners = new CopyOnWriteArrayList<>();
    /**
     * Notification loops never remove pre-connect callbacks: only the snapshot copy is cleared, so
     * each callback stays registered until unregisterOnPreConnectListener and hears every later
     * success or failure.
     */
    public final List<MapResultCallback> preConnectListeners = new CopyOnWriteArrayList<>();
    public final List<OnMultiModeDevStatusListener> multiModeDevStatusListeners = new CopyOnWriteArrayList<>();
    public final List<OnLEAudioStatusListener> leAudioListeners = new CopyOnWriteArrayList<>();
    public OnDeviceAttributeListener attributeListener;

    /**
     * Set by compareAndSet before sendDpsMap and reset in both response branches, so at most one
     * code 1003 send is in flight.
     */
    public final AtomicBoolean sendingActivateInfo = new AtomicBoolean(false);
    /**
     * Same gate for sendLEAudioResult: a call made while a result is still in flight is dropped.
     */
    public final AtomicBoolean leAudioSending = new AtomicBoolean(false);
    /**
     * Set by deviceFirmwareUpgrade and reset to null by the helper's success and failure
     * callbacks; while it reports isUpgrading, sendDps refuses to send and notifyDisconnect2
     * aborts it.
     */
    public OtaUpgradeHelper otaUpgrader;
    /**
     * True only between a successful cloud activation and a paired success; while true, any error
     * routed through onErrorPrint2 removes the device from the cloud once.
     */
    public boolean needUnbind = false;
    /**
     * Filled when a cloud reply that counts as a success still carries an errorCode, passed to
     * listeners by notifyConfigError and then reset to null, so it belongs to a single failure.
     */
    public ConfigErrorBean configError = null;

    /**
     * Converts the timeout param from seconds to milliseconds, e.g. "30" gives 30000. Returns null
     * when params are null or empty, the key is absent, the value is blank, or parsing throws (for
     * "abc" or "1.5"), and each caller then falls back to DEFAULT_TIMEOUT_MS.
     */
    private Long getConnectTimeout() {
        if (controllerBean.params == null || controllerBean.params.size() == 0 ||
                controllerBean.params.get(TIMEOUT_KEY) == null) {
            return null;
        }
        try {
            String value = controllerBean.params.get(TIMEOUT_KEY).toString();
            if (StringUtils.isBlank(value)) {
                return null;
            } else {
                return Long.parseLong(value) * 1000L;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Guard used by activator and connect: rejects an empty address and refuses to start while an
     * activation or connection is already running. It returns false without telling any listener;
     * preConnect repeats these checks itself because it must report each case as a config error.
     */
    private boolean checkConnectStatus() {
        if (TextUtils.isEmpty(controllerBean.address)) {
            L.e(LOG_TAG, "[checkConnectStatus] address is empty.");
            return false;
        }
        if (bleStatusManager.isActivating()) {
            L.i(LOG_TAG, "[checkConnectStatus] already for STATUS_ACTIVATOR_ING");
            return false;
        }
        if (bleStatusManager.isConnecting()) {
            L.i(LOG_TAG, "[checkConnectStatus] already for STATUS_CONNECT_ING");
            return false;
        }
        return true;
    }

    /**
     * Plain reconnect path, connect type 0, the only one that honours controllerBean.autoConnect.
     * Its delegate only stores device info and supplies connectParam, so it requests no auth key
     * and no cloud activation.
     */
    private void startBleConnect() {
        notifyDeviceStatus("CONNECTING");
        needUnbind = false;
        // Example: a timeout param of "90" gives 90000 ms overall and 40000 ms for the physical
        // phase; no param gives 60000 and 40000; "20" gives 20000 for both.
        Long timeoutMs = getConnectTimeout();
        if (timeoutMs == null) timeoutMs = DEFAULT_TIMEOUT_MS;
        connectOpt = new ConnectOpt.Builder()
                .setAddress(controllerBean.address)
                .setAutoConnect(controllerBean.autoConnect)
                .setConnectType(0)
                .setPhyConnectTimeout(Math.min(timeoutMs, 40_000L))
                .setTimeout(timeoutMs)
                .setRequestDelegate(new ProtocolRequestDelegate() {
                    // Device info fetched by the protocol layer is stored through saveDeviceInfo,
                    // the same on all three start paths.
                    @Override
                    public void onFetchDeviceInfo(DeviceInfoRsp bean) {
                        saveDeviceInfo(bean);
                    }

                    // Returns the shared connectParam field itself, which registerDevice,
                    // activateDevice and updateControllerBean change, so each call sees the latest
                    // devId and loginKey.
                    @Override
                    public ConnectParam getConnectParam() {
                        L.i(LOG_TAG, "getConnectParam: ");
                        return connectParam;
                    }
                })
                .build();
        // connectOpt is kept in the inherited field, replacing the options of any earlier attempt.
        connectWithOpt(connectOpt);

    }

    /**
     * Activation path, connect type 1 with autoConnect off. Its delegate lets the protocol layer
     * pull an auth key from the cloud, register and activate the device in the cloud, and obtain a
     * super-security action, a new SuperSecurityActionImpl on each request.
     */
    private void startProtocol4Connect() {
        notifyDeviceStatus("CONNECTING");
        needUnbind = false;
        Long timeoutMs = getConnectTimeout();
        if (timeoutMs == null) timeoutMs = DEFAULT_TIMEOUT_MS;
        connectOpt = new ConnectOpt.Builder()
                .setAddress(controllerBean.address)
                .setAutoConnect(false)
                .setConnectType(1)
                .setPhyConnectTimeout(Math.min(timeoutMs, 40_000L))
                .setTimeout(timeoutMs)
                .setRequestDelegate(new Protocol4RequestDelegate() {
                    @Override
                    public void onFetchDeviceInfo(DeviceInfoRsp bean) {
                        saveDeviceInfo(bean);
                    }

                    // The protocol layer hands over an ActionResponse and waits;
                    // requestAuthKeyByCloud must answer it exactly once on every branch.
                    @Override
                    public void requestAuthKey(ActionResponse<AuthKeyParam> response) {
                        L.i(LOG_TAG, "requestAuthKey: ");
                        requestAuthKeyByCloud(response);

                    }

                    // Cloud registration and activation run here, in the middle of the protocol
                    // handshake; the ActivatorResultParam given to the response carries the beacon
                    // key back to the device.
                    @Override
                    public void activatorToCloud(DeviceInfoRsp rsp, ActionResponse<ActivatorResultParam> response) {
                        L.i(LOG_TAG, "activatorToCloud: ");
                        // The device-reported isBind and needBeaconKey decide whether
                        // registerDevice may skip registration for shared devices and whether
                        // activation asks for a beacon key.
                        registerDevice(rsp.isBind, rsp.needBeaconKey, response);
                    }

                    @Override
                    public ConnectParam getConnectParam() {
                        L.i(LOG_TAG, "getConnectParam: ");
                        return connectParam;
                    }

                    @Override
                    public IP4SuperSecurityAction getSuperSecurityAction() {
                        return new SuperSecurityActionImpl();
                    }
                })
                .build();
        connectWithOpt(connectOpt);
    }

    /**
     * Fetches an encrypted auth key and a random value for controllerBean.uuid and passes both to
     * the protocol layer. A request failure answers 110 with the cloud error code as the message.
     */
    private void requestAuthKeyByCloud(ActionResponse<AuthKeyParam> response) {
        L.i(LOG_TAG, "requestAuthKeyByCloud: ");
        cloudApi.registerBleDeviceAuthKey(controllerBean.uuid, new Business.ResultListener<AuthKeyBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s) {
                L.e(LOG_TAG, "onFailure() called with: businessResponse = [" + businessResponse.getErrorCode() + "], s = [" + businessResponse.getErrorMsg() + "]");
                response.onError(110, businessResponse.getErrorCode());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, AuthKeyBean authKeyBean, String s) {
                L.d(LOG_TAG, "onSuccess() called with: businessResponse = [" + businessResponse + "], s = [" + authKeyBean + "], s2 = [" + s + "]");

                // A reply that arrives as a success can still carry an errorCode; it is copied
                // into configError so listeners later get devId, name and icon. The response fails
                // with 124 for GUEST_NOT_SUPPORT_STRONG_BIND and 114 for any other code, and devId
                // falls back to the uuid when the cloud gives none.
                if (!TextUtils.isEmpty(authKeyBean.getErrorCode())) {
                    configError = new ConfigErrorBean();
                    configError.devId = TextUtils.isEmpty(authKeyBean.getDevId()) ? controllerBean.uuid : authKeyBean.getDevId();
                    configError.errorCode = authKeyBean.getErrorCode();
                    configError.errorMsg = authKeyBean.getErrorMsg();
                    configError.iconUrl = authKeyBean.getIconUrl();
                    configError.name = authKeyBean.getName();
                    if (TextUtils.equals("GUEST_NOT_SUPPORT_STRONG_BIND", authKeyBean.getErrorCode())) {
                        response.onError(124, GattCode.getCodeMsg(124));
                    } else {
                        response.onError(114, GattCode.getCodeMsg(114));
                    }
                } else {
                    // Only the encrypted key and the random value go to the protocol layer; the
                    // rest of the bean is not passed on.
                    AuthKeyParam authKeyParam = new AuthKeyParam();
                    authKeyParam.encryptedAuthKey = authKeyBean.encryptedAuthKey;
                    authKeyParam.random = authKeyBean.random;
                    response.onSuccess(authKeyParam);
                }
            }
        });
    }


    /**
     * Side effect of isPaired: a device marked paired but not reachable is reported as config
     * error 209. directly is cleared first so notifyConfigError keeps 209 instead of replacing it
     * with 206.
     */
    private void checkPairStateAndReset() {
        if (bleStatusManager.isPaired() && !isDeviceReachable()) {
            controllerBean.directly = false;
            notifyConfigError(209, GattCode.getCodeMsg(209));
        }
    }

    /**
     * Success path of a pre-connect, reached from preConnect when a reachable connection already
     * exists or from handleConnectRsp for connect type 2. Each callback gets its own new map
     * holding only the zigbeeMac value under ZIGBEE_MAC_KEY.
     */
    private void notifyPreConnectReady() {
        controllerBean.directly = false;
        // Flags are cleared before callbacks run, so a callback that starts a new attempt finds
        // the flags already cleared.
        bleStatusManager.clearFlags();
        List<MapResultCallback> callbacks;
        synchronized (preConnectListeners) {
            callbacks = new ArrayList<>(preConnectListeners);
            for (MapResultCallback preConnectListener : callbacks) {
                Map<String, Object> map = new HashMap<>();
                map.put(ZIGBEE_MAC_KEY, controllerBean.zigbeeMac);
                preConnectListener.onSuccess(map);
            }
            callbacks.clear();
        }
    }

    /**
     * Reports a lost link: a running OTA is aborted first, the activating flag is cleared,
     * activator listeners get onDisconnect with false as the last argument, and every pre-connect
     * callback fails with 205224 and CONNECT_BREAK and no error bean.
     */
    private void notifyDisconnect2() {
        L.d(LOG_TAG, "notifyDisconnect() called size = " + bleActivatorListeners.size());
        logStatus("notifyDisconnect() called size = " + bleActivatorListeners.size());
        // Aborting before listeners are told means no listener sees an upgrade still reported as
        // running after the link is gone.
        if (otaUpgrader != null && otaUpgrader.isUpgrading()) {
            otaUpgrader.abort("BLE_OTA_DISCONNECT");
        }

        bleStatusManager.clearActivating();
        List<BleActivatorListener> listeners;
        synchronized (bleActivatorListeners) {
            listeners = new ArrayList<>(bleActivatorListeners);
            for (BleActivatorListener listener : listeners) {
                listener.onDisconnect(controllerBean.devId, controllerBean.uuid, controllerBean.devName, false);
            }
            listeners.clear();
        }
        synchronized (preConnectListeners) {
            List<MapResultCallback> callbacks = new ArrayList<>(preConnectListeners);
            for (MapResultCallback preConnectListener : callbacks) {
                preConnectListener.onFailure(205224, "CONNECT_BREAK", null);
            }
            callbacks.clear();
        }
    }

    /**
     * Removes the device record only when this attempt activated it in the cloud but pairing did
     * not finish. The result is only logged; a failed removal is not retried.
     */
    private void unbindIfNeeded() {
        if (needUnbind) {
            // Cleared before the asynchronous call so a second error cannot start a second
            // removal.
            needUnbind = false;
            ModuleBusiness.INSTANCE.removeDevice(controllerBean.devId, new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    L.d(LOG_TAG, "unbind onError() called with: code = [" + code + "], error = [" + error + "]");
                }

                @Override
                public void onSuccess() {
                    L.d(LOG_TAG, "unbind onSuccess: ");
                }
            });
        }
    }

    /**
     * Status strings sent here are CONNECTING from each start path, CONNECT_BREAK, or the raw
     * reason from onConnectStatus.
     */
    private void notifyDeviceStatus(String status) {
        synchronized (bleActivatorListeners) {
            Iterator<BleActivatorListener> iterator = new ArrayList<>(bleActivatorListeners).iterator();
            while (iterator.hasNext()) {
                iterator.next().onStatusChanged(controllerBean.devId, status);
            }
        }
    }

    /**
     * Same as onErrorPrint2, with the message text taken from GattCode for the code.
     */
    private void onErrorCode(int code) {
        onErrorPrint2(code, GattCode.getCodeMsg(code));
    }

    /**
     * Common failure path: disconnect, then undo a cloud activation if needUnbind is set, then
     * notify listeners through notifyConfigError.
     */
    private void onErrorPrint2(int code, String msg) {
        L.i(LOG_TAG, "onErrorPrint() called with: code = [" + code + "],msg = [" + msg + "], disconnect address = " + controllerBean.address);
        disconnectInternal();
        unbindIfNeeded();
        notifyConfigError(code, msg);
    }

    @Override
    public void publishSystemTime() {
        // Does nothing while protocolApi has not been created.
        if (protocolApi != null) {
            protocolApi.publishSystemTime();
        }
    }

    @Override
    public void dispatchDevRequest(DevRequest request) {
        // Routes a device-initiated request by dr_code: 0 and 1 to the server-time reply, 3 to
        // handleRawDataRequest, 4 and 5 to handleStringRequest, 9 to the time-zone reply. Any
        // other code is dropped here, and onBusinessResult is not called for it.
        switch (request.getDr_code()) {
            case 0:
            case 1:
                handleTimeRequest(request);
                break;
            case 3:
                handleRawDataRequest(request);
                break;
            case 4:
            case 5:
                handleStringRequest(request);
                break;
            case 9:
                handleTimeZoneRequest(request);
                break;
        }
    }

    /**
     * Replies with the server time scaled by 1000; when the request fails the failure is only
     * logged and onBusinessResult is not called for this request.
     */
    private void handleTimeRequest(DevRequest request) {
        cloudApi.getServerTime(new Business.ResultListener<Long>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Long time, String s) {
                L.e(LOG_TAG, "getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
                logStatus("getTime onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Long time, String s) {
                L.d(LOG_TAG, "onSuccess() called with: businessResponse = [" + businessResponse + "], aLong = [" + time + "], s = [" + s + "]");
                logStatus("update Time = " + time);
                // Example: a server value of 1234567890 is handed back as 1234567890000.
                request.setInput(time * 1000L);
                protocolApi.onBusinessResult(request, null);
            }
        });
    }

    /**
     * Needs String params, sends them as the query to fetchRawData for this devId, and decodes the
     * returned text into bytes for the device. Non-String params, request failure, empty text,
     * null or empty decoded bytes and a decode exception each reply with input 1, so
     * onBusinessResult is called once on each of these branches.
     */
    private void handleStringRequest(DevRequest request) {
        if (request.getRequestParams() != null && request.getRequestParams() instanceof String) {
            cloudApi.fetchRawData(controllerBean.devId,
                    request.getRequestParams().toString(), new Business.ResultListener<String>() {
                        @Override
                        public void onFailure(BusinessResponse businessResponse, String base64, String s) {
                            request.setInput(1);
                            protocolApi.onBusinessResult(request, null);
                        }

                        @Override
                        public void onSuccess(BusinessResponse businessResponse, String base64, String s) {
                            if (!TextUtils.isEmpty(base64)) {
                                try {
                                    // The codec is the only difference between the two codes:
                                    // dr_code 4 decodes with PayloadCodec.MODE_ALT, dr_code 5 with
                                    // the default constructor.
                                    PayloadCodec codec = request.getDr_code() == 4
                                            ? new PayloadCodec(PayloadCodec.MODE_ALT)
                                            : new PayloadCodec();
                                    byte[] bytes = codec.decode(base64);
                                    if (bytes != null && bytes.length != 0) {
                                        request.setInput(bytes);
                                        protocolApi.onBusinessResult(request, null);
                                    } else {
                                        request.setInput(1);
                                        protocolApi.onBusinessResult(request, null);
                                    }
                                } catch (Exception exception) {
                                    // The stack trace is printed only when logging is on; the
                                    // exception then becomes the input 1 reply.
                                    if (L.getLogStatus()) exception.printStackTrace();
                                    request.setInput(1);
                                    protocolApi.onBusinessResult(request, null);
                                }
                            } else {
                                request.setInput(1);
                                protocolApi.onBusinessResult(request, null);
                            }
                        }
                    });
        } else {
            request.setInput(1);
            protocolApi.onBusinessResult(request, null);
        }
    }

    /**
     * Same shape as handleStringRequest, but it calls fetchStringData and always decodes with
     * PayloadCodec.MODE_STD; its failure branches also reply with input 1.
     */
    private void handleRawDataRequest(DevRequest request) {
        if (request.getRequestParams() != null && request.getRequestParams() instanceof String) {
            cloudApi.fetchStringData(controllerBean.devId,
                    request.getRequestParams().toString(), new Business.ResultListener<String>() {
                        @Override
                        public void onFailure(BusinessResponse businessResponse, String base64, String s) {
                            request.setInput(1);
                            protocolApi.onBusinessResult(request, null);
                        }

                        @Override
                        public void onSuccess(BusinessResponse businessResponse, String base64, String s) {
                            if (!TextUtils.isEmpty(base64)) {
                                try {
                                    PayloadCodec codec = new PayloadCodec(PayloadCodec.MODE_STD);
                                    byte[] bytes = codec.decode(base64);
                                    if (bytes != null && bytes.length != 0) {
                                        request.setInput(bytes);
                                        protocolApi.onBusinessResult(request, null);
                                    } else {
                                        request.setInput(1);
                                        protocolApi.onBusinessResult(request, null);
                                    }
                                } catch (Exception exception) {
                                    if (L.getLogStatus()) exception.printStackTrace();
                                    request.setInput(1);
                                    protocolApi.onBusinessResult(request, null);
                                }
                            } else {
                                request.setInput(1);
                                protocolApi.onBusinessResult(request, null);
                            }
                        }
                    });
        } else {
            request.setInput(1);
            protocolApi.onBusinessResult(request, null);
        }
    }

    /**
     * Builds the time-zone and daylight-saving payload for a dr_code 9 request whose params carry
     * an Integer request id. Non-Integer params, a missing plugin, a device not in the cache,
     * request failure and an empty standard zone each reply with setDefaultInput.
     */
    private void handleTimeZoneRequest(DevRequest request) {
        Object param = request.getRequestParams();
        if (param == null || !(request.getRequestParams() instanceof Integer)) {
            setDefaultInput(request);
            protocolApi.onBusinessResult(request, null);
            return;
        }
        int requestId = (Integer) request.getRequestParams();
        // The device is read from the plugin's in-memory device list; a device not yet cached gets
        // the default payload, not a cloud lookup.
        ITuyaDevicePlugin instance = PluginManager.service(ITuyaDevicePlugin.class);
        DeviceBean dev = null;
        if (instance != null) {
            dev = instance.getDevListCacheManager().getDev(controllerBean.devId);
        }
        if (dev == null) {
            setDefaultInput(request);
            protocolApi.onBusinessResult(request, null);
            return;
        }

        // A device with a nodeId is queried through its parent device id with the nodeId
        // alongside; otherwise its own devId is used.
        String nodeId = dev.getNodeId();
        String devId = dev.devId;
        if (!TextUtils.isEmpty(nodeId)) {
            devId = dev.getParentDevId();
        }

        cloudApi.getSummerTime(devId, nodeId, requestId, new Business.ResultListener<SummerTime>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, SummerTime summerTime, String s) {
                setDefaultInput(request);
                protocolApi.onBusinessResult(request, null);
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, SummerTime summerTime, String s) {
                if (summerTime == null || summerTime.getConfig() == null ||
                        summerTime.getConfig().getStdTimeZone().isEmpty()) {
                    setDefaultInput(request);
                    protocolApi.onBusinessResult(request, null);
                    return;
                }
                SummerTime.Config config = summerTime.getConfig();
                String zoneStr = config.getStdTimeZone();
                // Payload order: the timestamp as decimal seconds text, the standard zone, one
                // interval-count byte, then a start and an end seconds text for each interval.
                long timestamp = summerTime.getTime();
                List<byte[]> byteList = new ArrayList<>();
                byteList.add(toSecondsBytes(timestamp));
                // The zone text is read as one sign character, then hours up to the first colon;
                // minutes are not used. Example: "+08:00" gives 800 and "-05:30" gives -500.
                String sign = zoneStr.substring(0, 1);
                String hours = zoneStr.substring(1, zoneStr.indexOf(":"));
                int stdZone;
                if (TextUtils.equals(sign, "-")) {
                    stdZone = Integer.parseInt(hours) * -100;
                } else {
                    stdZone = Integer.parseInt(hours) * 100;
                }
                byteList.add(TimeZoneBytes.toBytes(stdZone));

                List<List<Long>> intervals = config.getDstIntervals();
                // The count is the size of the interval list cast to a byte, taken before the loop
                // below skips entries holding fewer than two values.
                byteList.add(new byte[]{(byte) intervals.size()});
                for (List<Long> interval : intervals) {
                    if (interval != null && interval.size() > 1) {
                        byteList.add(toSecondsBytes(interval.get(0)));
                        byteList.add(toSecondsBytes(interval.get(1)));
                    }
                }
                // Parts are joined in list order, so the order of the add calls above sets the
                // wire layout.
                byte[] bytes = HexUtil2.concatList(byteList);
                request.setInput(bytes);
                protocolApi.onBusinessResult(request, null);
            }
        });
    }

    // Default payload with zeroed fields and no DST intervals
    private void setDefaultInput(DevRequest request) {
        // Ten zero bytes fill the timestamp slot and two the zone slot, followed by an interval
        // count of zero.
        byte[] intervalCount = {0};
        request.setInput(HexUtil2.concat(new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0}, intervalCount}));
    }

    /**
     * Returns the decimal digits of the value as string bytes. A 13-digit value is treated as
     * milliseconds and divided by 1000, so 1234567890123 becomes the ten bytes of "1234567890"; a
     * value of any other length, such as 1234567890, is written unchanged.
     */
    private byte[] toSecondsBytes(long timestamp) {
        String tStr = String.valueOf(timestamp);
        if (String.valueOf(timestamp).length() == 13) {
            tStr = String.valueOf(timestamp / 1000);
        }
        return tStr.getBytes();
    }

    /**
     * Fan-out point for failures: records a failure statistic only while activating, then clears
     * activating. For a direct connect the code sent to listeners becomes 206 while msg keeps the
     * original text. Pre-connect callbacks are told before activator listeners, both receive
     * configError, and configError is cleared afterwards.
     */
    private void notifyConfigError(int code, String msg) {
        L.e(LOG_TAG, "notifyConfigError  code = " + code + ", msg = " + msg + ", listener size = " + bleActivatorListeners.size());
        logStatus("onErrorPrint() called with: code = [" + code + "], disconnect address = " + controllerBean.address);
        if (bleStatusManager.isActivating()) {
            BleConfigStatHelper.INSTANCE.configStatFail(controllerBean.deviceType, controllerBean.uuid, controllerBean.productId, code, msg);
        }
        bleStatusManager.clearActivating();
        // directly is consumed here, so only the first error of a direct attempt is turned into
        // 206.
        if (controllerBean.directly) {
            controllerBean.directly = false;
            code = 206;
            logStatus("onErrorPrint() CONNECT_DIRECTLY_ERROR  raw msg = [" + msg + "], disconnect address = " + controllerBean.address);
        }
        List<MapResultCallback> callbacks;
        synchronized (preConnectListeners) {
            callbacks = new ArrayList<>(preConnectListeners);
            for (MapResultCallback preConnectListener : callbacks) {
                preConnectListener.onFailure(code, msg, configError);
            }
            callbacks.clear();
        }
        List<BleActivatorListener> listeners;
        synchronized (bleActivatorListeners) {
            listeners = new ArrayList<>(bleActivatorListeners);
            for (BleActivatorListener listener : listeners) {
                listener.onConfigError(controllerBean.devId, controllerBean.uuid, controllerBean.devName, controllerBean.isForce, code, msg, configError);
            }
            listeners.clear();
        }
        configError = null;
    }

    /**
     * Runs after a paired success for connect types 0 and 1. Activation records a config statistic
     * and marks success in the cloud; a reconnect records a connect statistic and marks the device
     * online when its capability passes parseBleDeviceCapability with 2. Status is reset before
     * listeners are told, and listeners hear nothing when the device is not in the ModuleBusiness
     * cache.
     */
    private void notifyConfigSuccess() {
        DeviceBean devBean = ModuleBusiness.INSTANCE.getDeviceBean(controllerBean.devId);
        logStatus("notifyConfigSuccess , listener size = " + bleActivatorListeners.size());
        // configSuccessTime is the inherited field recording when this success happened.
        this.configSuccessTime = System.currentTimeMillis();
        controllerBean.directly = false;
        BleDpsReporter.reportDevice(controllerBean.address, controllerBean.devId);
        // The success time is saved in DataKV under the key uuid + "_time".
        String timeKey = controllerBean.uuid + "_time";
        DataKV.INSTANCE.saveUpdateTime(timeKey, System.currentTimeMillis());
        // The activating flag still tells activation from reconnect here, so resetStatus can only
        // run after this branch.
        if (bleStatusManager.isActivating()) {
            BleConfigStatHelper.INSTANCE.configStatSuccess(controllerBean.deviceType, controllerBean.uuid, controllerBean.productId);
            cloudApi.markConfigSuccess(controllerBean.devId);
        } else {
            BleConnectStatHelper.INSTANCE.connectStatSuccess(controllerBean.uuid, controllerBean.productId);
            if (!(devBean == null)) {
                String bleConfig = devBean.getDeviceBizPropBean() == null ? null : devBean.getDeviceBizPropBean().getBluetoothCapability();
                boolean beaconCapable = TuyaBleUtil.parseBleDeviceCapability(bleConfig, 2);
                if (beaconCapable) {
                    DeviceOnlineManager.getInstance().updateDeviceOnlineStatus(devBean.getDevId(), true, false);
                }
            }
        }
        bleStatusManager.resetStatus();
        bleStatusManager.clearFlags();
        // The cache check comes after the reset, so a missing device bean still leaves the
        // controller idle, just without a success callback.
        if (devBean == null) return;
        List<BleActivatorListener> listeners;
        synchronized (bleActivatorListeners) {
            listeners = new ArrayList<>(bleActivatorListeners);
            for (BleActivatorListener listener : listeners) {
                listener.onConfigSuccess(controllerBean.uuid, devBean);
            }
            listeners.clear();
        }
    }

    @Override
    public void notifyActivatorStatus(DeviceActivatorStatus status) {
        List<OnMultiModeDevStatusListener> listeners;
        synchronized (multiModeDevStatusListeners) {
            listeners = new ArrayList<>(multiModeDevStatusListeners);
            for (OnMultiModeDevStatusListener listener : listeners) {
                listener.onActivatorStatusChanged(status);
            }
            listeners.clear();
        }
    }

    @Override
    public void handleConnectRsp(ConnectRsp rsp) {
        if (rsp.pairedSuccess) {
            L.d(LOG_TAG, "pairDevice bind success");
            if (rsp.connectType == 2) {
                notifyPreConnectReady();
            } else {
                // Cleared before notifyConfigSuccess so no later error path can remove a device
                // that has paired.
                needUnbind = false;
                notifyConfigSuccess();
                if (isLowPowerDeviceType()) {
                    updateFirmwareAllInfo();
                }
                uploadBluetoothCapability();
                finishConfig();
            }
        } else {
            L.e(LOG_TAG, "pairDevice bind fail");
            onErrorCode(107);
        }
    }

    @Override
    public void handleConnectFail(int code, int errorCode, String msg) {
        if (205205 == errorCode) {
            DataKV.INSTANCE.saveV(controllerBean.uuid, "");
        }
        if (code == 0) {
            BleConnectStatHelper.INSTANCE.connectStatFail(controllerBean.uuid, controllerBean.productId, errorCode, msg);
        }
        onErrorPrint2(errorCode, msg);
    }

    @Override
    public void onConnectStatus(String status, String reason) {
        // Both DISCONNECT and CONNECT_BREAK run the full disconnect handling and are sent to
        // activator listeners as CONNECT_BREAK; any other reason is passed on as the status text.
        if ("DISCONNECT".equals(reason) || "CONNECT_BREAK".equals(reason)) {
            notifyDisconnect2();
            notifyDeviceStatus("CONNECT_BREAK");
        } else {
            notifyDeviceStatus(reason);
        }
    }

    @Override
    public void onBleDps(BleDps bleDps) {
        // Device-pushed data points go straight to BleDpsReporter through reportBleDps.
        reportBleDps(bleDps);
    }

    /**
     * The last argument is true for every device type not in isLowPowerDeviceType.
     */
    private void reportBleDps(BleDps bleDps) {
        BleDpsReporter.reportDps(bleDps.getType(), bleDps.getFlag(),
                bleDps.getTime(), bleDps.getDpResponseBean(), !isLowPowerDeviceType());
    }

    /**
     * True only for deviceType 100, 102, 200, 300 and 400; it decides the firmware refresh after
     * pairing and the last flag of reportBleDps.
     */
    private boolean isLowPowerDeviceType() {
        int deviceType = controllerBean.deviceType;
        return deviceType == 100 || deviceType == 102
                || deviceType == 200 || deviceType == 300 || deviceType == 400;
    }

    private boolean isWifiDeviceType() {
        int deviceType = controllerBean.deviceType;
        return 302 == deviceType
                || 304 == deviceType
                || 402 == deviceType
                || 404 == deviceType
                || 403 == deviceType
                || 401 == deviceType
                || 301 == deviceType
                || 101 == deviceType;
    }

    /**
     * Sends the OTA channel list and pv for this device after pairing; skipped when devId is null,
     * and the result is only logged.
     */
    private void updateFirmwareAllInfo() {
        String devId = controllerBean.devId;
        if (devId == null) {
            return;
        }
        cloudApi.updateAllFirmwareInfo(devId, controllerBean.otaChannelList, controllerBean.pv, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                L.e(LOG_TAG, "updateDeviceAllFirmwareInfo onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                L.d(LOG_TAG, "updateDeviceAllFirmwareInfo isSuccess  = " + aBoolean);
            }
        });
    }

    /**
     * Reports one firmware type and version after an OTA success, with the type taken from
     * mapActivatorStep; skipped when devId is null.
     */
    private void updateFirmwareInfo(int type, String version) {
        String devId = controllerBean.devId;
        if (devId == null) {
            return;
        }
        cloudApi.updateFirmwareUpgradeInfo(devId, type, version, new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                L.e(LOG_TAG, "firmwareUpgradeInfoUpdate onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                L.d(LOG_TAG, "firmwareUpgradeInfoUpdate isSuccess  = " + aBoolean);
            }
        });
    }

    /**
     * Uploads controllerBean.deviceCapability as metadata only when it is non-empty, the device
     * response is cached and the value differs from the cached bluetoothCapability, so an
     * unchanged value costs no request. Failures are only logged.
     */
    private void uploadBluetoothCapability() {
        DeviceRespBean respBean = ModuleBusiness.INSTANCE.getDeviceRespBean(controllerBean.devId);
        if (TextUtils.isEmpty(controllerBean.deviceCapability) || respBean == null) return;

        DeviceBizPropBean old = respBean.getDeviceBizPropBean();
        String oldCapability = old == null ? null : old.getBluetoothCapability();
        if (TextUtils.equals(controllerBean.deviceCapability, oldCapability)) return;

        old = respBean.getDeviceBizPropBean();
        if (old == null) old = new DeviceBizPropBean();
        old.setBluetoothCapability(controllerBean.deviceCapability);
        Map<String, Object> metaData = new HashMap<>();
        metaData.put("bluetoothCapability", controllerBean.deviceCapability);
        // beaconEnable is added only when parseBleDeviceCapability reports capability 2 for the
        // string; otherwise the key is left out rather than set to false.
        if (TuyaBleUtil.parseBleDeviceCapability(controllerBean.deviceCapability, 2)) {
            metaData.put("beaconEnable", true);
        }
        JSONObject json = new JSONObject(metaData);
        L.d(LOG_TAG, "backup: uploadDeviceMetaData,  metaData:" + json.toJSONString());
        cloudApi.uploadMetaData(controllerBean.devId, json.toJSONString(), new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                L.d(LOG_TAG, "uploadDeviceMetaData onFailure code = " + businessResponse.getErrorCode() + ", msg = " + businessResponse.getErrorMsg());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                L.d(LOG_TAG, "uploadDeviceMetaData isSuccess  = " + aBoolean);
            }
        });
    }

    @Override
    public void activator() {
        L.i(LOG_TAG, "activator() called address = " + controllerBean.address + ",isDirectly = " + controllerBean.directly + ",status = " + bleStatusManager.getStatus() + ",activator = " + bleStatusManager.getActivatorType());
        logStatus("activator() called  address = " + controllerBean.address + ",isDirectly = " + controllerBean.directly);
        if (!checkConnectStatus()) return;
        BleConfigStatHelper.INSTANCE.configStatStart(controllerBean.uuid, controllerBean.deviceType);
        bleStatusManager.setActivating();
        startProtocol4Connect();
    }

    @Override
    public void connect() {
        L.i(LOG_TAG, "connect() called address = " + controllerBean.address + ",isDirectly = " + controllerBean.directly + ""
                + ",autoConnect = " + controllerBean.autoConnect + ",status = " + bleStatusManager.getStatus() + ",activator = " + bleStatusManager.getActivatorType());
        logStatus("connect() called  address = " + controllerBean.address + ",isDirectly = " + controllerBean.directly);
        if (!checkConnectStatus()) return;
        BleConnectStatHelper.INSTANCE.connectStatStart(controllerBean.uuid, controllerBean.deviceType != 100, controllerBean.directly);
        bleStatusManager.setConnecting();
        startBleConnect();
    }

    /**
     * Returns null before a controllerBean has been set.
     */
    public String getAddress() {
        if (controllerBean != null) {
            return controllerBean.address;
        }
        return null;
    }

    @Override
    public void preConnect() {
        L.i(LOG_TAG, "[preConnect] called address:" + controllerBean.address + ",status = " + bleStatusManager.getStatus() + ",activator = " + bleStatusManager.getActivatorType());
        logStatus("[preConnect] called address:" + controllerBean.address);
        if (TextUtils.isEmpty(controllerBean.address)) {
            L.e(LOG_TAG, "[checkConnectStatus] address is empty.");
            notifyConfigError(205202, "PARAM_ERROR");
            return;
        }
        if (bleStatusManager.isActivating()) {
            L.i(LOG_TAG, "[checkConnectStatus] already for STATUS_ACTIVATOR_ING");
            notifyConfigError(205216, "DEVICE_ACTIVATING");
            return;
        }
        if (bleStatusManager.isConnecting()) {
            L.i(LOG_TAG, "[checkConnectStatus] already for STATUS_CONNECT_ING");
            notifyConfigError(205217, "DEVICE_CONNECTING");
            return;
        }
        if (bleStatusManager.isConnected() && isDeviceReachable()) {
            L.i(LOG_TAG, "[preConnect] STATUS_CONNECTED");
            notifyPreConnectReady();
        } else {
            // Both flags are set so a concurrent activator or connect call is refused while the
            // pre-connect runs.
            bleStatusManager.setConnecting();
            bleStatusManager.setActivating();
            startActivatorConnect();
        }
    }

    /**
     * Pre-connect path, connect type 2: its delegate serves device info, the auth key and
     * connectParam, while its activatorToCloud does not call the cloud. handleConnectRsp treats a
     * paired type 2 response as pre-connect ready.
     */
    private void startActivatorConnect() {
        notifyDeviceStatus("CONNECTING");
        needUnbind = false;
        Long timeoutMs = getConnectTimeout();
        if (timeoutMs == null) timeoutMs = DEFAULT_TIMEOUT_MS;
        connectOpt = new ConnectOpt.Builder()
                .setAddress(controllerBean.address)
                .setAutoConnect(false)
                .setConnectType(2)
                .setPhyConnectTimeout(Math.min(timeoutMs, 40_000L))
                .setTimeout(timeoutMs)
                .setRequestDelegate(new ProtocolActivatorDelegate() {
                    @Override
                    public void onFetchDeviceInfo(DeviceInfoRsp bean) {
                        saveDeviceInfo(bean);
                    }

                    @Override
                    public void requestAuthKey(ActionResponse<AuthKeyParam> response) {
                        requestAuthKeyByCloud(response);

                    }

                    @Override
                    public ConnectParam getConnectParam() {
                        L.i(LOG_TAG, "getConnectParam: ");
                        return connectParam;
                    }

                    @Override
                    public void activatorToCloud(DeviceInfoRsp rsp, ActionResponse<ActivatorResultParam> response) {
                    }
                })
                .build();
        connectWithOpt(connectOpt);
    }

    @Override
    public void sendDps(String devId, String dps, IResultCallback iResultCallback) {
        L.i(LOG_TAG, "sendDps() called with: dps = [" + dps + "], iControlCallback = [" + iResultCallback + "]");
        logStatus("[publish] dps = " + dps);
        if (otaUpgrader != null && otaUpgrader.isUpgrading()) {
            iResultCallback.onError("error", "now is upgrade ota");
            L.e(LOG_TAG, "now is upgrade ota");
            logStatus("[send][error]now is upgrade ota");
            return;
        }

        sendDpsRaw(devId, dps, new ActionResponse<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                L.d(LOG_TAG, "publishDps onSuccess() called");
                logStatus("[publish] onSuccess ");
                iResultCallback.onSuccess();
            }

            @Override
            public void onError(int code, String message) {
                L.e(LOG_TAG, "publishDps onError code:" + code + ", msg:" + message);
                logStatus("[publish] error " + message);
                iResultCallback.onError("error", message);
            }
        });
    }

    @Override
    public void queryDps(List<String> listPoint, final IResultCallback iResultCallback) {
        queryDpsRaw(listPoint, new ActionResponse<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                if (iResultCallback != null) {
                    iResultCallback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String message) {
                if (iResultCallback != null) {
                    iResultCallback.onError(String.valueOf(code), message);
                }
            }
        });
    }

    @Override
    public void deviceFirmwareUpgrade(String url, int upgradeType, String version, OnBleUpgradeListener listener) {
        otaUpgrader = new OtaUpgradeHelper.Builder()
                .setDevId(controllerBean.devId)
                .setHandler(handler)
                .setCloudApi(cloudApi)
                .setProtocolApi(protocolApi)
                .setProductId(controllerBean.productId)
                .setUpgradeType(upgradeType)
                .setVersion(version)
                .setUrl(url)
                .setListener(listener)
                .setCallback(new OtaUpgradeHelper.OtaCallback() {
                    @Override
                    public void onProgressStep(int step) {
                        OtaStatReporter.getInstance().reportStep(controllerBean.devId, controllerBean.deviceType, upgradeType, step);
                    }

                    // A failed upgrade drops the link and tells listeners before the failure
                    // statistic is reported.
                    @Override
                    public void onFailure(String error, long size, String version) {
                        L.e(LOG_TAG, "otaHelper onFailure errorMsg:" + error + ", size:" + size + ", version:" + version);
                        BleOtaLogger.INSTANCE.log(controllerBean.address, "upgradeFail()  errorMsg:" + error + ", size:" + size + ", version:" + version);
                        disconnectInternal();
                        notifyDisconnect2();
                        OtaStatReporter.getInstance().reportFail(controllerBean.devId, controllerBean.productId, error, size, version);
                        otaUpgrader = null;
                    }

                    @Override
                    public void onSuccess(long size, String version) {
                        L.d(LOG_TAG, "otaHelper onSuccess size:" + size + ", version:" + version);
                        BleOtaLogger.INSTANCE.log(controllerBean.address, "upgradeSuccess");
                        // Type 0 stores the new version in dv and ends the connection; type 1
                        // stores it in mv and keeps the link. The cloud is then told with
                        // mapActivatorStep, so type 1 is sent as 9.
                        if (upgradeType == 0) {
                            controllerBean.dv = version;
                            notifyDisconnect2();
                            disconnectInternal();
                        } else if (upgradeType == 1) {
                            controllerBean.mv = version;
                        }
                        updateFirmwareInfo(mapActivatorStep(upgradeType), version);
                        OtaStatReporter.getInstance().reportSuccess(controllerBean.devId, controllerBean.productId, size, version);
                        otaUpgrader = null;

                    }
                }).build();
        otaUpgrader.start();
    }

    @Override
    public boolean handleMessage(Message message) {
        L.i(LOG_TAG, "handleMessage: msg.what = " + message.what + ", codeMsg = " + GattCode.getCodeMsg(message.what));
        logStatus("handleMessage: msg.what = " + message.what + ", codeMsg = " + GattCode.getCodeMsg(message.what));
        switch (message.what) {
            case 300:
                Result deviceResp = (Result) message.obj;
                if (deviceResp.getObj() instanceof DpsInfoBean) {
                    DpsInfoBean dpsInfo = (DpsInfoBean) deviceResp.getObj();
                    reportDevDataWithMap(dpsInfo.getDps(), dpsInfo.getDpsTime());
                }
                break;
            case 302:
            case 303:
                if (otaUpgrader != null) otaUpgrader.onMessage(message.what);
                break;
        }
        return false;
    }

    @Override
    public boolean isInConfig() {
        return bleStatusManager.isActivating() || bleStatusManager.isConnecting();
    }

    @Override
    public boolean isPaired() {
        checkPairStateAndReset();
        return bleStatusManager.isPaired();
    }

    @Override
    public void stopActivator() {
        if (isPaired()) return;
        onErrorCode(113);
    }

    @Override
    public void unbindDevice(IResultCallback callBack) {
        sendUnbindRequest(createActionCallback("unbindDevice", callBack));
    }

    @Override
    public void resetFactory(IResultCallback callBack) {
        sendResetRequest(createActionCallback("resetDevice", callBack));
    }

    /**
     * On success the caller is told, then the controller is reset 2000 ms later through the
     * handler; on error the reset runs at once. action only labels log lines, and both paths
     * record the outcome with BleActivationTracker.
     */
    private ActionResponse<Boolean> createActionCallback(String action, IResultCallback callBack) {
        return new ActionResponse<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                L.i(LOG_TAG, action + " onSuccess");
                callBack.onSuccess();
                BleActivationTracker.trackResult(controllerBean.devId, true, "");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clearTimeoutAndReset();
                    }
                }, 2000);
            }

            @Override
            public void onError(int code, String error) {
                L.e(LOG_TAG, action + " onError code:" + code + ", msg:" + error);
                callBack.onError(String.valueOf(code), error);
                BleActivationTracker.trackResult(controllerBean.devId, false, error);
                clearTimeoutAndReset();
            }
        };
    }

    /**
     * Removes every pending callback and message on the shared handler, not only the delayed
     * reset, then takes the failure path with code 1, which disconnects and notifies listeners.
     */
    private void clearTimeoutAndReset() {
        handler.removeCallbacksAndMessages(null);
        onErrorCode(1);
    }

    @Override
    public void disconnectDevice() {
        if (!bleStatusManager.isIdle()) {
            controllerBean.directly = false;
            onErrorCode(207);
        }
    }

    @Override
    public void unregisterOnPreConnectListener(MapResultCallback preConnectListener) {
        if (preConnectListener != null && preConnectListeners.contains(preConnectListener)) {
            preConnectListeners.remove(preConnectListener);
        }
    }

    @Override
    public synchronized void registerOnPreConnectListener(MapResultCallback preConnectListener) {
        // The contains check keeps a callback from being registered twice, which would make it
        // hear each result twice.
        if (preConnectListener != null && !preConnectListeners.contains(preConnectListener)) {
            preConnectListeners.add(preConnectListener);
        }
    }

    @Override
    public void sendChannel(int type, Map<String, Object> map, ChannelCallback callback) {
        switch (type) {
            case CHANNEL_CODE_1001:
                sendChannelMapBle(map, callback);
                break;
            case CHANNEL_CODE_1002:
                sendChannelMap(map, callback);
                break;
            case CHANNEL_CODE_1003:
                sendDpsWithCallback(map, callback);
                break;
            case CHANNEL_CODE_1004:
                sendChannelMapAlt(map, callback);
                break;
            case CHANNEL_CODE_1005:
                queryChannelResult(callback);
                break;
        }
    }

    /**
     * A false result from the device counts as failure 205222 DEVICE_RECEIVE_ERROR, the same
     * mapping used by the other channel senders; a null callback is allowed.
     */
    private void sendChannelMapBle(Map<String, Object> map, ChannelCallback callback) {
        sendBleMap(map, new ActionResponse<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                if (callback != null) {
                    if (aBoolean) {
                        callback.onSuccess();
                    } else {
                        callback.onError(205222, "DEVICE_RECEIVE_ERROR");
                    }
                }
            }

            @Override
            public void onError(int i, String s) {
                if (callback != null) {
                    callback.onError(i, s);
                }
            }
        });
    }

    /**
     * Sends a query with no payload and reports the device's yes or no the same way as the channel
     * senders.
     */
    private void queryChannelResult(ChannelCallback callback) {
        sendQueryRequest(new ActionResponse<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                if (callback != null) {
                    if (aBoolean) {
                        callback.onSuccess();
                    } else {
                        callback.onError(205222, "DEVICE_RECEIVE_ERROR");
                    }
                }
            }

            @Override
            public void onError(int i, String s) {
                if (callback != null) {
                    callback.onError(i, s);
                }
            }
        });
    }

    /**
     * Converts the device's Wi-Fi info and adds the auth key in the form the caller expects. With
     * newAuthKey the key is cut to its first 32 characters, so a 40-character key yields 32 and a
     * 20-character key is kept whole; otherwise md5AsBase64For16 is applied to it.
     */
    private void queryWiFiDevInfo(WiFiInfoCallback callback) {
        sendWiFiInfoRequest(new ActionResponse<WiFiDevInfo>() {
            @Override
            public void onSuccess(WiFiDevInfo wiFiDevInfo) {
                if (callback != null) {
                    BleWiFiDeviceBean bleWiFiDeviceBean = new BleWiFiDeviceBean();
                    WifiDevInfoConverter.convert(wiFiDevInfo, bleWiFiDeviceBean);
                    if (controllerBean.newAuthKey) {
                        bleWiFiDeviceBean.encryptedAuthKey = controllerBean.authKey.length() > 32 ? controllerBean.authKey.substring(0, 32) : controllerBean.authKey;
                    } else {
                        bleWiFiDeviceBean.encryptedAuthKey = MD5Util.md5AsBase64For16(controllerBean.authKey);
                    }
                    // needBeaconKey is copied from controllerBean, where the activation flow
                    // stored it.
                    bleWiFiDeviceBean.needBeaconKey = controllerBean.needBeaconKey;
                    callback.onSuccess(bleWiFiDeviceBean);
                }
            }

            @Override
            public void onError(int i, String s) {
                if (callback != null) {
                    callback.onError(i, s);
                }
            }
        });
    }

    private void sendChannelMap(Map<String, Object> map, ChannelCallback callback) {
        sendMap(map, new ActionResponse<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                if (callback != null) {
                    if (aBoolean) {
                        callback.onSuccess();
                    } else {
                        callback.onError(205222, "DEVICE_RECEIVE_ERROR");
                    }
                }
            }

            @Override
            public void onError(int i, String s) {
                if (callback != null) {
                    callback.onError(i, s);
                }
            }
        });
    }

    /**
     * A second call while one is in flight fails at once with 205225 SENDING_DEV_ACTIVATE_INFO and
     * nothing is sent to the device.
     */
    private void sendDpsWithCallback(Map<String, Object> map, ChannelCallback callback) {
        if (!sendingActivateInfo.compareAndSet(false, true)) {
            callback.onError(205225, "SENDING_DEV_ACTIVATE_INFO");
            return;
        }
        sendDpsMap(map, new ActionResponse<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                // Reset before the callback runs, so a callback that sends again is not refused.
                sendingActivateInfo.set(false);
                if (callback != null) {
                    if (aBoolean) {
                        callback.onSuccess();
                    } else {
                        callback.onError(205222, "DEVICE_RECEIVE_ERROR");
                    }
                }
            }

            @Override
            public void onError(int i, String s) {
                sendingActivateInfo.set(false);
                if (callback != null) {
                    callback.onError(i, s);
                }
            }
        });
    }

    /**
     * Same result mapping as sendChannelMap, sending through sendAltMap.
     */
    private void sendChannelMapAlt(Map<String, Object> map, ChannelCallback callback) {
        sendAltMap(map, new ActionResponse<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                if (callback != null) {
                    if (aBoolean) {
                        callback.onSuccess();
                    } else {
                        callback.onError(205222, "DEVICE_RECEIVE_ERROR");
                    }
                }
            }

            @Override
            public void onError(int i, String s) {
                if (callback != null) {
                    callback.onError(i, s);
                }
            }
        });
    }


    @Override
    public void revChannel(int type, Map<String, Object> map, WiFiInfoCallback callback) {
        if (type == REV_CHANNEL_CODE) {
            queryWiFiDevInfo(callback);
        }
    }

    @Override
    public void registerBleActivatorListener(BleActivatorListener listener) {
        if (listener != null && !bleActivatorListeners.contains(listener)) {
            bleActivatorListeners.add(listener);
        }
    }

    @Override
    public synchronized void registerOnMultiModeDevStatusListener(OnMultiModeDevStatusListener listener) {
        if (listener != null && !multiModeDevStatusListeners.contains(listener)) {
            multiModeDevStatusListeners.add(listener);
        }
    }

    @Override
    public void unregisterOnMultiModeDevStatusListener(OnMultiModeDevStatusListener listener) {
        if (listener != null && multiModeDevStatusListeners.contains(listener)) {
            multiModeDevStatusListeners.remove(listener);
        }
    }

    @Override
    public void updateControllerBean(ControllerBean bean) {
        super.updateControllerBean(bean);
        // Sync loginKey into the connect param
        connectParam.loginKey = controllerBean.loginKey;
        BleDpsReporter.reportDevice(controllerBean.address, controllerBean.devId);
        bleStatusManager.resetStatus();
        bleStatusManager.clearFlags();
        BleUuidCache.getInstance().clear(bean.uuid);
        uploadBluetoothCapability();
    }

    @Override
    public int getDeviceNetStatus() {
        return deviceNetStatus;
    }

    /**
     * Skips empty data and the literal "{}", so an empty data-point set triggers no report.
     */
    private void reportDevDataWithMap(String devData, Map<String, Long> dps) {
        if (TextUtils.isEmpty(devData) || TextUtils.equals(devData, "{}")) return;
        DpReporter.report(controllerBean.devId, devData, dps);
    }

    private void reportDpsJson(String json) {
        if (!TextUtils.isEmpty(json) && !TextUtils.equals(json, "{}")) {
            DpReporter.report(controllerBean.devId, json);
        }
    }

    /**
     * Activation step: uploads the capability and beaconEnable, then goes on to
     * queryDeviceAndFinish whether the upload succeeds or fails, so a metadata failure never fails
     * activation.
     */
    public void uploadDeviceMetaData(String devId, String capability, ActivatorResultParam param, ActionResponse<ActivatorResultParam> response) {
        Map<String, Object> metaData = new HashMap<>();
        metaData.put("bluetoothCapability", capability);
        if (TuyaBleUtil.parseBleDeviceCapability(capability, 2)) {
            metaData.put("beaconEnable", true);
        }
        JSONObject json = new JSONObject(metaData);
        L.d(LOG_TAG, "uploadDeviceMetaData,  metaData:" + json.toJSONString());
        cloudApi.uploadMetaData(devId, json.toJSONString(), new Business.ResultListener<Boolean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                queryDeviceAndFinish(param, response);
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, Boolean aBoolean, String s) {
                queryDeviceAndFinish(param, response);
            }
        });
    }

    /**
     * Chooses how the device gets its cloud id before activation: a stored oldDevId is reused; a
     * shared device that reports itself bound is activated with its current devId and isBind true;
     * otherwise the cloud registers a new id. A registration failure answers 103 with the cloud
     * error code as message.
     */
    private void registerDevice(boolean isBind, boolean needBeaconKey, ActionResponse<ActivatorResultParam> response) {
        if (!TextUtils.isEmpty(controllerBean.oldDevId)) {
            controllerBean.devId = controllerBean.oldDevId;
            // devId goes into both controllerBean and connectParam so the protocol layer uses the
            // same id.
            connectParam.devId = controllerBean.devId;
            activateDevice(isBind, needBeaconKey, response);
            return;
        }
        if (controllerBean.isShare && isBind) {
            activateDevice(true, needBeaconKey, response);
            return;
        }
        cloudApi.registerBleDevice(controllerBean.newAuthKey, controllerBean.uuid, controllerBean.authKey, controllerBean.productId, controllerBean.address, new Business.ResultListener<BLERegisterBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, BLERegisterBean registerBean, String s) {
                L.e(LOG_TAG, "error msg " + businessResponse.getErrorMsg());
                logStatus("[register]error msg " + businessResponse.getErrorMsg());
                response.onError(103, businessResponse.getErrorCode());
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, BLERegisterBean registerBean, String s) {
                L.i(LOG_TAG, "onSuccess: mVirtualDevId = " + registerBean.getDevId());
                logStatus("[register]onSuccess devId =  " + registerBean.getDevId());
                controllerBean.devId = registerBean.getDevId();
                connectParam.devId = registerBean.getDevId();
                activateDevice(isBind, needBeaconKey, response);
            }
        });
    }

    /**
     * Clears any earlier configError, then activates with the auth key, the pv, dv and mv
     * versions, the share flag and the beacon-key request.
     */
    private void activateDevice(boolean isBind, boolean needBeaconKey, ActionResponse<ActivatorResultParam> response) {
        L.i(LOG_TAG, "active() called mVirtualDevId = " + controllerBean.devId + ",productId = " + controllerBean.productId);
        configError = null;
        cloudApi.activateBleDevice(controllerBean.newAuthKey, controllerBean.devId, controllerBean.authKey, controllerBean.productId, controllerBean.pv, controllerBean.dv, controllerBean.mv, controllerBean.isShare, needBeaconKey, new Business.ResultListener<BLEActiveBean>() {
            @Override
            public void onFailure(BusinessResponse businessResponse, BLEActiveBean bleActiveBean, String s) {
                L.e(LOG_TAG, "error code = " + businessResponse.getErrorCode() + "msg = " + businessResponse.getErrorMsg());
                logStatus("[active]error msg " + businessResponse.getErrorMsg());
                // For NOT_EXISTS or DEVICE_HAS_RESET_FACTORY while an old id was in use, the old
                // id is cleared and registration starts over with a new id; with oldDevId now
                // empty a second such failure ends with 105. Any other failure also ends with 105.
                if ((TextUtils.equals(businessResponse.getErrorCode(), "NOT_EXISTS") || TextUtils.equals(businessResponse.getErrorCode(), "DEVICE_HAS_RESET_FACTORY"))) {
                    if (!TextUtils.isEmpty(controllerBean.oldDevId)) {
                        controllerBean.oldDevId = "";
                        registerDevice(isBind, needBeaconKey, response);
                    } else {
                        response.onError(105, businessResponse.getErrorCode());
                    }
                } else {
                    response.onError(105, businessResponse.getErrorCode());
                }
            }

            @Override
            public void onSuccess(BusinessResponse businessResponse, BLEActiveBean bleActiveBean, String s) {
                L.d(LOG_TAG, "activateDevice onSuccess bleActiveBean:" + JSONObject.toJSONString(bleActiveBean));
                // As in requestAuthKeyByCloud, a reply that counts as a success can still carry an
                // errorCode, giving 124 or 114 and a filled configError.
                if (!TextUtils.isEmpty(bleActiveBean.getErrorCode())) {
                    configError = new ConfigErrorBean();
                    configError.devId = TextUtils.isEmpty(bleActiveBean.getDevId()) ? controllerBean.uuid : bleActiveBean.getDevId();
                    configError.errorCode = bleActiveBean.getErrorCode();
                    configError.errorMsg = bleActiveBean.getErrorMsg();
                    configError.iconUrl = bleActiveBean.getIconUrl();
                    configError.name = bleActiveBean.getName();
                    if (TextUtils.equals("GUEST_NOT_SUPPORT_STRONG_BIND", bleActiveBean.getErrorCode())) {
                        response.onError(124, GattCode.getCodeMsg(124));
                    } else {
                        response.onError(114, GattCode.getCodeMsg(114));
                    }
                } else {
                    // loginKey is the first six characters of the local key, stored in both
                    // controllerBean and connectParam for the protocol layer.
                    String loginKey = bleActiveBean.getLocalKey().substring(0, 6);
                    logStatus("[active] active mLoginKey " + loginKey);
                    controllerBean.loginKey = loginKey;
                    connectParam.loginKey = loginKey;
                    ActivatorResultParam retParam = new ActivatorResultParam();
                    retParam.needBeaconKey = needBeaconKey;
                    retParam.beaconKey = bleActiveBean.getBeaconKey();
                    // From here a failure through onErrorPrint2 removes this cloud record, until
                    // handleConnectRsp clears the flag after pairing.
                    needUnbind = true;
                    BleActivationTracker.trackActivated(controllerBean.devId);
                    // With no capability string the metadata upload is skipped and the flow goes
                    // straight to the device query.
                    if (TextUtils.isEmpty(controllerBean.deviceCapability)) {
                        queryDeviceAndFinish(retParam, response);
                    } else {
                        String deviceCapability = controllerBean.deviceCapability;
                        String devId = controllerBean.devId;
                        uploadDeviceMetaData(devId, deviceCapability, retParam, response);
                    }
                }
            }
        });
    }


    /**
     * Final activation step: refreshes devName and productId from the queried device when one is
     * returned, syncs it into the current home, then gives the beacon-key result to the protocol
     * layer. A query error answers 116 without the home sync.
     */
    private void queryDeviceAndFinish(ActivatorResultParam param, ActionResponse<ActivatorResultParam> response) {
        ModuleBusiness.INSTANCE.queryDev(controllerBean.devId, new ITuyaDataCallback<DeviceBean>() {
            @Override
            public void onSuccess(DeviceBean result) {
                if (result != null) {
                    controllerBean.devName = result.name;
                    controllerBean.productId = result.productId;
                }
                // Sync new device to current home, then notify activation completion
                long homeId = TuyaBleManager.INSTANCE.getHomeId();
                HomeDeviceSync.sync(homeId, controllerBean.devId);
                response.onSuccess(param);
            }

            @Override
            public void onError(String code, String error) {
                response.onError(116, GattCode.getCodeMsg(116));
            }
        });
    }

    @Override
    public void leAudioStartSpeech(final TuyaLEAudioStartArgs audioStartArgs) {
        L.i(LOG_TAG, "leAudioStartSpeech, format = " + audioStartArgs);
        synchronized (leAudioListeners) {
            List<OnLEAudioStatusListener> onLEAudioStatusListeners = new ArrayList<OnLEAudioStatusListener>(leAudioListeners);
            for (OnLEAudioStatusListener listener : onLEAudioStatusListeners) {
                listener.onLEAudioStartSpeech(controllerBean.devId, audioStartArgs);
            }
        }
    }

    @Override
    public void leAudioProvideSpeech(final TuyaLEAudioProvideArgs audioProvideArgs) {
        L.i(LOG_TAG, "leAudioProvideSpeech, args = " + audioProvideArgs);
        synchronized (leAudioListeners) {
            List<OnLEAudioStatusListener> onLEAudioStatusListeners = new ArrayList<OnLEAudioStatusListener>(leAudioListeners);
            for (OnLEAudioStatusListener listener : onLEAudioStatusListeners) {
                listener.onLEAudioProvideSpeech(controllerBean.devId, audioProvideArgs);
            }
        }
    }

    @Override
    public void leAudioEndpointSpeech(final String dialogId) {
        L.i(LOG_TAG, "leAudioEndointSpeech, dialogId = " + dialogId);
        synchronized (leAudioListeners) {
            List<OnLEAudioStatusListener> onLEAudioStatusListeners = new ArrayList<OnLEAudioStatusListener>(leAudioListeners);
            for (OnLEAudioStatusListener listener : onLEAudioStatusListeners) {
                listener.onLEAudioEndpointSpeech(controllerBean.devId, dialogId);
            }
        }
    }

    @Override
    public void leAudioStopSpeech(final String dialogId) {
        L.i(LOG_TAG, "leAudioStopSpeech, dialogId = " + dialogId);
        synchronized (leAudioListeners) {
            List<OnLEAudioStatusListener> onLEAudioStatusListeners = new ArrayList<OnLEAudioStatusListener>(leAudioListeners);
            for (OnLEAudioStatusListener listener : onLEAudioStatusListeners) {
                listener.onLEAudioStopSpeech(controllerBean.devId, dialogId);
            }
        }
    }

    @Override
    public void leAudioReceiveData(final TuyaLEAudioDataArgs dataArgs) {
        // The logged length is 0 when dataArgs or its audio data is null; listeners still receive
        // dataArgs as given.
        L.i(LOG_TAG, "receiveLEAudioData, date.length = " + (dataArgs != null && dataArgs.getAudioData() != null ? dataArgs.getAudioData().length : 0));
        synchronized (leAudioListeners) {
            List<OnLEAudioStatusListener> onLEAudioStatusListeners = new ArrayList<OnLEAudioStatusListener>(leAudioListeners);
            for (OnLEAudioStatusListener listener : onLEAudioStatusListeners) {
                listener.onReceiveAudioData(controllerBean.devId, dataArgs);
            }
        }
    }

    /**
     * A call made while a previous result is in flight is only logged and nothing is sent; the
     * flag is reset on both protocol responses.
     */
    public void sendLEAudioResult(String dialogId, LEAudioResult result) {
        L.i(LOG_TAG, "sendLEAudioResult, dialogId = " + dialogId);
        if (!leAudioSending.compareAndSet(false, true)) {
            L.i(LOG_TAG, "sendLEAudioResult, dialogId = " + dialogId);
            return;
        }

        protocolApi.sendLEAudioResult(dialogId, result, new ActionResponse<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                leAudioSending.set(false);
            }

            @Override
            public void onError(int i, String s) {
                leAudioSending.set(false);
            }
        });
    }

    /**
     * Passes the request to the protocol layer without a response callback.
     */
    public void sendLEAudioControlRequest(LEAudioRequest audioRequest) {
        L.i(LOG_TAG, "sendLEAudioControlRequest, request = " + audioRequest);
        protocolApi.sendLEAudioControlRequest(audioRequest);
    }

    /**
     * With protocolApi null nothing happens and the callback is never called; otherwise integer
     * error codes are passed on as strings. The three senders below behave the same way.
     */
    public void getLEAudioToken(int type, ITuyaResultCallback<AudioTokenBean> callback) {
        if (protocolApi != null) {
            protocolApi.getLEAudioToken(type, new ActionResponse<AudioTokenBean>() {
                @Override
                public void onSuccess(AudioTokenBean audioTokenBean) {
                    if (callback != null) {
                        callback.onSuccess(audioTokenBean);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    if (callback != null) {
                        callback.onError(i + "", s);
                    }
                }
            });
        }
    }

    public void sendLEAudioToken(String token, String random, ITuyaResultCallback<Boolean> callback) {
        if (protocolApi != null) {
            protocolApi.sendLEAudioToken(token, random, new ActionResponse<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    if (callback != null) {
                        callback.onSuccess(aBoolean);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    if (callback != null) {
                        callback.onError(i + "", s);
                    }
                }
            });
        }
    }


    public void sendLEAudioAlarmClock(LEAudioAlarmClockRequest clockRequest, ITuyaResultCallback<Boolean> callback) {
        if (protocolApi != null) {
            protocolApi.sendLEAudioAlarmCLockSetting(clockRequest, new ActionResponse<Boolean>() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    if (callback != null) {
                        callback.onSuccess(aBoolean);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    if (callback != null) {
                        callback.onError(i + "", s);
                    }
                }
            });
        }
    }

    public void sendLEAudioCommonCommand(AudioCommonCommand commonCommand, ITuyaResultCallback<AudioCommnonResponse> callback) {
        if (protocolApi != null) {
            protocolApi.sendLEAudioCommonCommandRequest(commonCommand, new ActionResponse<AudioCommnonResponse>() {
                @Override
                public void onSuccess(AudioCommnonResponse audioCommnonResponse) {
                    if (callback != null) {
                        callback.onSuccess(audioCommnonResponse);
                    }
                }

                @Override
                public void onError(int i, String s) {
                    if (callback != null) {
                        callback.onError(i + "", s);
                    }
                }
            });
        }
    }

    /**
     * Null and already registered listeners are ignored.
     */
    public void registerLEAudioListener(OnLEAudioStatusListener listener) {
        L.i(LOG_TAG, "registerLEAudioListener, listener = " + listener);
        if (listener != null && !leAudioListeners.contains(listener)) {
            leAudioListeners.add(listener);
        }
    }

    public void unregisterLEAudioListener(OnLEAudioStatusListener listener) {
        L.i(LOG_TAG, "unregisterLEAudioListener, listener = " + listener);
        if (listener != null && leAudioListeners.contains(listener)) {
            leAudioListeners.remove(listener);
        }
    }

    /**
     * A null capability or a null listener ends early, and error 212 is sent only when a listener
     * exists; otherwise the listener gets a map holding deviceCapability from controllerBean.
     */
    public void queryDeviceCapability(String devId, OnDeviceAttributeListener listener) {
        if (controllerBean.deviceCapability == null || listener == null) {
            if (listener != null) {
                listener.onError(212, GattCode.getCodeMsg(212));
            }
        } else {
            Map<String, Object> map = new HashMap<>();
            map.put("deviceCapability", controllerBean.deviceCapability);
            listener.onReceive(map);
        }
    }

    /**
     * Maps OTA type 0 to 1 and type 1 to 9 for updateFirmwareInfo; any other type is returned
     * unchanged, e.g. 3 stays 3.
     */
    private int mapActivatorStep(int upgradeType) {
        switch (upgradeType) {
            case 0:
                return 1;
            case 1:
                return 9;
        }

        return upgradeType;
    }

}
