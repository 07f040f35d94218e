/*
 * Drives the connection and command flow for one BLE device, keeping one pending callback per kind
 * of request and failing it through a main-thread Handler timeout if the device does not answer in
 * time. connectDeviceAction connects through BleConnectManager and calls the subclass's
 * fetchDeviceInfoRet. Its answer comes back through superFetchDeviceInfoRetSuccess, which may
 * first activate the device in the cloud and then calls pairDevice; subclasses end the flow with
 * deviceConnectSuccess or deviceConnectError. OTA, Wi-Fi info, ZigBee, bond state, audio and data
 * transfer follow the same shape: a request method stores its ActionResponse and arms a message,
 * and a matching super...Success or super...Error method cancels that message and completes the
 * response. Outgoing frames go through addXRequest, which queues them only while the link reports
 * status 2, and incoming data is fanned out to the registered listeners.
 */
package com.tuya.sdk.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.ble.core.GattCode;
import com.tuya.sdk.ble.core.bean.BLEDpResponseBean;
import com.tuya.sdk.ble.core.bean.DataParseBean;
import com.tuya.sdk.ble.core.bean.WiFiDevInfo;
import com.tuya.sdk.ble.core.packet.bean.AbsSubcontractReps;
import com.tuya.sdk.ble.core.packet.bean.BondStateRep;
import com.tuya.sdk.ble.core.packet.bean.DeviceInfoRep;
import com.tuya.sdk.ble.core.packet.bean.GetDevDataRep;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.ble.core.packet.bean.WiFiDevInfoRep;
import com.tuya.sdk.ble.core.protocol.api.ActionOtaResponse;
import com.tuya.sdk.ble.core.protocol.api.ActionResponse;
import com.tuya.sdk.ble.core.protocol.api.ConnectActionResponse;
import com.tuya.sdk.ble.core.protocol.api.OnBleDeviceRequestListener;
import com.tuya.sdk.ble.core.protocol.api.OnBleDpsReceiveListener;
import com.tuya.sdk.ble.core.protocol.api.OnMultiModeDevStatusListener;
import com.tuya.sdk.ble.core.protocol.api.ProtocolActivatorDelegate;
import com.tuya.sdk.ble.core.protocol.entity.ActivatorResultParam;
import com.tuya.sdk.ble.core.protocol.entity.AuthKeyParam;
import com.tuya.sdk.ble.core.protocol.entity.BleDps;
import com.tuya.sdk.ble.core.protocol.entity.BleOtaParam;
import com.tuya.sdk.ble.core.protocol.entity.ConnectOpt;
import com.tuya.sdk.ble.core.protocol.entity.ConnectParam;
import com.tuya.sdk.ble.core.protocol.entity.ConnectRsp;
import com.tuya.sdk.ble.core.protocol.entity.DevRequest;
import com.tuya.sdk.ble.core.protocol.entity.DeviceActivatorStatus;
import com.tuya.sdk.ble.core.protocol.entity.DeviceInfoRsp;
import com.tuya.sdk.ble.service.exception.BleConnectionException;
import com.tuya.smart.android.ble.api.BleRssiListener;
import com.tuya.smart.android.ble.api.BluetoothBondStateBean;
import com.tuya.smart.android.ble.api.DevIotDataBean;
import com.tuya.smart.android.ble.api.DeviceDataBean;
import com.tuya.smart.android.ble.api.OnBleDataTransferListener;
import com.tuya.smart.android.ble.api.audio.AudioCommnonResponse;
import com.tuya.smart.android.ble.api.audio.AudioCommonCommand;
import com.tuya.smart.android.ble.api.audio.AudioTokenBean;
import com.tuya.smart.android.ble.api.audio.LEAudioAlarmClockRequest;
import com.tuya.smart.android.ble.api.audio.LEAudioRequest;
import com.tuya.smart.android.ble.api.audio.LEAudioResult;
import com.tuya.smart.android.ble.connect.ConnectBuilder;
import com.tuya.smart.android.ble.connect.api.ConnectResponse;
import com.tuya.smart.android.ble.connect.api.INotifyDelegate;
import com.tuya.smart.android.ble.connect.api.OnBleConnectStatusChangeListener;
import com.tuya.smart.android.ble.connect.api.ReadRemoteRssiCallback;
import com.tuya.smart.android.ble.connect.request.XRequest;
import com.tuya.smart.android.ble.connect.request.XResponse;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as its own Handler.Callback so that timeout messages posted to mHandler land in
 * handleMessage below. It also receives link status changes directly through onStatusChanged.
 */
public abstract class AbsProtocolDelegate implements BleProtocolApi, Handler.Callback, INotifyDelegate, OnBleConnectStatusChangeListener {
    public static final String TAG = "tyble_AbsProtocolDelegate";

    /**
     * Map keys that sendActivateInfo and sendWifiInfo look for. Only the presence of each key is
     * checked, not whether its value is empty.
     */
    public static final String PARAM_TOKEN = "token";
    public static final String PARAM_PWD = "pwd";
    public static final String PARAM_SSID = "ssid";
    public static final String PARAM_MAC = "mac";

    /**
     * Handler message codes. Each one stands for a single outstanding request, and handleMessage
     * turns it into that request's error callback. Because removeMessages works by code, a code
     * can have only one meaningful pending timeout at a time.
     */
    public static final int WHAT_DEVICE_INFO_TIMEOUT = 100;
    public static final int WHAT_DEVICE_PAIR_TIMEOUT = 101;
    public static final int WHAT_CONNECT_TOTAL_TIMEOUT = 102;
    public static final int WHAT_OTA_PER_STEP_TIMEOUT = 103;
    public static final int WHAT_WIFI_DEVICE_INFO_TIMEOUT = 104;
    public static final int WHAT_SEND_DEVICE_ACTIVATED_INFO_TIMEOUT = 107;
    public static final int WHAT_SEND_ZIG_BEE_ACTIVATE_INFO_TIMEOUT = 108;
    public static final int WHAT_SEND_ZIG_BEE_OLD_ACTIVATE_TIMEOUT = 109;
    public static final int WHAT_SEND_IOT_DATA_TIMEOUT = 110;
    public static final int WHAT_DATA_CHANNEL_V4_TIMEOUT = 111;
    public static final int WHAT_BOND_STATE_TIMEOUT = 112;
    public static final int WHAT_SEND_BLE_DATA_TIMEOUT = 113;

    public static final int WHAT_RECEIVER_AUDIO_REPORT_TOKEN_TIMEOUT = 114;
    public static final int WHAT_SEND_AUDIO_TOKEN_DELIVERY_TIMEOUT = 115;
    public static final int WHAT_SEND_AUDIO_ALARM_CLOCK_SETTTING_TIMEOUT = 116;
    public static final int WHAT_SENDER_AUDIO_COMMON_COMMAND_TIMEOUT = 117;
    public static final int WHAT_SEND_AUDIO_RESULT_TIMEOUT = 118;
    public static final int WHAT_SEND_AUDIO_REQUIRE_TOKEN_TIMEOUT = 119;


    /**
     * OTA watchdog in milliseconds. It is rearmed on every progress report, so the limit applies
     * to the gap between steps rather than to the whole update.
     */
    public static final long TIME_OTA_STEP_TIMEOUT = 15000L;

    /**
     * Ten seconds. It is used for the V4 data channel and also by singleStepTimeout for the
     * device-info and pair timeouts.
     */
    public static final int TIME_DATA_CHANNEL_V4_TIMEOUT = 10 * 1000;

    /**
     * Bound to the main looper in the constructor, so every timeout, and the error callback that
     * handleMessage triggers from it, runs on the main thread.
     */
    public Handler mHandler;

    public BleOtaParam mBleOtaParam;

    /**
     * Key material gathered during the connect flow: the auth key request fills encryptedAuthKey
     * and random, device info fills authKey, newAuthKey, srand and needBeaconKey, and cloud
     * activation fills the beacon fields. It is public, so subclasses read it when building
     * secured frames.
     */
    public SecurityRaw securityRaw = new SecurityRaw();

    /**
     * Set by connectDeviceAction or updateConnectOption. Most methods dereference it without a
     * null check, so it must be set before any send, status or RSSI call.
     */
    public ConnectOpt mConnectOpt;
    /**
     * The single pending connect callback. Every place that completes it copies it to a local and
     * clears the field first, so a later error or success cannot fire it a second time.
     */
    public ConnectActionResponse connectActionResponse;
    public ActionOtaResponse actionOtaResponse;

    /**
     * Pending callbacks, one per request kind. Each request overwrites the previous one, and the
     * matching super...Success or super...Error method, or handleMessage on timeout, completes it.
     * None of them is cleared after completion.
     */
    public ActionResponse<WiFiDevInfo> wiFiDevInfoActionResponse;
    public ActionResponse<Boolean> sendActivatedInfoResponse;
    public ActionResponse<Boolean> sendZigBeeActivateInfoResponse;
    public ActionResponse<Boolean> sendZigBeeOldActivateResponse;
    public ActionResponse<Boolean> sendIOTInfoResponse;
    public ActionResponse<BluetoothBondStateBean> bondStateRepActionResponse;


    public ActionResponse<Boolean> sendLEAudioResultResponse;
    public ActionResponse<AudioTokenBean> sendAudioTokenRequireResponse;
    public ActionResponse<Boolean> sendAudioTokenDeliveryResponse;
    public ActionResponse<Boolean> sendAudioAlarmClockSettingResponse;

    /**
     * Shared between the two steps of the audio token exchange.
     * superSendAudioRequireTokenResultSuccess fills md5Token and
     * superReceiverAudioReportTokenResultSuccess fills token. Both do nothing when this is null.
     */
    public AudioTokenBean audioTokenBean;

    public ActionResponse<AudioCommnonResponse> sendAudioCommonCommandResponse;


    /**
     * Splits an oversized payload into chunks. Set by transferDataApp2Device and read by
     * startTransferData2DeviceBySubPkg, which sends the next chunk on each call.
     */
    public SubpackageSender mSendDataToDeviceHelper;
    public DeviceDataBean mDeviceDataBean;

    /**
     * Usable payload bytes per write. It defaults to 20 and is replaced with the negotiated MTU
     * minus 3 once a connection succeeds.
     */
    public int mGattMTU = 20;

    public OnBleDeviceRequestListener onBleDeviceRequestListener;
    public DataChannelRequestListener onDataChannelRequestListener;
    public V4DataChannelRequestListener onV4DataChannelRequestListener;
    public OnBleConnectStatusChangeListener onBleConnectStatusChangeListener;
    public OnMultiModeDevStatusListener onMultiModeDevStatusListener;
    public OnBleDpsReceiveListener onBleDpsReceiveListener;
    public LEAudioStatusListener onLEAudioStatusListener;


    /**
     * Atomic so the running flag can be read and written from callbacks on different threads. The
     * data channel success and error paths both reset it to false.
     */
    public final AtomicBoolean mIsDataChannelRunning=new AtomicBoolean(false);

    /**
     * Ten seconds. This is the default wait for a device answer, for example for Wi-Fi info,
     * ZigBee activation, bond state and each BLE data send.
     */
    public static final long TIME_DEFAULT_CALLBACK_TIMEOUT = 10000;

    /**
     * The handler is created on the main looper, so this class can be built on any thread while
     * its timeouts still fire on the main thread.
     */
    public AbsProtocolDelegate() {
        mHandler = new Handler(Looper.getMainLooper(), this);
    }


    /**
     * Restarts a timeout. Removing first ensures that only one message with this code is pending.
     * For example, calling it twice within 3 seconds with 10000 ms leaves a single deadline 10
     * seconds after the second call.
     */
    public void notifyTimeOutMill(int what, int timeout){
        mHandler.removeMessages(what);
        mHandler.sendEmptyMessageDelayed(what,timeout);
    }

    public void removeTimeOutMill(int what){
        mHandler.removeMessages(what);
    }

    @Override
    public boolean handleMessage(Message msg) {
        L.d(TAG,"handleMessage() called with: msg = [" + msg.what + "]");
        switch (msg.what) {
            case WHAT_DEVICE_INFO_TIMEOUT:
                deviceConnectError(205205,
                        "FETCH_DEVICE_INFO_TIMEOUT");
                break;
            case WHAT_DEVICE_PAIR_TIMEOUT:
                deviceConnectError(205213,
                        "DEVICE_PAIR_TIMEOUT");
                break;
            case WHAT_OTA_PER_STEP_TIMEOUT:
                onOtaError(205215,
                        "WHAT_OTA_PER_STEP_TIMEOUT");
                break;
            case WHAT_WIFI_DEVICE_INFO_TIMEOUT:
                superFetchWifiDeviceInfoRetError(205220, "WAIT_DEVICE_TIMEOUT");
                break;
            case WHAT_SEND_DEVICE_ACTIVATED_INFO_TIMEOUT:
                superSendDeviceActivatedInfoRetError(205229, "CODE_SDK_229_SEND_DEVICE_ACTIVATED_INFO_TIMEOUT");
                break;
            case WHAT_SEND_ZIG_BEE_ACTIVATE_INFO_TIMEOUT:
                superSendZigBeeActivateInfoError(205220, "WAIT_DEVICE_TIMEOUT");
                break;
            case WHAT_BOND_STATE_TIMEOUT:
                superGetBluetoothStateRetError(205908, "BOND_STATE_TIMEOUT");
                break;
            case WHAT_SEND_ZIG_BEE_OLD_ACTIVATE_TIMEOUT:
                superSendZigBeeOldActivateError(205220, "WAIT_DEVICE_TIMEOUT");
                break;
            case WHAT_SEND_IOT_DATA_TIMEOUT:
                // BLE data and IoT data share sendIOTInfoResponse. The message code is passed in
                // so the helper removes the timeout that actually fired, with a distinct error
                // code for each.
                superSendIOTInfoRetError(WHAT_SEND_IOT_DATA_TIMEOUT,205112, "CODE_SDK_IOT_CHANNEL_TIMEOUT_ERROR_MSG");
                break;
            case WHAT_SEND_BLE_DATA_TIMEOUT:
                superSendIOTInfoRetError(WHAT_SEND_BLE_DATA_TIMEOUT,205122, "CODE_SDK_BLE_SEND_TIMEOUT_ERROR_MSG");
                break;
            case WHAT_DATA_CHANNEL_V4_TIMEOUT:
                onDataChannelError(205707,"TIMEOUT");
                break;
            case WHAT_RECEIVER_AUDIO_REPORT_TOKEN_TIMEOUT:
                superReceiverAudioReportTokenResultError(205132,"CODE_SDK_AUDIO_RESULT_REPORT_TOKEN_TIMEOUT_ERROR");
                break;
            case WHAT_SEND_AUDIO_REQUIRE_TOKEN_TIMEOUT:
                superSendAudioRequireTokenResultError(205130,"CODE_SDK_AUDIO_RESULT_REQUIRE_TOKEN_TIMEOUR_ERROR");
                break;
            case WHAT_SEND_AUDIO_RESULT_TIMEOUT:
                superSendLEAudioResultError(205129,"CODE_SDK_AUDIO_RESULT_TIMEOUT_ERROR_MSG");
                break;
            case WHAT_SEND_AUDIO_TOKEN_DELIVERY_TIMEOUT:
                superSendAudioTokenDeliveryResultError(205135,"CODE_SDK_AUDIO_RESULT_DELIVERY_TOKEN_TIMEOUT_ERROR");
                break;
            case WHAT_SEND_AUDIO_ALARM_CLOCK_SETTTING_TIMEOUT:
                superSendAudioAlarmClockSettingResultError(205138,"CODE_SDK_SEND_AUDIO_ALARM_CLOCK_SETTTING_TIMEOUT_ERROR");
                break;
            case WHAT_SENDER_AUDIO_COMMON_COMMAND_TIMEOUT:
                superSendAudioCommonCommandResultError(205141,"CODE_SDK_SEND_AUDIO_COMMON_COMMAND_TIMEOUT_ERROR");
                break;
            default:
                break;
        }
        return false;
    }


    /**
     * Unlike notifyTimeOutMill, this posts without removing an earlier message with the same code,
     * and it waits the 10-second data-channel value.
     */
    private void singleStepTimeout(int what) {
        L.i(TAG, "setPerStepTimeout: what = " + what);
        mHandler.sendEmptyMessageDelayed(what, TIME_DATA_CHANNEL_V4_TIMEOUT);
    }

    public void setFetchDeviceInfoTimeout(){
        singleStepTimeout(WHAT_DEVICE_INFO_TIMEOUT);
    }

    public void setPairDeviceTimeout(){
        singleStepTimeout(WHAT_DEVICE_PAIR_TIMEOUT);
    }

    public void removeFetchDeviceInfoTimeout(){
        mHandler.removeMessages(WHAT_DEVICE_INFO_TIMEOUT);
    }


    /**
     * Fails a pending connect with GattCode 207 when the link is dropped or disconnected on
     * purpose. connectType falls back to -1 when no connect option has been set yet.
     */
    private void destroy() {
        if (connectActionResponse != null) {
            int connectType = -1;
            if (mConnectOpt != null) {
                connectType = mConnectOpt.getConnectType();
            }
            // The field is cleared before the callback runs, so if the callback re-enters
            // disconnect or the status listener, destroy finds nothing to fail again.
            ConnectActionResponse actionResponse = connectActionResponse;
            connectActionResponse = null;
            actionResponse.onError(connectType, 207, GattCode.getCodeMsg(207));
        }
    }

    @Override
    public void registerConnectStatusListener(OnBleConnectStatusChangeListener listener) {
        this.onBleConnectStatusChangeListener = listener;
    }

    @Override
    public void registerWifiActivatorStatusListener(OnMultiModeDevStatusListener listener) {
        this.onMultiModeDevStatusListener = listener;
    }

    /**
     * Null listeners are ignored. Removal is safe while notifyDataTransferReport iterates, because
     * it loops over a copy.
     */
    @Override
    public void unregisterTransferListener(OnBleDataTransferListener listener) {
        if (listener!=null){
            transferListenerList.remove(listener);
        }
    }

    @Override
    public void registerDataChannelRequestListener(DataChannelRequestListener listener) {
        this.onDataChannelRequestListener = listener;
    }


    @Override
    public void registerV4DataChannelRequestListener(V4DataChannelRequestListener listener) {
        this.onV4DataChannelRequestListener = listener;
    }

    @Override
    public void registerDpsReceiveListener(OnBleDpsReceiveListener listener) {
        this.onBleDpsReceiveListener = listener;
    }

    @Override
    public void registerLEAudioListener(LEAudioStatusListener listener) {
        this.onLEAudioStatusListener = listener;
    }

    @Override
    public void updateConnectOption(ConnectOpt connectOpt) {
        mConnectOpt = connectOpt;
    }

    /**
     * Default for protocols without data channels: V1 and V4 starts immediately report 205201
     * FUNCTION_NOT_SUPPORT to their listener if one is registered. Subclasses that support a
     * channel override these.
     */
    @Override
    public void startV1DataChannel() {
        if (onDataChannelRequestListener!=null){
            onDataChannelRequestListener.onError(205201,"FUNCTION_NOT_SUPPORT");
        }
    }

    @Override
    public void startV4DataChannel(int p) {
        if (onV4DataChannelRequestListener!=null){
            onV4DataChannelRequestListener.onError(205201,"FUNCTION_NOT_SUPPORT");
        }
    }

    @Override
    public void stopDataChannel() {

    }

    @Override
    public int getBlePhyConnectStatus() {

        // Asks BleConnectManager for the physical link state of the current address. Callers
        // compare the result with 2, the same value addXRequest requires before it queues a
        // request.
        return BleConnectManager.getInstance().getConnectStatus(mConnectOpt.getAddress());
    }

    /**
     * Common failure path for the whole connect flow. It cancels all three connect-stage timeouts,
     * fails the pending callback once with the current connect type, and then tears down the link
     * if it is still up so the device is not left connected after a failed handshake.
     */
    public void deviceConnectError(int code, String msg) {
        L.i(TAG, "deviceConnectError() called with: code = [" + code + "], msg = [" + msg + "]");
        mHandler.removeMessages(WHAT_DEVICE_INFO_TIMEOUT);
        mHandler.removeMessages(WHAT_DEVICE_PAIR_TIMEOUT);
        mHandler.removeMessages(WHAT_CONNECT_TOTAL_TIMEOUT);
        if (connectActionResponse != null) {
            ConnectActionResponse actionResponse = connectActionResponse;
            connectActionResponse = null;
            actionResponse.onError(mConnectOpt.getConnectType(), code, msg);
        }
        // Only an established link (status 2) is disconnected. disconnectDeviceAction also calls
        // destroy, but the callback was already cleared above, so no second error is sent.
        if (getBlePhyConnectStatus() == 2) {
            disconnectDeviceAction();
        }

    }

    /**
     * Cancels the same three timeouts as the error path and delivers rsp once. Subclasses call it
     * when pairing finishes.
     */
    public void deviceConnectSuccess(ConnectRsp rsp) {
        L.i(TAG, "deviceConnectSuccess() called");
        mHandler.removeMessages(WHAT_DEVICE_INFO_TIMEOUT);
        mHandler.removeMessages(WHAT_DEVICE_PAIR_TIMEOUT);
        mHandler.removeMessages(WHAT_CONNECT_TOTAL_TIMEOUT);
        if (connectActionResponse != null) {
            ConnectActionResponse actionResponse = connectActionResponse;
            connectActionResponse = null;
            actionResponse.onSuccess(rsp);
        }
    }

    public abstract void pairDevice();

    @Override
    public void connectDeviceAction(ConnectOpt opt, ConnectActionResponse response) {
        L.i(TAG, "startConnectAction() called. response = " + response);
        if (response == null || opt == null || opt.getDelegate() == null
                || opt.getDelegate().getConnectParam() == null || TextUtils.isEmpty(opt.getAddress())) {
            if (response != null) {
                response.onError(2, 205202, "PARAM_ERROR");
            }
            return;
        }

        // A different callback arriving while one is pending replaces it without starting a second
        // connect, so the attempt already running reports to the newest caller. The same callback
        // passed again falls through and restarts the attempt.
        if (connectActionResponse != null && connectActionResponse != response) {
            L.e(TAG, "connectDeviceAction:  already connect connectActionResponse = " + connectActionResponse);
            connectActionResponse = response;
            return;
        }
        // Clears every pending message, including OTA, Wi-Fi and audio timeouts, so leftovers from
        // a previous session cannot fail requests in the new one.
        mHandler.removeCallbacksAndMessages(null);

        mConnectOpt = opt;
        connectActionResponse = response;

        mHandler.sendEmptyMessageDelayed(WHAT_CONNECT_TOTAL_TIMEOUT, opt.getTimeout());

        BleConnectManager.getInstance().connectBleDevice(assembleConnectBuilder(), new ConnectResponse() {
            @Override
            public void onConnectError(int code, String msg) {
                ConnectEventReporter.reportConnectError(code);
                L.e(TAG, "onConnectError() called with: code = [" + code + "], msg = [" + msg + "]");
                deviceConnectError(code, msg);
            }

            @Override
            public void onConnectSuccess(String code, int mtu, int connectType) {
                ConnectEventReporter.reportConnectSuccess(connectType);
                L.d(TAG, "onConnectSuccess() called with: mac = [" + code + "], mtu = [" + mtu + "]");
                // Subtracts the 3-byte ATT header from the negotiated MTU. For example, an MTU of
                // 23 leaves 20 payload bytes, the same as the field's default, and an MTU of 247
                // leaves 244.
                mGattMTU = mtu - 3;
                // The address is registered as soon as GATT is up, before device info or pairing
                // have succeeded.
                BleDeviceRegistry.getInstance().register(mConnectOpt.getAddress());
                // Connect types 1 and 2 go through the activator delegate. Type 1 later also
                // activates in the cloud inside superFetchDeviceInfoRetSuccess. Any other type
                // asks for device info right away.
                if (mConnectOpt.getConnectType() != 1
                        && mConnectOpt.getConnectType() != 2) {
                    fetchDeviceInfoRet();
                } else {
                    // The auth key and random from the delegate must be stored in securityRaw
                    // before fetchDeviceInfoRet runs, because the device info exchange follows
                    // only in the success branch. Failing to get the key aborts the connect
                    // through deviceConnectError.
                    if (needRequestAuthKey()&&mConnectOpt.getDelegate() instanceof ProtocolActivatorDelegate) {
                        ((ProtocolActivatorDelegate) mConnectOpt.getDelegate()).requestAuthKey(new ActionResponse<AuthKeyParam>() {
                            @Override
                            public void onSuccess(AuthKeyParam param) {
                                securityRaw.encryptedAuthKey = param.encryptedAuthKey;
                                securityRaw.random = param.random;
                                fetchDeviceInfoRet();
                            }

                            @Override
                            public void onError(int code, String msg) {
                                deviceConnectError(code, msg);
                            }
                        });
                    } else {
                        fetchDeviceInfoRet();
                    }
                }
            }
        });
    }

    /**
     * Subclasses return false to skip the auth key request for connect types 1 and 2 and go
     * straight to fetching device info.
     */
    public boolean needRequestAuthKey() {
        return true;
    }

    public abstract void fetchDeviceInfoRet();

    @Override
    public void disconnectDeviceAction() {
        if (mConnectOpt != null) {
            BleConnectManager.getInstance().disconnectBleDevice(mConnectOpt.getAddress());
        }
        destroy();
    }


    @Override
    public void otaDevice(BleOtaParam param, ActionOtaResponse response) {
        mBleOtaParam = param;
        actionOtaResponse = response;
        mHandler.sendEmptyMessageDelayed(WHAT_OTA_PER_STEP_TIMEOUT, TIME_OTA_STEP_TIMEOUT);
        onOtaReady(-1);
    }

    @Override
    public void publishSystemTime() {
    }

    @Override
    public void publishTransferData(byte[] bytes, IResultCallback callBack) {
        if (callBack!=null){
            callBack.onError(String.valueOf(205201),"FUNCTION_NOT_SUPPORT");
        }
    }

    @Override
    public void fetchWifiDevInfoRet(ActionResponse<WiFiDevInfo> response) {
        L.i(TAG, "fetchWifiDevInfoRet called.");
        this.wiFiDevInfoActionResponse = response;
        mHandler.sendEmptyMessageDelayed(WHAT_WIFI_DEVICE_INFO_TIMEOUT, TIME_DEFAULT_CALLBACK_TIMEOUT);
    }

    @Override
    public void sendActivateInfo(Map<String, String> map, ActionResponse<Boolean> response) {
        if (!map.containsKey(PARAM_TOKEN)) {
            L.d(TAG, "[sendActivateInfo] token is empty.");
            if (response != null) {
                response.onError(205202, "PARAM_ERROR");
            }
            return;
        }
        if (!map.containsKey(PARAM_SSID)) {
            L.d(TAG, "[sendActivateInfo] ssid is empty.");
            if (response != null) {
                response.onError(205202, "PARAM_ERROR");
            }
            return;
        }
        if (!map.containsKey(PARAM_PWD)) {
            L.d(TAG, "[sendActivateInfo] pwd is empty.");
            if (response != null) {
                response.onError(205202, "PARAM_ERROR");
            }
            return;
        }

        // An empty mac entry is removed from the caller's map itself, so later code sees either a
        // non-empty mac or no mac key at all.
        if (map.containsKey(PARAM_MAC) && TextUtils.isEmpty(map.get(PARAM_MAC))) {
            map.remove(PARAM_MAC);
        }
    }

    @Override
    public void sendWifiInfo(Map<String, String> map, ActionResponse<Boolean> response) {
        if (!map.containsKey(PARAM_SSID)) {
            L.d(TAG, "[sendActivateInfo] ssid is empty.");
            if (response != null) {
                response.onError(205202, "PARAM_ERROR");
            }
            return;
        }
        if (!map.containsKey(PARAM_PWD)) {
            L.d(TAG, "[sendActivateInfo] pwd is empty.");
            if (response != null) {
                response.onError(205202, "PARAM_ERROR");
            }
            return;
        }

    }

    @Override
    public void sendZigBeeActivateInfo(Map<String, Object> map, ActionResponse<Boolean> response) {
        this.sendZigBeeActivateInfoResponse=response;
        mHandler.sendEmptyMessageDelayed(WHAT_SEND_ZIG_BEE_ACTIVATE_INFO_TIMEOUT, TIME_DEFAULT_CALLBACK_TIMEOUT);
    }

    @Override
    public void sendActivatedInfo(Map<String, Object> map, int type,ActionResponse<Boolean> response) {
        this.sendActivatedInfoResponse = response;
    }

    @Override
    public void startIotDataTransfer(DevIotDataBean devIotDataBean, ActionResponse<Boolean> response) {
        this.sendIOTInfoResponse = response;
    }

    @Override
    public void sendZigBeeOldActivate(ActionResponse<Boolean> response) {
        this.sendZigBeeOldActivateResponse = response;
        mHandler.sendEmptyMessageDelayed(WHAT_SEND_ZIG_BEE_OLD_ACTIVATE_TIMEOUT, TIME_DEFAULT_CALLBACK_TIMEOUT);
    }

    @Override
    public void registerDeviceRequestListener(OnBleDeviceRequestListener requestListener) {
        this.onBleDeviceRequestListener = requestListener;
    }

    @Override
    public boolean isDataChannelRunning() {
        return mIsDataChannelRunning.get();
    }

    public void setDataChannelRunning(boolean isRunning){
        L.i(TAG,"[DATA_CHANNEL] setDataChannelRunning:"+isRunning);
        mIsDataChannelRunning.set(isRunning);
    }

    /**
     * Handles a device info answer. It cancels the info timeout, stores the key fields in
     * securityRaw for later encryption, copies the answer into a DeviceInfoRsp for the delegate,
     * and then moves on to pairing. Connect type 1 first activates in the cloud.
     */
    public void superFetchDeviceInfoRetSuccess(DeviceInfoRep rep) {
        L.i(TAG, "superFetchDeviceInfoRetSuccess: rep " + rep);
        mHandler.removeMessages(WHAT_DEVICE_INFO_TIMEOUT);
        // These must be set before pairDevice runs, since the pairing exchange in the subclass
        // reads securityRaw.
        securityRaw.authKey = rep.authKey;
        securityRaw.newAuthKey = rep.newAuthKey;
        securityRaw.srand = rep.srand;
        securityRaw.needBeaconKey = rep.needBeaconKey;

        DeviceInfoRsp rsp = new DeviceInfoRsp();
        rsp.deviceVersion = rep.deviceVersion;
        rsp.protocolVersion = rep.protocolVersion;
        rsp.flag = rep.flag;
        rsp.isBind = rep.isBind;
        rsp.newAuthKey = rep.newAuthKey;
        rsp.hardwareVersion = rep.hardwareVersion;
        rsp.authKey = rep.authKey;
        rsp.devId = rep.devId;
        rsp.mcuVersion = rep.mcuVersion;
        rsp.mcuHardVersion = rep.mcuHardVersion;
        rsp.needBeaconKey = rep.needBeaconKey;
        rsp.plugPlayFlag = rep.plugPlayFlag;
        rsp.zigbeeMac = rep.zigbeeMac;
        rsp.deviceCapability = rep.deviceCapability;

        rsp.otaChannelList = rep.otaChannelList;

        // The delegate sees the device info for every connect type, before any activation or
        // pairing starts.
        if (mConnectOpt.getDelegate() != null) {
            mConnectOpt.getDelegate().onFetchDeviceInfo(rsp);
        }
        // Only type 1 needs cloud activation. It requires a ProtocolActivatorDelegate, and any
        // other delegate fails the connect with 205202.
        if (mConnectOpt.getConnectType() == 1) {
            if (mConnectOpt.getDelegate() instanceof ProtocolActivatorDelegate) {
                ((ProtocolActivatorDelegate) mConnectOpt.getDelegate()).activatorToCloud(rsp, new ActionResponse<ActivatorResultParam>() {
                    @Override
                    public void onSuccess(ActivatorResultParam param) {
                        // The beacon settings returned by the cloud overwrite needBeaconKey from
                        // the device, then pairing starts.
                        securityRaw.needBeaconKey = param.needBeaconKey;
                        securityRaw.beaconKey = param.beaconKey;
                        pairDevice();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        deviceConnectError(code, msg);
                    }
                });
            } else {
                L.e(TAG, "superFetchDeviceInfoRetSuccess: delegate not match = " + mConnectOpt.getDelegate());
                deviceConnectError(205202, "PARAM_ERROR");
            }
        } else {
            pairDevice();
        }
    }

    public void superSenderPairFailure() {
        L.i(TAG, "superSenderPairFailure");
        deviceConnectError(205228, "DEVICE_PAIR_ERROR");
    }

    public void superFetchDeviceInfoRetFailure() {
        L.i(TAG, "superFetchDeviceInfoRetFailure");
        deviceConnectError(205204, "FETCH_DEVICE_INFO_ERROR");
    }

    /**
     * Converts the raw answer into a WiFiDevInfo before cancelling the timeout, so a failure while
     * converting leaves the timeout armed to report the error later.
     */
    public void superFetchWifiDevInfoRetSuccess(WiFiDevInfoRep rep) {
        L.i(TAG, "superFetchWifiDevInfoRetSuccess rep:" + JSONObject.toJSONString(rep));
        WiFiDevInfo wiFiDevInfo = new WiFiDevInfo();
        WifiDevInfoConverter.convert(rep, wiFiDevInfo);
        mHandler.removeMessages(WHAT_WIFI_DEVICE_INFO_TIMEOUT);
        if (wiFiDevInfoActionResponse != null) {
            wiFiDevInfoActionResponse.onSuccess(wiFiDevInfo);
        }
    }

    public void superFetchWifiDeviceInfoRetError(int code, String msg) {
        L.e(TAG, "superFetchWifiDeviceInfoRetError() called with: code = [" + code + "], msg = [" + msg + "]");
        mHandler.removeMessages(WHAT_WIFI_DEVICE_INFO_TIMEOUT);
        if (wiFiDevInfoActionResponse != null) {
            wiFiDevInfoActionResponse.onError(code, msg);
        }
    }

    public void superSendDeviceActivatedInfoRetSuccess() {
        L.i(TAG, "superSendDeviceActivatedInfoRetSuccess");
        mHandler.removeMessages(WHAT_SEND_DEVICE_ACTIVATED_INFO_TIMEOUT);
        if (sendActivatedInfoResponse != null) {
            sendActivatedInfoResponse.onSuccess(true);
        }
    }

    public void superSendDeviceActivatedInfoRetError(int code, String msg) {
        L.e(TAG, "superSendDeviceActivatedInfoRetError() called with: code = [" + code + "], msg = [" + msg + "]");
        mHandler.removeMessages(WHAT_SEND_DEVICE_ACTIVATED_INFO_TIMEOUT);
        if (sendActivatedInfoResponse != null) {
            sendActivatedInfoResponse.onError(code, msg);
        }
    }

    public void superSendZigBeeActivateInfoSuccess(boolean success) {
        L.i(TAG, "superSendZigBeeActivateInfoSuccess status:" + success);
        mHandler.removeMessages(WHAT_SEND_ZIG_BEE_ACTIVATE_INFO_TIMEOUT);
        if (sendZigBeeActivateInfoResponse != null) {
            sendZigBeeActivateInfoResponse.onSuccess(success);
        }
    }

    public void superSendZigBeeActivateInfoError(int code, String msg) {
        L.i(TAG, "superSendZigBeeActivateInfoError code:" + code + ", msg:" + msg);
        mHandler.removeMessages(WHAT_SEND_ZIG_BEE_ACTIVATE_INFO_TIMEOUT);
        if (sendZigBeeActivateInfoResponse != null) {
            sendZigBeeActivateInfoResponse.onError(code, msg);
        }

    }

    /**
     * The caller passes which timeout to cancel, because both the IoT send and the BLE data send
     * complete the same sendIOTInfoResponse.
     */
    public void superSendIOTInfoRetSuccess(int what) {
        L.i(TAG, "superSendDeviceActivatedInfoRetSuccess");
        mHandler.removeMessages(what);
        if (sendIOTInfoResponse != null) {
            sendIOTInfoResponse.onSuccess(true);
        }
    }

    /**
     * On a timeout, messageWhat is the code that just fired. On a send error, it cancels the
     * still-pending BLE data timeout.
     */
    public void superSendIOTInfoRetError(int messageWhat,int code, String msg) {
        L.e(TAG, "superSendIOTInfoRetError() called with: code = [" + code + "], msg = [" + msg + "]");
        mHandler.removeMessages(messageWhat);
        if (sendIOTInfoResponse != null) {
            sendIOTInfoResponse.onError(code, msg);
        }
    }

    public void superSendZigBeeOldActivateSuccess(boolean success) {
        L.i(TAG, "superSendZigBeeOldActivateSuccess status:" + success);
        mHandler.removeMessages(WHAT_SEND_ZIG_BEE_OLD_ACTIVATE_TIMEOUT);
        if (sendZigBeeOldActivateResponse != null) {
            sendZigBeeOldActivateResponse.onSuccess(success);
        }
    }

    public void superSendZigBeeOldActivateError(int code, String msg) {
        L.i(TAG, "superSendZigBeeOldActivateError code:" + code + ", msg:" + msg);
        mHandler.removeMessages(WHAT_SEND_ZIG_BEE_OLD_ACTIVATE_TIMEOUT);
        if (sendZigBeeOldActivateResponse != null) {
            sendZigBeeOldActivateResponse.onError(code, msg);
        }

    }

    /**
     * Maps the raw bond answer into a BluetoothBondStateBean. The timeout is cancelled even when
     * no callback is waiting.
     */
    public void superQueryBondStateRetSuccess(BondStateRep rep) {
        L.w(TAG, "superQueryBondStateRetSuccess");
        mHandler.removeMessages(WHAT_BOND_STATE_TIMEOUT);
        if (bondStateRepActionResponse != null) {
            BluetoothBondStateBean bondStateBean = new BluetoothBondStateBean();
            bondStateBean.mac = rep.mac;
            bondStateBean.connectState = rep.connectState;
            // A raw value of 1 means true for both pair and ctkd. Any other value, including 2,
            // gives false.
            bondStateBean.pair = rep.bondState == 1;
            bondStateBean.ctkd = rep.ctkd == 1;
            bondStateBean.bluetoothName = rep.deviceName;
            bondStateRepActionResponse.onSuccess(bondStateBean);
        } else {
            L.w(TAG, "bondStateRepActionResponse is null");
        }
    }

    public void superGetBluetoothStateRetError(int code, String msg) {
        L.e(TAG, "superQueryBluetoothStateRetError() called with: code = [" + code + "], msg = [" + msg + "]");
        mHandler.removeMessages(WHAT_BOND_STATE_TIMEOUT);
        if (bondStateRepActionResponse != null) {
            bondStateRepActionResponse.onError(code, msg);
        }
    }

    public void superSendLEAudioResultSuccess() {
        L.i(TAG, "superSendLEAudioResultSuccess");
        mHandler.removeMessages(WHAT_SEND_AUDIO_RESULT_TIMEOUT);
        if (sendLEAudioResultResponse != null) {
            sendLEAudioResultResponse.onSuccess(true);
        }
    }

    public void superSendLEAudioResultError(int code, String msg) {
        L.e(TAG, "superSendLEAudioResultError() called with: code = [" + code + "], msg = [" + msg + "]");
        mHandler.removeMessages(WHAT_SEND_AUDIO_RESULT_TIMEOUT);
        if (sendLEAudioResultResponse != null) {
            sendLEAudioResultResponse.onError(code, msg);
        }
    }

    public void superSendAudioCommonCommandResultSuccess(AudioCommnonResponse audioCommnonResponse) {
        L.i(TAG, "superSendAudioAlarmClockSettingResultSuccess");
        mHandler.removeMessages(WHAT_SENDER_AUDIO_COMMON_COMMAND_TIMEOUT);
        if (sendAudioCommonCommandResponse != null) {
            sendAudioCommonCommandResponse.onSuccess(audioCommnonResponse);
        }
    }

    public void superSendAudioCommonCommandResultError(int code, String msg) {
        L.e(TAG, "superSendAudioAlarmClockSettingResultError() called with: code = [" + code + "], msg = [" + msg + "]");
        mHandler.removeMessages(WHAT_SENDER_AUDIO_COMMON_COMMAND_TIMEOUT);
        if (sendAudioCommonCommandResponse != null) {
            sendAudioCommonCommandResponse.onError(code, msg);
        }
    }

    public void superSendAudioAlarmClockSettingResultSuccess() {
        L.i(TAG, "superSendAudioAlarmClockSettingResultSuccess");
        mHandler.removeMessages(WHAT_SEND_AUDIO_ALARM_CLOCK_SETTTING_TIMEOUT);
        if (sendAudioAlarmClockSettingResponse != null) {
            sendAudioAlarmClockSettingResponse.onSuccess(true);
        }
    }

    public void superSendAudioAlarmClockSettingResultError(int code, String msg) {
        L.e(TAG, "superSendAudioAlarmClockSettingResultError() called with: code = [" + code + "], msg = [" + msg + "]");
        mHandler.removeMessages(WHAT_SEND_AUDIO_ALARM_CLOCK_SETTTING_TIMEOUT);
        if (sendAudioAlarmClockSettingResponse != null) {
            sendAudioAlarmClockSettingResponse.onError(code, msg);
        }
    }

    public void superSendAudioTokenDeliveryResultSuccess() {
        L.i(TAG, "superSendAudioTokenDeliveryResultSuccess");
        mHandler.removeMessages(WHAT_SEND_AUDIO_TOKEN_DELIVERY_TIMEOUT);
        if (sendAudioTokenDeliveryResponse != null) {
            sendAudioTokenDeliveryResponse.onSuccess(true);
        }
    }

    public void superSendAudioTokenDeliveryResultError(int code, String msg) {
        L.e(TAG, "superSendAudioTokenDeliveryResultError() called with: code = [" + code + "], msg = [" + msg + "]");
        mHandler.removeMessages(WHAT_SEND_AUDIO_TOKEN_DELIVERY_TIMEOUT);
        if (sendAudioTokenDeliveryResponse != null) {
            sendAudioTokenDeliveryResponse.onError(code, msg);
        }
    }

    /**
     * First step of the audio token exchange. With request type 0 the md5 token alone completes
     * the request. Any other type waits for the device to report its own token, which arrives in
     * superReceiverAudioReportTokenResultSuccess. With no audioTokenBean, the answer is dropped
     * after the timeout is cancelled.
     */
    public void superSendAudioRequireTokenResultSuccess(String data) {
        L.i(TAG, "superSendAudioRequireTokenResultSuccess");
        mHandler.removeMessages(WHAT_SEND_AUDIO_REQUIRE_TOKEN_TIMEOUT);
        if (audioTokenBean != null) {
            audioTokenBean.md5Token = data;
            int tokenRequestType = audioTokenBean.tokenRequestType;
            if (tokenRequestType == 0) {
                if (sendAudioTokenRequireResponse != null) {
                    sendAudioTokenRequireResponse.onSuccess(audioTokenBean);
                }
            } else {
                // wait for the device to report its token
                notifyTimeOutMill(WHAT_RECEIVER_AUDIO_REPORT_TOKEN_TIMEOUT, (int) TIME_DEFAULT_CALLBACK_TIMEOUT);
            }
        }
    }

    public void superSendAudioRequireTokenResultError(int code, String msg) {
        L.e(TAG, "superSendAudioRequireTokenResultError() called with: code = [" + code + "], msg = [" + msg + "]");
        mHandler.removeMessages(WHAT_SEND_AUDIO_REQUIRE_TOKEN_TIMEOUT);
        if (sendAudioTokenRequireResponse != null) {
            sendAudioTokenRequireResponse.onError(code, msg);
        }
    }

    /**
     * Second step for request types other than 0: it stores the reported token beside the md5
     * token already saved and completes the same sendAudioTokenRequireResponse.
     */
    public void superReceiverAudioReportTokenResultSuccess(String token) {
        L.i(TAG, "superReceiverAudioReportTokenResultSuccess");
        mHandler.removeMessages(WHAT_RECEIVER_AUDIO_REPORT_TOKEN_TIMEOUT);
        if (audioTokenBean != null) {
            audioTokenBean.token = token;
            if (sendAudioTokenRequireResponse != null) {
                sendAudioTokenRequireResponse.onSuccess(audioTokenBean);
            }
        }
    }

    public void superReceiverAudioReportTokenResultError(int code, String msg) {
        L.e(TAG, "superReceiverAudioReportTokenResultError() called with: code = [" + code + "], msg = [" + msg + "]");
        mHandler.removeMessages(WHAT_RECEIVER_AUDIO_REPORT_TOKEN_TIMEOUT);
        if (sendAudioTokenRequireResponse != null) {
            sendAudioTokenRequireResponse.onError(code, msg);
        }
    }


    /**
     * Uses -1 as the channel type when the caller does not know which channel delivered the data
     * points.
     */
    public void superUploadBleDps(int type, int flag, BLEDpResponseBean bleDpResponseBean) {
        superUploadBleDps(-1, type, flag, bleDpResponseBean);
    }

    public void superUploadBleDps(int channelType, int type, int flag, BLEDpResponseBean bleDpResponseBean) {
        if (onBleDpsReceiveListener != null) {
            BleDps bleDps = new BleDps(channelType, type, flag, bleDpResponseBean);
            onBleDpsReceiveListener.onDpsUpload(bleDps);
        }
    }

    public void superWifiActivatorStatusCallBack(DeviceActivatorStatus status) {
        if (onMultiModeDevStatusListener != null) {
            onMultiModeDevStatusListener.onActivatorStatusChanged(status);
        }
    }

    /**
     * Throws if no connect option has been set, since the option and its delegate are dereferenced
     * directly.
     */
    public ConnectParam getConnectParam() {
        return mConnectOpt.getDelegate().getConnectParam();
    }

    public abstract ConnectBuilder assembleConnectBuilder();

    public abstract byte[] getSecretKey(int code);


    /**
     * otaProcess -->ready-->percent
     */
    public void onOtaReady(int version) {
        L.d(TAG, "onOtaReady version:" + version);
        if (actionOtaResponse != null) {
            actionOtaResponse.onOtaReady(version);
        }
    }

    /**
     * lastPercent drops repeated OTA percents. lastProgress and lastPercentTimills throttle data
     * channel progress and are reset to -1 and 0 at the end of each transfer.
     */
    public int lastPercent = 0;

    public int lastProgress = -1;

    public long lastPercentTimills = 0L;

    /**
     * Every report restarts the 15-second watchdog, even a repeated percent, so a device that
     * keeps sending the same value does not time out.
     */
    public void onOtaPercentUpdate(int percent) {
        L.d(TAG, "onOtaPercentUpdate: percent = " + percent);
        mHandler.removeMessages(WHAT_OTA_PER_STEP_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(WHAT_OTA_PER_STEP_TIMEOUT, TIME_OTA_STEP_TIMEOUT);
        // Only a change is forwarded. For example, reports 10, 10, 11 reach the callback as 10 and
        // 11.
        if (lastPercent != percent) {
            lastPercent = percent;
            if (actionOtaResponse != null) {
                actionOtaResponse.onOtaPercent(percent);
            }
        }

    }

    /**
     * Also called by handleMessage when the step watchdog fires, with 205215.
     */
    public void onOtaError(int code, String msg) {
        L.e(TAG, "onOtaError() called with: code = [" + code + "], msg = [" + msg + "]");
        mHandler.removeMessages(WHAT_OTA_PER_STEP_TIMEOUT);
        if (actionOtaResponse != null) {
            actionOtaResponse.onOtaError(code, msg);
        }
    }

    public void onOtaSuccess(int version) {
        mHandler.removeMessages(WHAT_OTA_PER_STEP_TIMEOUT);
        L.d(TAG, "onOtaSuccess: ");
        if (actionOtaResponse != null) {
            actionOtaResponse.onOtaSuccess(version);
        }
    }


    @Override
    public void onStatusChanged(String code, String status) {
        L.d(TAG, "onStatusChanged() called with: mac = [" + code + "], state = [" + status + "]");
        if (onBleConnectStatusChangeListener != null) {
            onBleConnectStatusChangeListener.onStatusChanged(code, status);
        }
        // Both DISCONNECT and CONNECT_BREAK fail an unfinished connect with 207. A connect that
        // already completed has no callback left, so nothing is reported.
        if ("DISCONNECT".equals(status) || "CONNECT_BREAK".equals(status)) {
            destroy();
        }
    }


    @Override
    public void sendLEAudioControlRequest(LEAudioRequest request) {

    }

    @Override
    public void registerTransferListener(OnBleDataTransferListener onBleDataTransferListener) {
        if (onBleDataTransferListener!=null){
            if (!transferListenerList.contains(onBleDataTransferListener)){
                transferListenerList.add(onBleDataTransferListener);
            }
        }
    }

    @Override
    public void sendLEAudioResult(String encryLocalId, LEAudioResult leAudioResult, ActionResponse<Boolean> response) {
        if (response!=null){
            response.onError(205201,"FUNCTION_NOT_SUPPORT");
        }
    }

    @Override
    public void sendLEAudioToken(String localId,String randomValue, ActionResponse<Boolean> response) {
        if (response!=null){
            response.onError(205201,"FUNCTION_NOT_SUPPORT");
        }
    }

    @Override
    public int requestRssi(BleRssiListener listener) {
        BleConnectManager.getInstance().readRemoteDeviceRssi(mConnectOpt.getAddress(), new ReadRemoteRssiCallback() {
            @Override
            public void onResult(boolean isSuccess, int rssi) {
                if (listener != null) {
                    listener.onResult(isSuccess, rssi);
                }
            }
        });
        return 0;
    }

    @Override
    public void sendLEAudioAlarmCLockSetting(LEAudioAlarmClockRequest request, final ActionResponse<Boolean> response) {
        if (response!=null){
            response.onError(205201,"FUNCTION_NOT_SUPPORT");
        }
    }

    /**
     * Fire-and-forget write. It is encrypted with the key for security flag 5, split to the
     * current GATT payload size, and its result is only logged. Used for subpackage reply frames.
     */
    public void sendDataToDeviceWithNoCallback(int command, byte[] input) {
        addXRequest(new X2Request.Builder()
                .setCode(command)
                .setGattMtu2(mGattMTU)
                .setInput(input)
                .setInputLength(input.length)
                .setSecretKey(getSecretKey(5))
                .setSecurityFlag(5)
                .setResponse(new TaggedRequestLogger(TAG))
                .build()
        );
    }

    /**
     * Copy-on-write, so registering and unregistering from other threads does not disturb an
     * iteration in progress.
     */
    public final List<OnBleDataTransferListener> transferListenerList=new CopyOnWriteArrayList<>();

    @Override
    public void clearBigData(int packetMaxSize) {

    }

    /**
     * Empty or null data is dropped. Listeners are called from a snapshot taken under the list
     * lock, so one that unregisters itself inside onReceive does not change the loop.
     */
    public void notifyDataTransferReport(byte[] data) {
        if (data==null||data.length==0) return;
        synchronized (transferListenerList){
            L.d(TAG,"notifyDataTransferReport transferListenerList.size:"+transferListenerList.size());
            ArrayList<OnBleDataTransferListener> listenerList=new ArrayList<>(transferListenerList);
            for (OnBleDataTransferListener listener:listenerList){
                listener.onReceive(data);
            }
        }
    }

    @Override
    public void sendLEAudioCommonCommandRequest(AudioCommonCommand audioCommonCommand, ActionResponse<AudioCommnonResponse> response) {
        if (response!=null){
            response.onError(205201,"FUNCTION_NOT_SUPPORT");
        }
    }

    /**
     * Final step for every outgoing request: it fills in default service and characteristic UUIDs
     * when the request names none, targets the current address, and queues the request only on a
     * connected link (status 2). Otherwise the request's own error path gets a
     * BleConnectionException straight away.
     */
    public void addXRequest(XRequest request) {
        if (request.getServiceUuid() == null) {
            request.setServiceUuid(BleUuids.SERVICE_UUID);
            request.setCharacterUuid(BleUuids.CHARACTER_UUID);
        }
        request.setMac(mConnectOpt.getAddress());
        if (BleConnectManager.getInstance().getConnectStatus(mConnectOpt.getAddress()) == 2) {
            BleConnectManager.getInstance().addRequest(request);
        } else {
            // Errors are delivered synchronously on the caller's thread, so response callbacks
            // must tolerate running before addXRequest returns.
            request.deliverError(new BleConnectionException("connect break"));
        }
    }


    @Override
    public void getBluetoothState(ActionResponse<BluetoothBondStateBean> response) {
        L.i(TAG, "queryBluetoothState: ");
        bondStateRepActionResponse = response;
        mHandler.sendEmptyMessageDelayed(WHAT_BOND_STATE_TIMEOUT, TIME_DEFAULT_CALLBACK_TIMEOUT);
    }

    @Override
    public void getLEAudioToken(int audioTokenRequestType, ActionResponse<AudioTokenBean> response) {
        if (response!=null){
            response.onError(205201,"FUNCTION_NOT_SUPPORT");
        }
    }

    /**
     * Adapter handed to the V1 data channel controller. It forwards each event to the registered
     * listener, and events are dropped when none is set.
     */
    public ChannelDataControllerCallback onChannelDataControllerCallback=new ChannelDataControllerCallback() {
        @Override
        public void onDataParsed(DataParseBean bean) {
            if (onDataChannelRequestListener!=null){
                onDataChannelRequestListener.onDataParsed(bean);
            }
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            if (onDataChannelRequestListener!=null){
                onDataChannelRequestListener.onError(errorCode, errorMsg);
            }
        }

        @Override
        public void onDataReceived(String trafficTicket) {
            if (onDataChannelRequestListener!=null){
                onDataChannelRequestListener.onDataReceived(trafficTicket);
            }
        }
    };

    /**
     * Adapter for the V4 controller. It routes into onDataChannelSuccess, onDataChannelProgress
     * and onDataChannelError, so the running flag, timeout and throttling state are handled in one
     * place.
     */
    public V4ChannelDataControllerCallback onV4ChannelDataControllerCallback = new V4ChannelDataControllerCallback() {
        @Override
        public void onSuccess(DataChannelResult result) {
            onDataChannelSuccess(result);
        }

        @Override
        public void onProgress(int progress) {
            onDataChannelProgress(progress);
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
            onDataChannelError(errorCode, errorMsg);
        }
    };

    /**
     * Ends a V4 transfer: it clears the running flag and cancels the 10-second channel timeout.
     * Resetting lastProgress to -1 lets the next transfer's first report of 0 pass the throttle,
     * because 0 minus -1 is 1.
     */
    public void onDataChannelError(int code, String msg) {
        L.i(TAG, "[DATA_CHANNEL] onDataChannelError,code:" + code + ",msg:" + msg);
        setDataChannelRunning(false);
        mHandler.removeMessages(WHAT_DATA_CHANNEL_V4_TIMEOUT);
        setDataChannelRunning(false);
        if (onV4DataChannelRequestListener != null) {
            onV4DataChannelRequestListener.onError(code, msg);
        }
        lastProgress = -1;
        lastPercentTimills = 0L;
    }

    /**
     * Throttles progress: a report passes when it is at least 1 above the previous one, or when
     * over a second has passed since the last report that passed. For example, after 5 is
     * forwarded, a second 5 400 ms later is skipped, but 6 is forwarded. lastProgress is updated
     * even for skipped reports.
     */
    public void onDataChannelProgress(int progress) {
        L.i(TAG, "[DATA CHANNEL] onDataChannelProgress progress:" + progress);
        // report only when progress advanced or more than a second has passed
        if (progress - lastProgress >= 1 || System.currentTimeMillis() - lastPercentTimills > 1000L) {
            lastPercentTimills = System.currentTimeMillis();
            onV4DataChannelRequestListener.onProgress(progress);
        }
        lastProgress = progress;
    }

    /**
     * Same cleanup as the error path, so a following transfer starts with the running flag false
     * and fresh throttle state.
     */
    public void onDataChannelSuccess(DataChannelResult result) {
        L.i(TAG, "[DATA_CHANNEL] onDataChannelSuccess");
        setDataChannelRunning(false);
        mHandler.removeMessages(WHAT_DATA_CHANNEL_V4_TIMEOUT);
        if (onV4DataChannelRequestListener != null) {
            onV4DataChannelRequestListener.onSuccess(result);
        }
        lastProgress = -1;
        lastPercentTimills = 0L;
    }

    /**
     * Sends one chunk per call and restarts the 10-second BLE data timeout each time. A successful
     * write only logs, so completion is reported elsewhere. A write error fails
     * sendIOTInfoResponse with 205123.
     */
    public void startTransferData2DeviceBySubPkg() {
        mHandler.removeMessages(WHAT_SEND_BLE_DATA_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(WHAT_SEND_BLE_DATA_TIMEOUT, TIME_DEFAULT_CALLBACK_TIMEOUT);
        byte[] data = mSendDataToDeviceHelper.nextPacket();
        // Once the sender has no more chunks, this returns with the timeout it just armed still
        // pending.
        if (data == null) {
            return;
        }
        // Each chunk is encoded with the bean's flag before sending, the same encoding used for
        // the single-packet path.
        transferData2Device(32795, ByteUtils.encode(mDeviceDataBean.getFlag(), data), new XResponse() {
            @Override
            public void onCommandSuccess() {
                L.d(TAG, "onCommandSuccess() called");
            }

            @Override
            public void onError(Exception e) {
                L.e(TAG, "onError: " + e.getMessage());
                superSendIOTInfoRetError(WHAT_SEND_BLE_DATA_TIMEOUT,205123, "CODE_SDK_BLE_CHANNEL_SEND_ERROR_MSG");
            }
        });
    }


    @Override
    public void transferDataApp2Device(DeviceDataBean deviceDataBean, ActionResponse<Boolean> response) {
        this.sendIOTInfoResponse = response;
        this.mDeviceDataBean = deviceDataBean;
        int packetMaxSize = deviceDataBean.getPacketMaxSize();
        byte[] data = deviceDataBean.getData();
        if (data.length > packetMaxSize) {
            SubpackageSender.SubpackageSenderBuilder subpackageSenderBuilder = new SubpackageSender.SubpackageSenderBuilder();
            // Chunks are 2 bytes smaller than the device limit. For example, 250 bytes with a
            // limit of 100 gives chunks of 98, 98 and 54 bytes.
            mSendDataToDeviceHelper = subpackageSenderBuilder.setPacketMaxSize(packetMaxSize - 2)
                    .setData(data)
                    .build();
            startTransferData2DeviceBySubPkg();
        } else {
            startTransferData2Device(ByteUtils.encode(deviceDataBean.getFlag(), data));
        }
    }


    /**
     * Null data is ignored without any callback. Otherwise the bytes go out on the given channel
     * code with ack sequence 0 and flag 5 encryption. The request is not given a GATT MTU here.
     */
    public void transferData2Device(int channelNumber, byte[] data, XResponse response) {
        if (data == null) {
            return;
        }
        addXRequest(new X2Request.Builder()
                .setAckSn(0)
                .setCode(channelNumber)
                .setInput(data)
                .setInputLength(data.length)
                .setSecretKey(getSecretKey(5))
                .setSecurityFlag(5)
                .setResponse(response)
                .build());
    }


    /**
     * Single-packet path: it arms the 10-second timeout and completes sendIOTInfoResponse with
     * true as soon as the write succeeds, cancelling that timeout.
     */
    private void startTransferData2Device(byte[] data) {
        mHandler.removeMessages(WHAT_SEND_BLE_DATA_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(WHAT_SEND_BLE_DATA_TIMEOUT, TIME_DEFAULT_CALLBACK_TIMEOUT);
        transferData2Device(32795, data, new XResponse() {
            @Override
            public void onCommandSuccess() {
                superSendIOTInfoRetSuccess(WHAT_SEND_BLE_DATA_TIMEOUT);
                L.d(TAG, "onCommandSuccess() called");
            }

            @Override
            public void onError(Exception e) {
                L.e(TAG, "onError: " + e.getMessage());
                superSendIOTInfoRetError(WHAT_SEND_BLE_DATA_TIMEOUT,205123, "CODE_SDK_BLE_CHANNEL_SEND_ERROR_MSG");
            }
        });
    }


    /**
     * Forwards a device data request, reassembling it first when it arrives in subpackages.
     */
    public void deal801CData(Ret ret) {
        // The cast assumes the caller passes a Ret whose reps is a GetDevDataRep. Both paths hand
        // the device's request to the listener with type 8 and the frame's sequence number.
        GetDevDataRep rep = (GetDevDataRep) ret.reps;
        byte[] flag = rep.flag;
        // Unsplit data is forwarded as whatever rep.exchange() builds, with no reply frame.
        if (!rep.isNeedSubPackage) {
            if (onBleDeviceRequestListener != null) {
                DevRequest devRequest = new DevRequest(ret.sn, 8);
                devRequest.setRequestParams(rep.exchange());
                onBleDeviceRequestListener.onRequest(devRequest);
            }
        } else {
            int receiveStatus = rep.receiveStatus;
            switch (receiveStatus) {
                // Status 1 only acknowledges the chunk when the device asks for it. The reply
                // helper rearms the BLE data timeout for this status, so the next chunk must
                // arrive within 10 seconds.
                case 1:
                    if (rep.isNeedResp) {
                        sendSubcontractReplyFrame(rep, 32796, WHAT_SEND_BLE_DATA_TIMEOUT);
                    }
                    break;
                // Statuses 2 and 3 fail the stored data callback with 205110 and 205111, and the
                // chunk is not forwarded.
                case 2:
                    superSendIOTInfoRetError(WHAT_SEND_BLE_DATA_TIMEOUT,205110, "CODE_SDK_IOT_CHANNEL_SUBCONTRACT_ERROR");
                    break;
                // Status 0 delivers rep.result together with the frame flag as a DeviceDataBean.
                // The reply is sent after the listener has been called.
                case 0:
                    byte[] payloadBytes = rep.result;
                    DeviceDataBean deviceDataBean = new DeviceDataBean();
                    deviceDataBean.setFlag(flag);
                    deviceDataBean.setData(payloadBytes);
                    DevRequest devRequest = new DevRequest(ret.sn, 8);
                    devRequest.setRequestParams(deviceDataBean);
                    if (onBleDeviceRequestListener != null) {
                        onBleDeviceRequestListener.onRequest(devRequest);
                    }
                    if (rep.isNeedResp) {
                        sendSubcontractReplyFrame(rep, 32796, WHAT_SEND_BLE_DATA_TIMEOUT);
                    }
                    break;
                case 3:
                    superSendIOTInfoRetError(WHAT_SEND_BLE_DATA_TIMEOUT,205111, "CODE_SDK_IOT_CHANNEL_SUBCONTRACT_UNKNOWN_ERROR");
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Cancels the given timeout and rearms it only for receive status 1, then sends the reply
     * frame without waiting for a result. A null rep does nothing.
     */
    private void sendSubcontractReplyFrame(AbsSubcontractReps rep, int dataReplyCode, int messageWhate) {
        if (rep == null) {
            return;
        }
        mHandler.removeMessages(messageWhate);
        if (rep.receiveStatus == 1) {
            mHandler.sendEmptyMessageDelayed(messageWhate, TIME_DEFAULT_CALLBACK_TIMEOUT);
        }
        byte[] data = rep.getReplyFrameByte();
        // Only a 15-byte reply frame is sent. A null or differently sized frame is skipped without
        // any error.
        if (data != null && data.length == 15) {
            sendDataToDeviceWithNoCallback(dataReplyCode, data);
        }
    }
}
