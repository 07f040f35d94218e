/*
 * Runs the secured command protocol for one Bluetooth LE device connection. It builds encrypted
 * request frames, queues them through addXRequest, and sends every parsed reply frame to
 * dealWithResponse, which switches on the command code. Incoming notification bytes pass through
 * the FrameReceiver into onReceiveData and then dealWithResponse. That dispatcher either completes
 * a request, moves a multi-step flow on (identity authentication, OTA transfer, bulk data channel,
 * subpackaged uploads, voice sessions), or hands a DevRequest to a listener whose answer returns
 * through onBusinessResult. Session keys are derived on demand from securityRaw and the connect
 * parameters, so the device-info reply that fills srand and the auth keys must arrive before any
 * key-2 or key-5 frame can be built, and each flow's timeout is a Handler message rearmed for ten
 * seconds at every step.
 */
package com.tuya.sdk.bluetooth;

import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.ble.core.bean.DpsCombine;
import com.tuya.sdk.ble.core.bean.DpsQueryDp;
import com.tuya.sdk.ble.core.bean.RequestPackage;
import com.tuya.sdk.ble.core.bean.SecurityCertBean;
import com.tuya.sdk.ble.core.bean.WiFiDevInfo;
import com.tuya.sdk.ble.core.packet.bean.AbsSubcontractReps;
import com.tuya.sdk.ble.core.packet.bean.AudioAlarmClockRep;
import com.tuya.sdk.ble.core.packet.bean.AudioCommonCommandRep;
import com.tuya.sdk.ble.core.packet.bean.AudioControlCmd;
import com.tuya.sdk.ble.core.packet.bean.AudioControlProvideSpeech;
import com.tuya.sdk.ble.core.packet.bean.AudioControlStartSpeech;
import com.tuya.sdk.ble.core.packet.bean.AudioData;
import com.tuya.sdk.ble.core.packet.bean.AudioResultRep;
import com.tuya.sdk.ble.core.packet.bean.AudioTokenReportData;
import com.tuya.sdk.ble.core.packet.bean.AudioTokenRequireRep;
import com.tuya.sdk.ble.core.packet.bean.BigDataSyncRep;
import com.tuya.sdk.ble.core.packet.bean.BondStateRep;
import com.tuya.sdk.ble.core.packet.bean.DataTransferRep;
import com.tuya.sdk.ble.core.packet.bean.DeviceInfoRep;
import com.tuya.sdk.ble.core.packet.bean.DeviceNetStatusRep;
import com.tuya.sdk.ble.core.packet.bean.DpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.DpsSendRep;
import com.tuya.sdk.ble.core.packet.bean.GetDevDataRep;
import com.tuya.sdk.ble.core.packet.bean.GetSummerTimeRep;
import com.tuya.sdk.ble.core.packet.bean.IOTDataGetRep;
import com.tuya.sdk.ble.core.packet.bean.OTAFileRep;
import com.tuya.sdk.ble.core.packet.bean.OTAOffsetRep;
import com.tuya.sdk.ble.core.packet.bean.OTAResultRep;
import com.tuya.sdk.ble.core.packet.bean.OTASendRep;
import com.tuya.sdk.ble.core.packet.bean.OTAStartRep;
import com.tuya.sdk.ble.core.packet.bean.PairRep;
import com.tuya.sdk.ble.core.packet.bean.Reps;
import com.tuya.sdk.ble.core.packet.bean.ResetRep;
import com.tuya.sdk.ble.core.packet.bean.Ret;
import com.tuya.sdk.ble.core.packet.bean.SecurityAuth1Rep;
import com.tuya.sdk.ble.core.packet.bean.SecurityAuth2Rep;
import com.tuya.sdk.ble.core.packet.bean.SecurityAuth3Rep;
import com.tuya.sdk.ble.core.packet.bean.SendAppDataRep;
import com.tuya.sdk.ble.core.packet.bean.SendDevActivateInfoRep;
import com.tuya.sdk.ble.core.packet.bean.SendIOTDataRep;
import com.tuya.sdk.ble.core.packet.bean.SendWiFiInfoRep;
import com.tuya.sdk.ble.core.packet.bean.SimpleRep;
import com.tuya.sdk.ble.core.packet.bean.Time1ReqRep;
import com.tuya.sdk.ble.core.packet.bean.Time2ReqRep;
import com.tuya.sdk.ble.core.packet.bean.TimeDpsReportRep;
import com.tuya.sdk.ble.core.packet.bean.UnbindRep;
import com.tuya.sdk.ble.core.packet.bean.WeatherGetRep;
import com.tuya.sdk.ble.core.packet.bean.WeatherOfSpecifiedLocation;
import com.tuya.sdk.ble.core.packet.bean.WiFiConfigResultRep;
import com.tuya.sdk.ble.core.packet.bean.WiFiDevInfoRep;
import com.tuya.sdk.ble.core.protocol.api.ActionOtaResponse;
import com.tuya.sdk.ble.core.protocol.api.ActionResponse;
import com.tuya.sdk.ble.core.protocol.api.IP4SuperSecurityAction;
import com.tuya.sdk.ble.core.protocol.api.Protocol4RequestDelegate;
import com.tuya.sdk.ble.core.protocol.entity.BleOtaParam;
import com.tuya.sdk.ble.core.protocol.entity.ConnectParam;
import com.tuya.sdk.ble.core.protocol.entity.ConnectRsp;
import com.tuya.sdk.ble.core.protocol.entity.DevRequest;
import com.tuya.sdk.ble.core.protocol.entity.DeviceActivatorStatus;
import com.tuya.smart.android.ble.api.BluetoothBondStateBean;
import com.tuya.smart.android.ble.api.DevIotDataBean;
import com.tuya.smart.android.ble.api.audio.AudioCommnonResponse;
import com.tuya.smart.android.ble.api.audio.AudioCommonCommand;
import com.tuya.smart.android.ble.api.audio.AudioTokenBean;
import com.tuya.smart.android.ble.api.audio.LEAudioAlarmClockRequest;
import com.tuya.smart.android.ble.api.audio.LEAudioRequest;
import com.tuya.smart.android.ble.api.audio.LEAudioResult;
import com.tuya.smart.android.ble.connect.ConnectBuilder;
import com.tuya.smart.android.ble.connect.ConnectOptions;
import com.tuya.smart.android.ble.connect.request.XRequest;
import com.tuya.smart.android.ble.connect.request.XResponse;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import com.tuya.smart.sdk.api.IResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class ProtocolSecurityDelegate extends AbsProtocolDelegate implements BleProtocolCallbacks {

    public static final String TAG = "tyble_P4SecurityProtocolDelegate";

    /**
     * MTU requested when connecting; assembleConnectBuilder drops to the 23-byte minimum for one
     * listed model, for Android versions below M, or keeps this value if the checks throw.
     */
    public static final int MAX_MTU = 246;
    /**
     * Sequence number written into each outgoing DP frame. publishDps increments it before
     * building the payload, so the first DP frame after a successful bind, which resets it to 0,
     * carries 1.
     */
    public int dpsSn = 0;
    /**
     * Length the security key in the pairing payload is padded to with zero bytes; a longer key is
     * appended as is, without truncation.
     */
    public static final int BEACON_KEY_LEN = 16;
    /**
     * Largest payload the device accepts, copied from the device-info reply (code 0); it stays -1
     * until that reply, and getAudioPacketMaxSize falls back to it when the audio manager has no
     * size of its own.
     */
    public int packetMaxSize = -1;
    /**
     * Turns raw notification bytes into Ret results in onFrameReceived; only a non-null Ret is
     * dispatched.
     */
    public FrameReceiver receiver;
    /**
     * Random returned by the server when it validates the device certificate in step 3, sent to
     * the device as step 3 and passed back to the server in step 4.
     */
    public String serverRandom;
    /**
     * Device-info reply held back while identity authentication runs; step 4 reports it as the
     * fetch result only after the server confirms the device, then clears it.
     */
    public DeviceInfoRep tempDeviceInfoRep;
    /**
     * Created by the first start-speech control frame (code 48, cmd 1). Incoming audio data is
     * dropped and control requests are refused while it is null.
     */
    public AudioProcessManager mAudioProcessManager;
    /**
     * Each SubpackageSender holds one payload split into packets; when the device answers the
     * matching command with status 1, the next packet is taken with nextPacket, and null means all
     * packets are sent.
     */
    public SubpackageSender mSendIOTDataToDeviceHelper;
    public SubpackageSender mLESendAudioTokenMultiPacketHelper;
    public SubpackageSender mLEAudioResultMultiPacketHelper;
    public SubpackageSender sendDataToDeviceHelper;
    /**
     * Chunking state of the current firmware update, created in otaDevice and read by every OTA
     * reply branch (codes 12 to 16).
     */
    public OtaDataModel otaV2DataModel;
    /**
     * Channel state (device address and whether the device opened the channel) shared with
     * v4ChannelDataHelper, which is built on this same cache object.
     */
    public V4ChannelDataCache v4ChannelDataCache;
    public V4ChannelDataHelper v4ChannelDataHelper;

    {
        // Instance initializer: the helper receives the same cache object that startDataChannel
        // writes into, so both see one channel state.
        this.receiver = new FrameReceiver(this);
        v4ChannelDataCache = new V4ChannelDataCache();
        v4ChannelDataHelper = new V4ChannelDataHelper(v4ChannelDataCache, onV4ChannelDataControllerCallback);
        // Must exist before getLEAudioToken writes the request type into it.
        audioTokenBean =new AudioTokenBean();
    }


    /**
     * Starts the device identity check for connect type 1. It fetches the server certificate, then
     * sends its public key and CA signature to the device as step 1. A server failure ends the
     * connection attempt with the step-1 server error code.
     */
    private void authIdentityAfterDeviceInfo() {
        L.i(TAG, "authIdentityAfterDeviceInfo.");
        IP4SuperSecurityAction superSecurityAction = getSuperSecurityAction();
        // getSuperSecurityAction has already reported the connect error when it returns null, so
        // the flow just stops here.
        if (superSecurityAction == null) {
            return;
        }
        superSecurityAction.fetchServerSecurityCert(new ITuyaResultCallback<SecurityCertBean>() {
            @Override
            public void onSuccess(SecurityCertBean bizResult) {
                L.i(TAG, "authIdentityAfterDeviceInfo onSuccess: getPublicKey = " + bizResult.getPublicKey()
                        + ", getCaSignature = " + bizResult.getCaSignature());
                step1SendServerCert(false, bizResult);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                L.e(TAG, " authIdentityAfterDeviceInfo onFailure() called with: getErrorCode = [" + errorCode + "], getErrorMsg = [" + errorMsg + "]");
                deviceConnectError(205206, "AUTH_STEP1_SERVER_ERROR");

            }
        });
    }

    /**
     * Central dispatcher for every parsed reply. It switches on the command code, confirms the
     * reply type with instanceof before each cast, and then finishes a pending operation, sends
     * the next frame of a multi-step flow, or hands a DevRequest to the listener. Several codes at
     * 32768 and above carry requests the device starts itself (DP reports, time, weather, IoT data
     * queries). Codes without a case are ignored.
     */
    private void dealWithResponse(Ret ret) {
        L.i(TAG, "dealWithResponse: ret" + ret);
        switch (ret.code) {
            case 1:
                // Pairing result. A successful bind restarts the DP sequence, so the next
                // publishDps sends 1.
                if (ret.reps instanceof PairRep) {
                    PairRep rep = (PairRep) ret.reps;
                    ConnectRsp rsp = new ConnectRsp();
                    rsp.pairedSuccess = rep.bindStatus;
                    rsp.connectType = mConnectOpt.getConnectType();
                    if (rep.bindStatus) {
                        dpsSn = 0;
                    }
                    deviceConnectSuccess(rsp);
                }
                break;
            case 5:
                if (ret.reps instanceof UnbindRep) {
                    L.i(TAG, "dealWithResponse:FUN_SENDER_UNBIND, unbindRet = " + ((UnbindRep) ret.reps).status);
                }
                break;
            case 6:
                if (ret.reps instanceof ResetRep) {
                    L.i(TAG, "dealWithResponse:FUN_SENDER_DEVICE_RESET, resetRet = " + ((ResetRep) ret.reps).status);
                }

                break;
            case 7:
                // Each data-channel reply first rearms the 10-second channel timeout (message
                // 111), the same timer startDataChannel arms.
                notifyTimeOutMill(111, 10 * 1000);
                // A non-null result carries the type and bulk number that getBulkSummary then
                // requests with command 8.
                BulkSummaryInfo channelSummaryInfo = v4ChannelDataHelper.handleStartChannelRet(ret);
                if (channelSummaryInfo != null) {
                    getBulkSummary(channelSummaryInfo.type, channelSummaryInfo.bulkNum);
                }
                break;
            case 8:
                notifyTimeOutMill(111, 10 * 1000);
                // The summary reply is handed entirely to the channel helper, which shares
                // v4ChannelDataCache with this delegate.
                v4ChannelDataHelper.handleBulkSummaryRet(ret);
                break;
            case 10:
                // Reply to clearBigData (command 10); the helper alone interprets it.
                v4ChannelDataHelper.handleClearDataRet(ret);
                break;
            case 11:
                notifyTimeOutMill(111, 10 * 1000);
                // The device asks to open a channel itself. startDataChannel is called with
                // isDeviceSend true, so the request is ignored without an error when a channel is
                // already running.
                if (ret.reps.success() && ret.reps instanceof BigDataSyncRep) {
                    BigDataSyncRep rep = (BigDataSyncRep) ret.reps;
                    startDataChannelByDevice(rep.type);
                }
                break;
            case 9:
                notifyTimeOutMill(111, 10 * 1000);
                // A bulk-data reply may name the next bulk to fetch, which keeps the loop going:
                // command 9 data, then command 8 summary, then more data.
                BulkSummaryInfo summaryInfo = v4ChannelDataHelper.handleBulkDataRet(ret);
                if (summaryInfo != null) {
                    getBulkSummary(summaryInfo.type, summaryInfo.bulkNum);
                }
                break;

            /*****************OTA升级******************/
            case 12:
                // OTA start reply: the flow continues only when the device allows the update and
                // reports OTA version 3. The device's limit is stored in the data model before the
                // file information is sent with command 13.
                if (ret.reps instanceof OTAStartRep) {
                    OTAStartRep rep = (OTAStartRep) ret.reps;
                    if (rep.allowUpdate && rep.otaVersion == 3) {
                        otaV2DataModel.setMaxLimit(rep.maxLimit);
                        sendOTAInfo();
                    } else {
                        onOtaError(205214, "FUN_SENDER_OTA_START");
                    }
                }
                break;
            case 13:
                if (ret.reps instanceof OTAFileRep) {
                    OTAFileRep rep = (OTAFileRep) ret.reps;
                    // File-info reply with state 0: the data model works out the resume index from
                    // the reply, and that index is sent back as command 14.
                    if (rep.state == 0x00) {
                        int index = otaV2DataModel.resolveOffset(rep);
                        sendOTAOffset(index);
                    } else {
                        onOtaError(205214, "FUN_SENDER_OTA_FILE");
                    }
                }
                break;
            case 14:
                if (ret.reps instanceof OTAOffsetRep) {
                    OTAOffsetRep rep = (OTAOffsetRep) ret.reps;
                    // Offset confirmation: chunking starts at the offset the device chose, so an
                    // interrupted transfer can resume there.
                    otaV2DataModel.setOffset(rep.offset);
                    sendOTAData();
                }
                break;
            case 15:
                if (ret.reps instanceof OTASendRep) {
                    OTASendRep rep = (OTASendRep) ret.reps;
                    // Each chunk reply with state 0 sends the next chunk; once the model has no
                    // more chunks, sendOTAData sends the end command 16 instead.
                    if (rep.state == 0x00) {
                        sendOTAData();
                    } else {
                        onOtaError(205214, "FUN_SENDER_OTA_UPGRADE");
                    }
                }
                break;
            case 16:
                if (ret.reps instanceof OTAResultRep) {
                    OTAResultRep rep = (OTAResultRep) ret.reps;
                    // Final OTA verdict: state 0 reports success for the update type stored in
                    // mBleOtaParam.
                    if (rep.state == 0x00) {
                        onOtaSuccess(mBleOtaParam.type);
                    } else {
                        onOtaError(205214, "TY_LOG_MSG_RESULT_FAIL");
                    }
                }
                break;
            /****************鉴权************************/
            case 21:
                // Step 1 reply: on success the fetch timeout is cleared, and the device random
                // goes to the server for encryption. Each later step's send sets the timeout
                // again, so it covers only the device round-trips, not the server calls in
                // between.
                if (ret.reps instanceof SecurityAuth1Rep) {
                    SecurityAuth1Rep rep = (SecurityAuth1Rep) ret.reps;
                    if (rep.state == 0x00) {
                        removeFetchDeviceInfoTimeout();
                        step2EncryptDataByServerCert(rep.deviceRandom);
                    } else {
                        deviceConnectError(205207, "AUTH_STEP1_DEVICE_ERROR");
                    }
                }
                break;
            case 22:
                // Step 2 reply: the device certificate goes to the server for validation.
                if (ret.reps instanceof SecurityAuth2Rep) {
                    SecurityAuth2Rep rep = (SecurityAuth2Rep) ret.reps;
                    if (rep.state == 0x00) {
                        removeFetchDeviceInfoTimeout();
                        step3AuthDeviceCertByServer(rep.deviceCert);
                    } else {
                        deviceConnectError(205209, "AUTH_STEP2_DEVICE_ERROR");
                    }
                }
                break;
            case 23:
                // Step 3 reply: the device's signature over the server random goes to the server
                // for the final check.
                if (ret.reps instanceof SecurityAuth3Rep) {
                    SecurityAuth3Rep rep = (SecurityAuth3Rep) ret.reps;
                    if (rep.state == 0x00) {
                        removeFetchDeviceInfoTimeout();
                        step4AuthServerCertEncryptData(rep.serverRandomSign);
                    } else {
                        deviceConnectError(205211, "AUTH_STEP3_DEVICE_ERROR");
                    }
                }
                break;
            case 0:
                if (ret.reps instanceof DeviceInfoRep) {
                    // Device-info reply. It stores newAuthKey, srand and authKey in securityRaw,
                    // which getSecretKey2 and getSecretKey5 read, so every later key-2 or key-5
                    // frame depends on this reply having arrived.
                    DeviceInfoRep deviceInfoRep = (DeviceInfoRep) ret.reps;
                    this.securityRaw.newAuthKey = deviceInfoRep.newAuthKey;
                    this.securityRaw.srand = deviceInfoRep.srand;
                    this.securityRaw.authKey = deviceInfoRep.authKey;
                    tempDeviceInfoRep = deviceInfoRep;
                    packetMaxSize = deviceInfoRep.packetMaxSize;
                    // Tells the listener the device packet size as request type 7.
                    if (onBleDeviceRequestListener != null) {
                        DevRequest devRequest = new DevRequest(ret.sn, 7);
                        devRequest.setInput(deviceInfoRep.packetMaxSize);
                        onBleDeviceRequestListener.onRequest(devRequest);
                    }
                    // Connect type 1 runs the full four-step identity check whenever v4NeedAuth is
                    // set. Other types authenticate only when both flags are set, and they start
                    // with an empty certificate. Otherwise device info is reported as fetched
                    // right away.
                    if (mConnectOpt.getConnectType() == 1) {
                        if (deviceInfoRep.v4NeedAuth) {
                            //设备防伪
                            removeFetchDeviceInfoTimeout();
                            authIdentityAfterDeviceInfo();
                        } else {
                            superFetchDeviceInfoRetSuccess(deviceInfoRep);
                        }
                    } else {
                        if (deviceInfoRep.v4NeedAuth && deviceInfoRep.v4NeedServerAuth) {
                            removeFetchDeviceInfoTimeout();
                            step1SendServerCert(true, null);
                        } else {
                            superFetchDeviceInfoRetSuccess(deviceInfoRep);
                        }
                    }
                }
                break;
            case 32774: {
                // A report that did not parse successfully is still answered: the ack has zero
                // version, sn and type fields and the invalid status byte, and nothing is
                // uploaded.
                if (!ret.reps.success()) {
                    L.i(TAG, "dealWithResponse:FUN_RECEIVE_DP2 parse error " + ret);
                    replyDpsReportAck(ret.code, ret.sn, 0, 0, 0, 0, false);
                    return;
                }
                if (ret.reps instanceof DpsReportRep) {
                    DpsReportRep rep = (DpsReportRep) ret.reps;
                    // Ack is sent only when the device asks for one, and it echoes the report's
                    // version, sn and type bytes. The untimed report is uploaded with dpTime 0.
                    if (rep.needAck) {
                        replyDpsReportAck(ret.code, ret.sn, rep.version, rep.sn, rep.b_type, rep.flag, true);
                    }
                    superUploadBleDps(rep.type, rep.flag, 0, rep.bleDpResponseBean);
                }
                break;
            }
            case 32775: {
                if (!ret.reps.success()) {
                    L.i(TAG, "dealWithResponse:FUN_RECEIVE_TIME_DP2 parse error " + ret);
                    replyDpsReportAck(ret.code, ret.sn, 0, 0, 0, 0, false);
                    return;
                }
                if (ret.reps instanceof TimeDpsReportRep) {
                    TimeDpsReportRep rep = (TimeDpsReportRep) ret.reps;
                    if (rep.needAck) {
                        replyDpsReportAck(ret.code, ret.sn, rep.version, rep.sn, rep.b_type, rep.flag, true);
                    }
                    // Timed variant of the DP report: same ack rule, but the device's own dpTime
                    // is uploaded.
                    superUploadBleDps(rep.type, rep.flag, rep.dpTime, rep.bleDpResponseBean);
                }
                break;
            }
            case 39: {
                if (ret.reps instanceof DpsSendRep) {
                    DpsSendRep dpsSendRep = (DpsSendRep) ret.reps;
                    L.i(TAG, "dealWithResponse:FUN_SENDER_DPS2, sendDpsRet = " + dpsSendRep.status);
                }
            }
            break;
            case 35: {
                if (ret.reps instanceof DataTransferRep) {
                    DataTransferRep dataTransferRep = (DataTransferRep) ret.reps;
                    notifyDataTransferReport(dataTransferRep.value);
                }
                break;
            }
            case 32785: {
                // Device time requests become DevRequest types 0 and 1; onBusinessResult answers
                // them with commands 32785 (timestamp) and 32786 (calendar time).
                if (ret.reps instanceof Time1ReqRep && onBleDeviceRequestListener != null) {
                    DevRequest devRequest = new DevRequest(ret.sn, 0);
                    onBleDeviceRequestListener.onRequest(devRequest);
                }
                break;
            }
            case 32786: {
                if (ret.reps instanceof Time2ReqRep && onBleDeviceRequestListener != null) {
                    DevRequest devRequest = new DevRequest(ret.sn, 1);
                    onBleDeviceRequestListener.onRequest(devRequest);
                }
                break;
            }
            case 32787: {
                // Local time is answered straight away with packLocalTime, without asking the
                // listener.
                sendDataToDeviceWithNoCallback(32787, packLocalTime());
                break;
            }

            case 30: {
                if (ret.reps.success()) {
                    // Network status is forwarded as DevRequest type 2. onBusinessResult has no
                    // branch for type 2, so no frame is sent back for it.
                    if (ret.reps instanceof DeviceNetStatusRep) {
                        DeviceNetStatusRep rep = (DeviceNetStatusRep) ret.reps;
                        int netStatus = rep.status;
                        L.i(TAG, "handlerBusinessRet:FUN_RECEIVE_NET_STATUS =  status =  " + netStatus);
                        if (onBleDeviceRequestListener != null) {
                            DevRequest devRequest = new DevRequest(ret.sn, 2);
                            devRequest.setInput(netStatus);
                            onBleDeviceRequestListener.onRequest(devRequest);
                        }
                    }
                } else {
                    L.e(TAG, "dealWithResponse:FUN_RECEIVE_NET_STATUS parse error " + ret);
                }
                break;
            }

            case 96: {
                L.i(TAG, "dealWithResponse FUN_SENDER_QUERY_BOND_STATE");
                // Bond state reply to getBluetoothState (command 96).
                if (ret.reps instanceof BondStateRep) {
                    BondStateRep bondStateRep = (BondStateRep) ret.reps;
                    L.i(TAG, "on rep = " + bondStateRep.toString());
                    superQueryBondStateRetSuccess(bondStateRep);
                }
                break;
            }

            case 32789: {
                // Weather request: the device is acked with 0x00 at once, then the listener
                // receives the requested keys as JSON under type 5. The weather itself is sent
                // later through onBusinessResult as command 32790; a failed parse gets 0x01.
                if (ret.reps instanceof WeatherGetRep && ret.reps.success()) {
                    WeatherGetRep getRep = (WeatherGetRep) ret.reps;
                    sendDataToDeviceWithNoCallback(32789, new byte[]{0x00});
                    if (onBleDeviceRequestListener != null) {
                        DevRequest devRequest = new DevRequest(ret.sn, 5);
                        devRequest.setRequestParams(JSON.toJSONString(getRep.weatherKeys));
                        onBleDeviceRequestListener.onRequest(devRequest);
                    }
                } else {
                    sendErrorToDevice(32789);
                }
                break;
            }
            case 32791: {
                if (ret.reps instanceof WeatherOfSpecifiedLocation && ret.reps.success()) {
                    WeatherOfSpecifiedLocation locationRep = (WeatherOfSpecifiedLocation) ret.reps;
                    sendDataToDeviceWithNoCallback(32791, new byte[]{0x00});
                    if (onBleDeviceRequestListener != null) {
                        // Location type 1 maps to request type 4 and any other value to type 3;
                        // onBusinessResult answers both with commands 32791 and 32792.
                        DevRequest devRequest = new DevRequest(ret.sn, locationRep.locationType != 1 ? 3 : 4);
                        devRequest.setRequestParams(JSON.toJSONString(locationRep.weatherKeys));
                        onBleDeviceRequestListener.onRequest(devRequest);
                    }
                } else {
                    sendErrorToDevice(32791);
                }
                break;
            }
            case 32793: {
                // IoT data query: the reply echoes the sub command and type and carries status
                // 0x00. The listener gets the exchange parameters as request type 6.
                if (ret.reps instanceof IOTDataGetRep && ret.reps.success()) {
                    sendDataToDeviceWithNoCallback(32793, wrapIoTData((IOTDataGetRep) ret.reps, new byte[]{0x00}));
                    if (onBleDeviceRequestListener != null) {
                        DevRequest devRequest = new DevRequest(ret.sn, 6);
                        devRequest.setRequestParams(((IOTDataGetRep) ret.reps).exchange());
                        onBleDeviceRequestListener.onRequest(devRequest);
                    }
                } else {
                    sendDataToDeviceWithNoCallback(32793, wrapIoTData((IOTDataGetRep) ret.reps, new byte[]{0x01}));
                }
                break;
            }
            case 32794: {
                // IoT upload replies: status 0 finishes, 1 asks for the next packet, 2 and 3 are
                // errors, and any other value is ignored.
                if (ret.reps instanceof SendIOTDataRep) {
                    SendIOTDataRep sendRep = (SendIOTDataRep) ret.reps;
                    int sendStatus = sendRep.status;
                    L.i(TAG, "dealWithResponse:FUN_SENDER_IOT_DATA, status = " + sendStatus);
                    if (sendStatus == 0) {
                        superSendIOTInfoRetSuccess(110);
                    } else if (sendStatus == 1) {
                        sendIOTDataSubpackage();
                    } else if (sendStatus == 2) {
                        superSendIOTInfoRetError(110, 205110, "CODE_SDK_IOT_CHANNEL_SUBCONTRACT_ERROR");
                    } else if (sendStatus == 3) {
                        superSendIOTInfoRetError(110, 205111, "CODE_SDK_IOT_CHANNEL_SUBCONTRACT_UNKNOWN_ERROR");
                    }
                }
                break;
            }

            case 32795: {
                // App-data upload replies: same scheme as command 32794, except any status other
                // than 0 to 2 counts as the unknown error.
                if (ret.reps instanceof SendAppDataRep) {
                    SendAppDataRep appDataRep = (SendAppDataRep) ret.reps;
                    int status = appDataRep.status;
                    L.i(TAG, "dealWithResponse:FUN_SENDER_IOT_DATA, status = " + status);
                    if (status == 0) {
                        superSendIOTInfoRetSuccess(113);
                    } else if (status == 1) {
                        startTransferData2DeviceBySubPkg();
                    } else if (status == 2) {
                        superSendIOTInfoRetError(113, 205120, "CODE_SDK_BLE_RECEIVE_SUBPACKAGE_ERROR_MSG");
                    } else {
                        superSendIOTInfoRetError(113, 205121, "CODE_SDK_BLE_RECEIVE_SUBPACKAGE_UNKNOWN_ERROR_MSG");
                    }
                }
                break;
            }

            case 32796: {
                // Device data; only a successful GetDevDataRep is processed, and anything else
                // reports the unknown IoT error.
                if (ret.reps instanceof GetDevDataRep && ret.reps.success()) {
                    deal801CData(ret);
                } else {
                    superSendIOTInfoRetError(113, 205111, "CODE_SDK_IOT_CHANNEL_SUBCONTRACT_UNKNOWN_ERROR");
                }
                break;
            }
            case 33: {
                // Wi-Fi info replies are only logged, because sendActivateInfo and sendWifiInfo
                // already answered their callers when the write succeeded.
                if (ret.reps instanceof SendWiFiInfoRep) {
                    SendWiFiInfoRep rep = (SendWiFiInfoRep) ret.reps;
                    L.i(TAG, "dealWithResponse:FUN_SENDER_WIFI_INFO, sendStatus = " + rep.status);
                }
                break;
            }
            case 28: {
                if (ret.reps instanceof SendWiFiInfoRep) {
                    SendWiFiInfoRep rep2 = (SendWiFiInfoRep) ret.reps;
                    L.i(TAG, "dealWithResponse:FUN_SENDER_WIFI_INFO_2, sendStatus = " + rep2.status);
                }
                break;
            }
            case 27: {
                // Activation-info subpackage replies: status 1 sends the next packet through
                // sendActivatedInfoSubpackage.
                if (ret.reps instanceof SendDevActivateInfoRep) {
                    SendDevActivateInfoRep rep = (SendDevActivateInfoRep) ret.reps;
                    int status = rep.status;
                    L.i(TAG, "dealWithResponse:FUN_SENDER_DEVICE_ACTIVATE_INFO, status = " + status);
                    if (status == 0) {
                        superSendDeviceActivatedInfoRetSuccess();
                    } else if (status == 1) {
                        sendActivatedInfoSubpackage();
                    } else if (status == 2) {
                        superSendDeviceActivatedInfoRetError(205226, "SEND_DEV_ACTIVATE_INFO_SUBCONTRACT_ERROR");
                    } else if (status == 3) {
                        superSendDeviceActivatedInfoRetError(205227, "SEND_DEV_ACTIVATE_INFO_UNKNOWN_ERROR");
                    }
                }
                break;
            }
            case 26: {
                // Wi-Fi device info reply to fetchWifiDevInfoRet; a reply that is not successful
                // reports the fetch error.
                if (ret.reps instanceof WiFiDevInfoRep && ret.reps.success()) {
                    L.i(TAG, "dealWithResponse:FUN_SENDER_WIFI_INFO, WiFiDevInfoRep:" + JSONObject.toJSONString(ret.reps));
                    superFetchWifiDevInfoRetSuccess((WiFiDevInfoRep) ret.reps);
                } else {
                    superFetchWifiDeviceInfoRetError(205230, "CODE_SDK_230_FETCH_WIFI_DEVICE_INFO_ERROR");
                }
                break;
            }
            case 34: {
                // Wi-Fi configuration result. It is acked first, using the frame's own security
                // flag. Type 0 or 9 counts as activation success, and the raw type is passed on
                // either way.
                if (ret.reps instanceof WiFiConfigResultRep) {
                    sendReceiveAck(ret.flag);
                    WiFiConfigResultRep rep = (WiFiConfigResultRep) ret.reps;
                    int ackStatus = rep.type;
                    DeviceActivatorStatus activatorStatus = new DeviceActivatorStatus();
                    activatorStatus.activatorSuccess = ackStatus == 9 || ackStatus == 0;
                    activatorStatus.typeValue = ackStatus;
                    superWifiActivatorStatusCallBack(activatorStatus);
                }
                break;
            }

            case 64: {
                // ZigBee activation reply; the boolean status goes to the callback unchanged.
                if (ret.reps instanceof SimpleRep) {
                    SimpleRep simpleRep = (SimpleRep) ret.reps;
                    boolean sendStatus = simpleRep.status;
                    L.i(TAG, "dealWithResponse:FUN_SENDER_ZIG_BEE_ACTIVATE_INFO, sendStatus = " + sendStatus);
                    superSendZigBeeActivateInfoSuccess(sendStatus);
                }
                break;
            }

            case 65: {
                // Reply to sendZigBeeOldActivate (command 65), handled the same way as command 64.
                if (ret.reps instanceof SimpleRep) {
                    SimpleRep simpleRep = (SimpleRep) ret.reps;
                    boolean status = simpleRep.status;
                    L.i(TAG, "dealWithResponse:FUN_SENDER_ZIG_BEE_OLD_ACTIVATE, sendStatus = " + status);
                    superSendZigBeeOldActivateSuccess(status);
                }
                break;
            }

            case 32788: {
                // Summer-time request: the years the device asks for go to the listener as request
                // type 9, answered through onBusinessResult with command 32788.
                if (ret.reps instanceof GetSummerTimeRep && ret.reps.success()) {
                    GetSummerTimeRep summerTimeRep = (GetSummerTimeRep) ret.reps;
                    DevRequest devRequest = new DevRequest(ret.sn, 9);
                    devRequest.setRequestParams(summerTimeRep.yearsNum);
                    if (onBleDeviceRequestListener != null) {
                        onBleDeviceRequestListener.onRequest(devRequest);
                    }
                }
                break;
            }

            case 48: {
                // Voice control. Cmd 1 creates the audio manager on first use, restarts it and
                // records the dialog id and version before telling the listener, and it sets the
                // max size only when the content is a start-speech body. Cmds 2 to 4 are forwarded
                // to the listener, and other cmds are ignored.
                if (ret.reps instanceof AudioControlCmd && ret.reps.success()) {
                    AudioControlCmd rep = (AudioControlCmd) ret.reps;
                    int cmd = rep.cmd;
                    L.i(TAG, "dealWithResponse: FUN_AUDIO_CONTROL,  cmd = " + cmd);
                    if (cmd == 1) {
                        if (mAudioProcessManager == null) {
                            mAudioProcessManager = new AudioProcessManager();
                        }
                        mAudioProcessManager.start();
                        mAudioProcessManager.setDialogId(rep.contentData.getDialogId());
                        mAudioProcessManager.setVersion(rep.version);
                        if (rep.contentData instanceof AudioControlStartSpeech) {
                            AudioControlStartSpeech contentData = (AudioControlStartSpeech) rep.contentData;
                            mAudioProcessManager.setMaxSize(contentData.getMaxSize());
                            if (onLEAudioStatusListener != null) {
                                onLEAudioStatusListener.onSpeechStart(contentData);
                            }
                        }
                    } else if (cmd == 2) {
                        if (rep.contentData instanceof AudioControlProvideSpeech) {
                            AudioControlProvideSpeech provideSpeech = (AudioControlProvideSpeech) rep.contentData;
                            if (onLEAudioStatusListener != null) {
                                onLEAudioStatusListener.onSpeechProvided(provideSpeech);
                            }
                        }
                    } else if (cmd == 3) {
                        if (rep.contentData != null) {
                            if (onLEAudioStatusListener != null) {
                                onLEAudioStatusListener.onSpeechEndpoint(rep.contentData.getDialogId());
                            }

                        }
                    } else if (cmd == 4) {
                        if (rep.contentData != null) {
                            if (onLEAudioStatusListener != null) {
                                onLEAudioStatusListener.onSpeechStopped(rep.contentData.getDialogId());
                            }

                        }
                    }

                }
                break;
            }

            case 49: {
                if (ret.reps instanceof AudioData && ret.reps.success()) {
                    // Audio data that arrives before any start-speech command is dropped.
                    if (mAudioProcessManager == null) {
                        return;
                    }
                    AudioData audioData = (AudioData) ret.reps;
                    L.i(TAG, "dealWithResponse: FUN_RECEIVE_AUDIO_DATA = " + audioData);
                    // The ack is sent before the listener sees the data, so a slow listener does
                    // not delay the device.
                    if (audioData.needResponse()) {
                        sendDataToDeviceWithNoCallback(49, audioData.packAckData());
                    }

                    if (onLEAudioStatusListener != null) {
                        onLEAudioStatusListener.onAudioData(audioData);
                    }
                }
                break;
            }

            case 50: {
                // Audio recognition result replies: status 1 sends the next packet of the result;
                // 2 and 3 are errors.
                if (ret.reps instanceof AudioResultRep && ret.reps.success()) {
                    AudioResultRep rep = (AudioResultRep) ret.reps;
                    int status = rep.status;
                    L.i(TAG, "dealWithResponse:FUN_SENDER_AUDIO_RECOGNITION_RESULT, status = " + status);
                    if (status == 0) {
                        superSendLEAudioResultSuccess();
                    } else if (status == 1) {
                        sendAudioResultSubpackage();
                    } else if (status == 2) {
                        superSendLEAudioResultError(205127, "CODE_SDK_AUDIO_RESULT_SUBCONTRACT_ERROR_MSG");
                    } else if (status == 3) {
                        superSendLEAudioResultError(205128, "CODE_SDK_AUDIO_RESULT_SUBCONTRACT_UNKNOWN_ERROR_MSG");
                    }
                }
                break;
            }

            case 51: {
                // Alarm clock reply: any status other than 0 is reported as one setting error.
                if (ret.reps instanceof AudioAlarmClockRep && ret.reps.success()) {
                    AudioAlarmClockRep rep = (AudioAlarmClockRep) ret.reps;
                    int status = rep.status;
                    L.i(TAG, "dealWithResponse:FUN_SENDER_AUDIO_ALARM_CLOCK_SETTING, status = " + status);
                    if (status == 0) {
                        superSendAudioAlarmClockSettingResultSuccess();
                    } else {
                        superSendAudioAlarmClockSettingResultError(205139, "CODE_SDK_SEND_AUDIO_ALARM_CLOCK_SETTTING_ERROR");
                    }
                }
                break;
            }

            case 52: {
                // Token requirement reply: status 0 delivers the md5 token, 1 means the device has
                // none, and other values are ignored.
                if (ret.reps instanceof AudioTokenRequireRep && ret.reps.success()) {
                    AudioTokenRequireRep rep = (AudioTokenRequireRep) ret.reps;
                    int status = rep.status;
                    L.i(TAG, "dealWithResponse:FUN_SENDER_AUDIO_TOKEN_REQUIRE_RESULT, status = " + status);
                    if (status == 0) {
                        superSendAudioRequireTokenResultSuccess(rep.md5Token);
                    } else if (status == 1) {
                        superSendAudioRequireTokenResultError(205131, "CODE_SDK_AUDIO_RESULT_REQUIRE_TOKEN_NOT_EXIST_ERROR");
                    }
                }
                break;
            }

            case 54: {
                // Token delivery replies reuse AudioResultRep: status 1 sends the next packet of
                // the token.
                if (ret.reps instanceof AudioResultRep && ret.reps.success()) {
                    AudioResultRep rep = (AudioResultRep) ret.reps;
                    int status = rep.status;
                    L.i(TAG, "dealWithResponse:FUN_SENDER_AUDIO_TOKEN_DELIVERY, status = " + status);
                    if (status == 0) {
                        superSendAudioTokenDeliveryResultSuccess();
                    } else if (status == 1) {
                        sendLEAudioTokenSubpackage();
                    } else if (status == 2) {
                        superSendAudioTokenDeliveryResultError(205136, "CODE_SDK_AUDIO_RESULT_DELIVERY_TOKEN_ERROR");
                    } else if (status == 3) {
                        superSendAudioTokenDeliveryResultError(205137, "CODE_SDK_AUDIO_RESULT_DELIVERY_TOKEN_UNKNOWN_ERROR");
                    }
                }
                break;
            }

            case 53: {
                // Token report from the device. Status 0 delivers the token and then replies; 1
                // replies only and keeps waiting for more packets; 2 and 3 report errors without a
                // reply frame.
                if (ret.reps instanceof AudioTokenReportData && ret.reps.success()) {
                    L.i(TAG, "dealWithResponse:FUN_RECEIVER_AUDIO_TOKEN_REPORT");
                    AudioTokenReportData rep = (AudioTokenReportData) ret.reps;
                    int status = rep.receiveStatus;
                    if (status == 0) {
                        superReceiverAudioReportTokenResultSuccess(rep.tokenData);
                        sendSubcontractReplyFrame(rep, ret.code, 114);
                    } else if (status == 1) {
                        sendSubcontractReplyFrame(rep, ret.code, 114);
                    } else if (status == 2) {
                        superReceiverAudioReportTokenResultError(205134, "CODE_SDK_AUDIO_RESULT_REPORT_TOKEN__ERROR");
                    } else if (status == 3) {
                        superReceiverAudioReportTokenResultError(205133, "CODE_SDK_AUDIO_RESULT_REPORT_TOKEN_LENGTH_ERROR");
                    }
                }
                break;
            }

            case 55: {
                // Common command reply: status 0 is parsed into a response object, and any other
                // status is one error.
                if (ret.reps instanceof AudioCommonCommandRep && ret.reps.success()) {
                    AudioCommonCommandRep rep = (AudioCommonCommandRep) ret.reps;
                    int status = rep.status;
                    L.i(TAG, "dealWithResponse:FUN_SENDER_AUDIO_COMMON_COMMAND, status = " + status);
                    if (status == 0) {
                        AudioCommnonResponse response = AudioPacketBuilder.parseCommonCommandResponse(rep);
                        superSendAudioCommonCommandResultSuccess(response);
                    } else {
                        superSendAudioCommonCommandResultError(205140, "CODE_SDK_SEND_AUDIO_COMMON_COMMAND_ERROR");
                    }
                }
                break;
            }

        }
    }

    /**
     * Packet size for audio uploads: the audio manager's size when it is positive, otherwise the
     * device-info size. For example, a manager reporting 0 with a device size of 244 gives 244.
     */
    private int getAudioPacketMaxSize() {
        int audioPacketMaxSize = -1;
        if (mAudioProcessManager != null) {
            audioPacketMaxSize = mAudioProcessManager.getPacketMaxSize();
        }

        if (audioPacketMaxSize <= 0) {
            audioPacketMaxSize = packetMaxSize;
        }
        L.i(TAG, "getAudioPacketMaxSize: " + audioPacketMaxSize);
        return audioPacketMaxSize;
    }

    /**
     * Key 1 is the stored hex string decoded to bytes; it is an empty array when none is stored.
     */
    private byte[] getSecretKey1() {
        L.i(TAG, "getSecretKey1() called");
        String secretKey1 = securityRaw.secretKey1;
        if (!TextUtils.isEmpty(secretKey1)) {
            return BeaconTypeResolver.hexToBytes(secretKey1);
        }
        return new byte[0];
    }

    /**
     * IV for the key-1 device-info request, decoded from hex; it is an empty array when none is
     * stored.
     */
    private byte[] getSecretKey1Random() {
        byte[] bytes = new byte[0];
        String secretKey1Random = securityRaw.secretKey1Random;
        if (!TextUtils.isEmpty(secretKey1Random)) {
            return BeaconTypeResolver.hexToBytes(secretKey1Random);
        }
        return bytes;
    }

    /**
     * Key 2 = encode(base + srand), where the base is key 1 when newAuthKey is set, otherwise
     * encode(authKey bytes). Both inputs come from the device-info reply, so before it the result
     * is an empty array.
     */
    private byte[] getSecretKey2() {
        L.i(TAG, "getSecretKey2() called");
        if (securityRaw.srand == null || securityRaw.authKey == null) {
            return new byte[0];
        }
        byte[] value;
        if (securityRaw.newAuthKey) {
            value = getSecretKey1();
        } else {
            byte[] authKey = securityRaw.authKey.getBytes();
            value = PacketCodec.encode(authKey);
        }
        byte[] temp = BeaconTypeResolver.concat(value, securityRaw.srand);
        return PacketCodec.encode(temp);
    }

    /**
     * Key 4 = encode(UTF-8 loginKey). It needs no srand, so it can protect the device-info request
     * on connect type 0 before srand is known.
     */
    private byte[] getSecretKey4() {
        L.i(TAG, "getSecretKey4() called");
        String loginKey = getConnectParam().loginKey;
        if (TextUtils.isEmpty(loginKey)) {
            return new byte[0];
        }
        byte[] keyBytes = BeaconTypeResolver.toUtf8Bytes(loginKey);
        byte[] value = PacketCodec.encode(keyBytes);
        return value;
    }

    /**
     * Key 5 = encode(UTF-8 loginKey + srand). It is an empty array until device info supplies
     * srand or when there is no login key.
     */
    private byte[] getSecretKey5() {
        L.i(TAG, "getSecretKey5() called");
        String loginKey = getConnectParam().loginKey;
        if (TextUtils.isEmpty(loginKey) || securityRaw.srand == null) {
            return new byte[0];
        }
        byte[] keyBytes = BeaconTypeResolver.toUtf8Bytes(loginKey);
        byte[] randomKey = BeaconTypeResolver.concat(keyBytes, securityRaw.srand);
        byte[] value = PacketCodec.encode(randomKey);
        return value;
    }

    /**
     * Authentication needs the server-side actions, which only a Protocol4RequestDelegate
     * provides. Any other delegate fails the connection with code -1 and returns null.
     */
    private IP4SuperSecurityAction getSuperSecurityAction() {
        boolean _delegate = mConnectOpt.getDelegate() instanceof Protocol4RequestDelegate;
        if (_delegate) {
            return ((Protocol4RequestDelegate) mConnectOpt.getDelegate()).getSuperSecurityAction();
        } else {
            L.e(TAG, "SuperSecurityAction is null");
            deviceConnectError(-1, "SuperSecurityAction is null");
            return null;
        }
    }

    /**
     * Turns the result into one payload and creates its packet sender only when the builder yields
     * a payload.
     */
    private void handleAudioResultByType(LEAudioResult result) {
        byte[] payload = AudioPacketBuilder.buildResultPayload(result);
        if (payload != null) {
            mLEAudioResultMultiPacketHelper = new SubpackageSender.SubpackageSenderBuilder().setMaxSize(getAudioPacketMaxSize())
                    .setData(payload).build();
        }
    }

    /**
     * 返回本地时间加密钥的字节数据
     */
    private byte[] packLocalTime() {
        // Layout: year minus 2000, month (Calendar months start at 0, hence +1), day, hour,
        // minute, second, weekday. Java's Sunday 1 to Saturday 7 becomes 0 to 6.
        Calendar calendar = Calendar.getInstance();
        byte[] timeBytes = new byte[7];
        int year = calendar.get(Calendar.YEAR) - 2000;
        timeBytes[0] = (byte) (year & 0xFF);
        timeBytes[1] = (byte) ((calendar.get(Calendar.MONTH) + 1) & 0xFF);
        timeBytes[2] = (byte) (calendar.get(Calendar.DAY_OF_MONTH) & 0xFF);
        timeBytes[3] = (byte) (calendar.get(Calendar.HOUR_OF_DAY) & 0xFF);
        timeBytes[4] = (byte) (calendar.get(Calendar.MINUTE) & 0xFF);
        timeBytes[5] = (byte) (calendar.get(Calendar.SECOND) & 0xFF);
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        int localWeek = week - 1;
        timeBytes[6] = (byte) (localWeek & 0xFF);
        // Seven time bytes followed by the UTF-8 key bytes form the payload.
        byte[] data = BeaconTypeResolver.concat(timeBytes, BeaconTypeResolver.toUtf8Bytes(KeyProvider.getKey()));
        String str = BeaconTypeResolver.bytesToHex(data);
        saveBatchData("packLocalTime:" + str);
        return data;
    }

    /**
     * 回复设备DP上报
     */
    private void replyDpsReportAck(int code, int sn, int version, int sn2, int type, int type2, boolean valid) {

        // Six bytes: version, the 2-byte report sn, both type bytes, then 0 for a valid or 1 for
        // an invalid report. setAckSn ties the ack to the device frame's sn.
        List<byte[]> dataList = new ArrayList<>();
        dataList.add(new byte[]{(byte) version});
        dataList.add(BeaconTypeResolver.shortToBytes(sn2));
        dataList.add(new byte[]{(byte) type, (byte) type2, valid ? (byte) 0 : (byte) 1});

        byte[] data = BeaconTypeResolver.concatAll(dataList);
        addXRequest(new X2Request.Builder()
                .setAckSn(sn)
                .setCode(code)
                .setInput(data)
                .setGattMtu2(mGattMTU)
                .setInputLength(data.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new TaggedRequestLogger(TAG)).build());
    }

    private void requestOTA() {
        // Opens the OTA chain with command 12, whose only payload byte is the upgrade type; the
        // reply branch for code 12 continues it.
        byte[] upgradeData = new byte[]{(byte) otaV2DataModel.getUpgradeType()};
        addXRequest(new X2Request.Builder()
                .setAckSn(0)
                .setCode(12)
                .setInput(upgradeData)
                .setGattMtu2(mGattMTU)
                .setInputLength(upgradeData.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new TaggedRequestLogger(TAG)).build());
    }

    /**
     * A single 0x01 byte tells the device its request under this command failed.
     */
    private void sendErrorToDevice(int cmdReceiveWeather) {
        sendDataToDeviceWithNoCallback(cmdReceiveWeather, new byte[]{0x01});
    }

    /**
     * Reports progress before each chunk. Chunks go as command 15, written without response, yet
     * the flow still waits for the device's code 15 reply before sending the next one. With no
     * chunk left, command 16 closes the transfer.
     */
    private void sendOTAData() {
        onOtaPercentUpdate(otaV2DataModel.getPercent());
        L.i(TAG, "[send] sendOTAData3 percent = " + otaV2DataModel.getPercent()
                + "%, index = " + otaV2DataModel.getIndex());
        byte[] data = otaV2DataModel.nextChunk();
        XRequest x2Request;
        if (data != null) {
            x2Request = new X2Request.Builder()
                    .setAckSn(0)
                    .setCode(15)
                    .setInput(data)
                    .setGattMtu2(mGattMTU)
                    .setInputLength(data.length)
                    .setSecretKey(getSecretKey5())
                    .setSecurityFlag(5)
                    .setResponse(new TaggedRequestLogger(TAG))
                    .build();
            // Write without response is set on chunk frames only; the closing command 16 keeps the
            // normal write.
            x2Request.setWriteNoRsp(true);
        } else {
            byte[] upgradeData = new byte[]{(byte) otaV2DataModel.getUpgradeType()};
            x2Request = new X2Request.Builder()
                    .setAckSn(0)
                    .setCode(16)
                    .setInput(upgradeData)
                    .setGattMtu2(mGattMTU)
                    .setInputLength(upgradeData.length)
                    .setSecretKey(getSecretKey5())
                    .setSecurityFlag(5)
                    .setResponse(new TaggedRequestLogger(TAG))
                    .build();

        }
        addXRequest(x2Request);
    }

    /**
     * Command 13 carries the firmware information built by the data model for the product id.
     */
    private void sendOTAInfo() {
        byte[] data = otaV2DataModel.buildInfoPayload(mBleOtaParam.productId);
        addXRequest(new X2Request.Builder()
                .setAckSn(0)
                .setCode(13)
                .setInput(data)
                .setGattMtu2(mGattMTU)
                .setInputLength(data.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new TaggedRequestLogger(TAG))
                .build());
    }

    /**
     * Three bytes: the upgrade type followed by the 2-byte resume index from the file-info reply.
     */
    private void sendOTAOffset(int index) {
        byte[] offset = new byte[]{(byte) otaV2DataModel.getUpgradeType()};
        byte[] offset2 = BeaconTypeResolver.shortToBytes(index);
        offset = BeaconTypeResolver.concat(offset, offset2);
        addXRequest(new X2Request.Builder()
                .setAckSn(0)
                .setCode(14)
                .setInput(offset)
                .setGattMtu2(mGattMTU)
                .setInputLength(offset.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new TaggedRequestLogger(TAG))
                .build());
    }

    /**
     * IoT upload timeout (message 110): removing the message first means only the newest packet's
     * 10 seconds count.
     */
    private void sendTimeOutMessage() {
        mHandler.removeMessages(110);
        mHandler.sendEmptyMessageDelayed(110, 10000L);
    }

    /**
     * 向设备下发时间：年(减2000)、月、日、时、分、秒、星期，后接密钥
     */
    private void sendTimeToDevice(long millis, int ackSn) {
        // Subtracting the default zone's offset makes the fields read as UTC. For a zone 8 hours
        // ahead, 14:00 local is sent as 06:00.
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(millis);
        int offset = TimeZone.getDefault().getOffset(millis);
        ca.add(Calendar.MILLISECOND, -offset);
        byte[] timeBytes = new byte[7];
        int year = ca.get(Calendar.YEAR) - 2000;
        timeBytes[0] = (byte) (year & 0xFF);
        timeBytes[1] = (byte) ((ca.get(Calendar.MONTH) + 1) & 0xFF);
        timeBytes[2] = (byte) (ca.get(Calendar.DAY_OF_MONTH) & 0xFF);
        timeBytes[3] = (byte) (ca.get(Calendar.HOUR_OF_DAY) & 0xFF);
        timeBytes[4] = (byte) (ca.get(Calendar.MINUTE) & 0xFF);
        timeBytes[5] = (byte) (ca.get(Calendar.SECOND) & 0xFF);
        int week = ca.get(Calendar.DAY_OF_WEEK);
        int localWeek = week - 1;
        timeBytes[6] = (byte) (localWeek & 0xFF);
        byte[] timeUtf8Key = BeaconTypeResolver.concat(timeBytes, BeaconTypeResolver.toUtf8Bytes(KeyProvider.getKey()));
        addXRequest(new X2Request.Builder()
                .setAckSn(ackSn)
                .setCode(32786)
                .setGattMtu2(mGattMTU)
                .setInput(timeUtf8Key)
                .setInputLength(timeUtf8Key.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new TaggedRequestLogger(TAG)).build());
    }

    /**
     * Pads the millisecond timestamp with leading zeros to 13 digits, e.g. 123 becomes
     * "0000000000123"; a longer value is sent unchanged. The key bytes follow.
     */
    private void sendTimestampToDevice(long timestamp, int ackSn) {
        StringBuilder timeStr = new StringBuilder(String.valueOf(timestamp));
        int len = String.valueOf(timestamp).length();
        for (int i = len; i < 13; i++) {
            timeStr.insert(0, "0");
        }
        String str = timeStr.toString();
        byte[] timeStamp = BeaconTypeResolver.toUtf8Bytes(str);
        timeStamp = BeaconTypeResolver.concat(timeStamp, BeaconTypeResolver.toUtf8Bytes(KeyProvider.getKey()));
        addXRequest(new X2Request.Builder()
                .setAckSn(ackSn)
                .setCode(32785)
                .setGattMtu2(mGattMTU)
                .setInput(timeStamp)
                .setInputLength(timeStamp.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new TaggedRequestLogger(TAG)).build());
    }

    /**
     * Opens the bulk data channel once. It records the address and direction, marks the channel
     * running, sends command 7 with {0x00, type}, tells the listener and arms the 10-second
     * timeout 111. While a channel runs, an app request fails with "on using" and a device request
     * is ignored.
     */
    private void startDataChannel(int type, boolean isDeviceSend) {
        L.i(TAG, "[DATA_CHANNEL] startDataChannel" + ",type:" + type + ",isDeviceSend:" + isDeviceSend);
        if (!isDataChannelRunning()) {
            L.i(TAG, "[DATA_CHANNEL] startDataChannel" + " , send data to device");
            v4ChannelDataCache.setAddress(mConnectOpt.getAddress());
            v4ChannelDataCache.isDeviceSend = isDeviceSend;
            setDataChannelRunning(true);
            sendEmptyParamToDevice(type, 7);
            if (onV4DataChannelRequestListener != null) {
                onV4DataChannelRequestListener.onStartRequest(type);
            }
            mHandler.sendEmptyMessageDelayed(111, 10000L);
        } else if (!isDeviceSend) {
            L.i(TAG, "[DATA_CHANNEL] startDataChannel" + " return by using error");
            onDataChannelError(205708, "CHANNEL_ON_USING");
        }
    }

    /**
     * Device-started variant of startDataChannel; a busy channel makes it return without an error.
     */
    private void startDataChannelByDevice(int type) {
        L.i(TAG, "[DATA_CHANNEL] startDataChannelByDevice" + ",type:" + type);
        startDataChannel(type, true);
    }

    /**
     * 发送鉴权第一步 - 发送服务器证书中的App公钥
     */
    private void step1SendServerCert(boolean noCert, SecurityCertBean bizResult) {
        // Certificate = version 0x01 + public key + CA signature, each hex-decoded. Without a
        // certificate a single 0x00 is sent. Connect type 1 signs with key 2 (flag 2) and every
        // other type with key 5 (flag 5), the same choice steps 2 and 3 use.
        L.i(TAG, "step1SendServerCert noCert:" + noCert);
        setFetchDeviceInfoTimeout();
        byte[] cert;
        if (noCert) {
            cert = new byte[]{0x00};
        } else {
            // cert = 版本号 + publicKey + CA签名
            byte[] version = new byte[]{0x01};
            byte[] publicKey = BeaconTypeResolver.hexToBytes(bizResult.getPublicKey());
            byte[] caSignature = BeaconTypeResolver.hexToBytes(bizResult.getCaSignature());
            List<byte[]> list = new ArrayList<>(3);
            list.add(version);
            list.add(publicKey);
            list.add(caSignature);
            cert = BeaconTypeResolver.concatAll(list);
        }
        L.i(TAG, "step1SendServerCert() called with: cert = [" + BeaconTypeResolver.bytesToHex(cert) + "]");
        byte[] key = mConnectOpt.getConnectType() == 1
                ? getSecretKey2() : getSecretKey5();
        int keyType = mConnectOpt.getConnectType() == 1
                ? 2 : 5;
        addXRequest(new X2Request.Builder()
                .setCode(21)
                .setGattMtu2(mGattMTU)
                .setInput(cert)
                .setInputLength(cert.length)
                .setSecretKey(key)
                .setSecurityFlag(keyType)
                .setResponse(new TaggedRequestLogger(TAG)).build());
    }

    /**
     * 调用服务端加密
     */
    private void step2EncryptDataByServerCert(String random) {
        // The server encrypts the device random; its result becomes the step 2 frame, and a
        // failure ends the connection with the step-2 server code.
        L.i(TAG, "step2EncryptDataByServerCert random:" + random);
        IP4SuperSecurityAction superSecurityAction = getSuperSecurityAction();
        if (superSecurityAction == null) {
            return;
        }
        superSecurityAction.encryptRandom(random, new ITuyaResultCallback<String>() {
            @Override
            public void onSuccess(String bizResult) {
                step2SendServerCertEncryptData(bizResult);


            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                L.e(TAG, " step2EncryptDataByServerCert onFailure() called with: getErrorCode = [" + errorCode + "], getErrorMsg = [" + errorMsg + "]");
                deviceConnectError(205208, "AUTH_STEP2_SERVER_ERROR");

            }
        });
    }

    /**
     * 发送鉴权第二步 - 发送服务端加密的数据给设备
     *
     * @param encryptData 由服务端加密的从设备获取的random
     */
    private void step2SendServerCertEncryptData(String encryptData) {
        // Payload = version 0x00 + the hex-decoded server ciphertext.
        setFetchDeviceInfoTimeout();
        byte[] version = new byte[]{0x00};
        byte[] encryptData2 = BeaconTypeResolver.hexToBytes(encryptData);
        byte[] input = BeaconTypeResolver.concat(version, encryptData2);
        L.i(TAG, "step2SendServerCertEncryptData() called with: input = [" + BeaconTypeResolver.bytesToHex(input) + "]");
        byte[] key = mConnectOpt.getConnectType() == 1
                ? getSecretKey2() : getSecretKey5();
        int keyType = mConnectOpt.getConnectType() == 1
                ? 2 : 5;
        addXRequest(new X2Request.Builder()
                .setCode(22)
                .setGattMtu2(mGattMTU)
                .setInput(input)
                .setInputLength(input.length)
                .setSecretKey(key)
                .setSecurityFlag(keyType)
                .setResponse(new TaggedRequestLogger(TAG)).build());
    }

    /**
     * 调用服务端验证
     */
    private void step3AuthDeviceCertByServer(String encryptData) {
        // The server checks the device certificate against this connection's uuid and returns a
        // random. An empty random counts as a failure, like an error callback.
        L.i(TAG, "step3AuthDeviceCertByServer random:" + encryptData);
        IP4SuperSecurityAction superSecurityAction = getSuperSecurityAction();
        if (superSecurityAction == null) {
            return;
        }
        String uuid = getConnectParam().uuid;
        superSecurityAction.validateDeviceCert(encryptData, uuid,
                new ITuyaResultCallback<String>() {
                    @Override
                    public void onSuccess(String bizResult) {
                        L.i(TAG, "validateDeviceCertByServer bizResult:" + bizResult);
                        serverRandom = bizResult;
                        if (TextUtils.isEmpty(bizResult)) {
                            deviceConnectError(205210, "AUTH_STEP3_SERVER_ERROR");
                            return;
                        }

                        step3SendServerRandom(bizResult);

                    }

                    @Override
                    public void onError(String errorCode, String errorMsg) {
                        L.e(TAG, "validateDeviceCertByServer onFailure() called with: getErrorCode = [" + errorCode + "], getErrorMsg = [" + errorMsg + "]");
                        deviceConnectError(205210, "AUTH_STEP3_SERVER_ERROR");

                    }
                });

    }

    /**
     * 发送鉴权第三步 - 发送服务端随机数
     *
     * @param encryptData 服务端随机数
     */
    private void step3SendServerRandom(String encryptData) {
        // Payload = version 0x00 + the hex-decoded server random.
        setFetchDeviceInfoTimeout();
        byte[] version = new byte[]{0x00};
        byte[] encryptData2 = BeaconTypeResolver.hexToBytes(encryptData);
        byte[] input = BeaconTypeResolver.concat(version, encryptData2);
        L.i(TAG, "step3SendServerRandom() called with: input = [" + BeaconTypeResolver.bytesToHex(input) + "]");
        byte[] key = mConnectOpt.getConnectType() == 1
                ? getSecretKey2() : getSecretKey5();
        int keyType = mConnectOpt.getConnectType() == 1
                ? 2 : 5;
        addXRequest(new X2Request.Builder()
                .setCode(23)
                .setGattMtu2(mGattMTU)
                .setInput(input)
                .setInputLength(input.length)
                .setSecretKey(key)
                .setSecurityFlag(keyType)
                .setResponse(new TaggedRequestLogger(TAG)).build());
    }

    /**
     * 鉴权第四步 - 由服务端验证设备返回的serverSign
     *
     * @param encryptData 设备返回的serverSign
     */
    private void step4AuthServerCertEncryptData(String encryptData) {
        // The server verifies the device's signature of its random. Only a true result with the
        // held device info completes the connection; everything else fails with the step-4 server
        // code.
        L.i(TAG, "step4AuthServerCertEncryptData serverEncryptRandom:" + encryptData);
        IP4SuperSecurityAction superSecurityAction = getSuperSecurityAction();
        if (superSecurityAction == null) {
            return;
        }
        superSecurityAction.validateDeviceCertCorrect(getConnectParam().uuid,
                serverRandom, encryptData, new ITuyaResultCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean bizResult) {
                        L.i(TAG, "onSuccess() called wit, bizResult = [" + bizResult + "]");
                        if (bizResult && tempDeviceInfoRep != null) {
                            superFetchDeviceInfoRetSuccess(tempDeviceInfoRep);
                            tempDeviceInfoRep = null;
                            return;
                        }
                        deviceConnectError(205212, "AUTH_STEP4_SERVER_ERROR");
                    }


                    @Override
                    public void onError(String bizCode, String bizMsg) {
                        L.e(TAG, "step4AuthServerCertEncryptData onFailure() called with: getErrorCode = [" + bizCode + "], getErrorMsg = [" + bizMsg + "]");
                        deviceConnectError(205212, "AUTH_STEP4_SERVER_ERROR");

                    }
                });
        // The field is cleared once its value has been passed into the call; the callback does not
        // read it.
        serverRandom = null;
    }

    /**
     * Reply to an IoT query: sub command bytes, type byte, the length of the status bytes, then
     * the status bytes. Returns null if either argument is null.
     */
    private byte[] wrapIoTData(IOTDataGetRep rep, byte[] errState) {
        if (rep == null || errState == null) {
            return null;
        }
        List<byte[]> byteList = new ArrayList<>();
        byte[] param = BeaconTypeResolver.toBytes(rep.sub_cmd);
        byte[] type = new byte[]{(byte) rep.type};
        byteList.add(param);
        byteList.add(type);
        byteList.add(BeaconTypeResolver.toBytes(errState.length));
        byteList.add(errState);
        return BeaconTypeResolver.concatAll(byteList);
    }

    /**
     * GATT notification entry: the frame is parsed, and only a complete, non-null result is
     * dispatched.
     */
    @Override
    public void onFrameReceived(UUID serviceUuid, UUID characterUuid, byte[] content) {
        Ret ret = receiver.parseFrame(content);
        if (ret != null) {
            onReceiveData(ret);
        }
    }

    /**
     * A result that did not parse successfully is replaced by a bare Reps, so every branch that
     * checks for a specific reply type skips it.
     */
    public void onReceiveData(Ret ret) {
        if (!ret.reps.success()) {
            L.e(TAG, "onReceiveData: not success  = " + ret.reps);
            ret.reps = new Reps();
        }
        dealWithResponse(ret);
    }

    /**
     * Answers the listener's DevRequests raised in dealWithResponse. Type 0 sends a timestamp
     * (32785) and type 1 calendar time (32786). Types 5, 3 and 4 send a single status byte or the
     * weather bytes (32789/32790, 32791/32792), and type 9 sends summer-time data (32788). Inputs
     * of the wrong class are skipped.
     */
    @Override
    public void onBusinessResult(DevRequest req, ActionResponse<Boolean> response) {
        if (req.getDr_code() == 0) {
            if (req.getInput() instanceof Long) {
                sendTimestampToDevice((Long) req.getInput(), req.getReq_sn());
            }
        } else if (req.getDr_code() == 1) {
            if (req.getInput() instanceof Long) {
                sendTimeToDevice((Long) req.getInput(), req.getReq_sn());
            }
        } else if (req.getDr_code() == 5) {
            if (req.getInput() instanceof Byte) {
                sendDataToDeviceWithNoCallback(32789, new byte[]{(Byte) req.getInput()});
            } else if (req.getInput() instanceof byte[]) {
                sendDataToDeviceWithNoCallback(32790, (byte[]) req.getInput());
            }
        } else if (req.getDr_code() == 3 || req.getDr_code() == 4) {
            if (req.getInput() instanceof Byte) {
                sendDataToDeviceWithNoCallback(32791, new byte[]{(Byte) req.getInput()});
            } else if (req.getInput() instanceof byte[]) {
                sendDataToDeviceWithNoCallback(32792, (byte[]) req.getInput());
            }
        } else if (req.getDr_code() == 9) {
            // Type 9 expects byte[] input; it is cast without a type check.
            sendDataToDeviceWithNoCallback(32788, (byte[]) req.getInput());
        }
    }


    /**
     * Builds the connection with the communication and notification characteristics, this delegate
     * as notify and status listener, and the MTU chosen below.
     */
    @Override
    public ConnectBuilder assembleConnectBuilder() {
        int phyConnectTimeout = mConnectOpt.getPhyConnectTimeout();
        boolean autoConnect = mConnectOpt.isAutoConnect();
        int mtu = MAX_MTU;
        try {
            String model = Build.MODEL.toUpperCase();
            Build.BRAND.toUpperCase();
            boolean equals = TextUtils.equals("M2004J7BC", model);
            if (equals) {
                mtu = 23;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mtu = 23;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mtu = MAX_MTU;
        }
        ConnectBuilder builder = new ConnectBuilder.Builder()
                .setAddress(mConnectOpt.getAddress())
                .addCommunicationService(new ConnectOptions.TuyaUUID(BleUuids.commServiceUuid, BleUuids.commCharacterUuid))
                .addNotificationService(new ConnectOptions.TuyaUUID(BleUuids.notifyServiceUuid, BleUuids.notifyCharacterUuid))
                .setNotifyDelegate(this)
                .setTimeout(phyConnectTimeout)
                .setAutoConnect(autoConnect)
                .setMtu(mtu)
                .setStatusChangedListener(this)
                .build();

        return builder;
    }

    /**
     * Every queued request defaults to the communication characteristic. X2Requests also get the
     * current GATT MTU, including builders that never called setGattMtu2.
     */
    @Override
    public void addXRequest(XRequest request) {
        if (request.getServiceUuid() == null) {
            request.setServiceUuid(BleUuids.commServiceUuid);
            request.setCharacterUuid(BleUuids.commCharacterUuid);
        }
        if (request instanceof X2Request) {
            ((X2Request) request).setGattMtu(mGattMTU);
        }
        super.addXRequest(request);
    }

    /**
     * Pairing payload: the uuid bytes, the loginKey, the devId padded to 22 bytes, an encryption
     * flag, and optionally a 16-byte security key. Connect type 2 sends 6 zero login bytes and 22
     * zero devId bytes. The success result arrives in the code 1 reply, not in this callback.
     */
    @Override
    public void pairDevice() {
        setPairDeviceTimeout();
        ConnectParam params = getConnectParam();
        byte[] uuid = UuidCodec.uuidToBytes(params.uuid);
        byte[] loginKey = null;
        byte[] devId = null;
        if (mConnectOpt.getConnectType() == 2) {
            loginKey = new byte[6];
            devId = new byte[22];
            Arrays.fill(loginKey, (byte) 0x00);
            Arrays.fill(devId, (byte) 0x00);
        } else {
            loginKey = BeaconTypeResolver.toUtf8Bytes(params.loginKey);
            devId = BeaconTypeResolver.toUtf8Bytes(params.devId);
        }
        // Assumes devId is at most 22 bytes: a 20-byte id gets 2 zero bytes, and a longer id makes
        // the size negative so the allocation throws.
        byte[] remain = new byte[22 - devId.length];//如果devId长度不足22 则补0
        Arrays.fill(remain, (byte) 0x00);

        // 0x10 marks beacon security as enabled, 0x00 as disabled.
        byte[] isEncrypt = securityRaw.securityEnabled ? new byte[]{0x10} : new byte[]{0x00};

        byte[] secretKey = null;
        if (!TextUtils.isEmpty(securityRaw.securityKey)) {
            secretKey = BeaconTypeResolver.hexToBytes(securityRaw.securityKey);
        }

        List<byte[]> datas = new ArrayList<>();
        datas.add(uuid);
        datas.add(loginKey);
        datas.add(devId);
        datas.add(remain);
        datas.add(isEncrypt);

        // The key is appended only with security enabled. A 12-byte key gets 4 zero bytes to reach
        // 16.
        if (securityRaw.securityEnabled && secretKey != null) {
            datas.add(secretKey);
            if (BEACON_KEY_LEN > secretKey.length) {
                byte[] remainSecretKey = new byte[BEACON_KEY_LEN - secretKey.length];//如果securityKey长度不足16 则补0
                Arrays.fill(remainSecretKey, (byte) 0x00);
                datas.add(remainSecretKey);
            }
        }

        byte[] data = BeaconTypeResolver.concatAll(datas);
        // Connect type 0 signs with key 5 (flag 5), others with key 2 (flag 2). A write error on
        // either path reports a pairing failure.
        addXRequest(mConnectOpt.getConnectType() == 0
                ? new X2Request.Builder().setAckSn(0).setCode(1)
                .setInput(data).setGattMtu2(mGattMTU)
                .setInputLength(data.length).setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new XResponse() {
                    @Override
                    public void onCommandSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        superSenderPairFailure();
                    }
                })
                .build()
                : new X2Request.Builder().setAckSn(0).setCode(1)
                .setInput(data).setGattMtu2(mGattMTU)
                .setInputLength(data.length).setSecretKey(getSecretKey2())
                .setSecurityFlag(2)
                .setResponse(new XResponse() {
                    @Override
                    public void onCommandSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        superSenderPairFailure();
                    }
                })
                .build());
    }


    /**
     * Maps a security flag to its key: 1, 2, 4 and 5 are supported, and any other flag yields
     * null.
     */
    @Override
    public byte[] getSecretKey(int securityFlag) {
        byte[] secretKey = null;
        if (securityFlag == 1) {
            secretKey = getSecretKey1();
        } else if (securityFlag == 2) {
            secretKey = getSecretKey2();
        } else if (securityFlag == 4) {
            secretKey = getSecretKey4();
        } else if (securityFlag == 5) {
            secretKey = getSecretKey5();
        }
        return secretKey;
    }

    /**
     * Device-info request carrying the current GATT MTU. Connect type 0 uses key 4 without an IV,
     * since srand is not known yet; other types use key 1 with its stored random as IV. The reply
     * is handled in the code 0 branch.
     */
    @Override
    public void fetchDeviceInfoRet() {
        setFetchDeviceInfoTimeout();
        byte[] secretKey;
        byte[] secretKeyRandom;
        int keyType;
        if (mConnectOpt.getConnectType() == 0) {
            secretKey = getSecretKey4();
            secretKeyRandom = null;
            keyType = 4;
        } else {
            secretKey = getSecretKey1();
            secretKeyRandom = getSecretKey1Random();
            keyType = 1;
        }
        byte[] mtuData = BeaconTypeResolver.toBytes(mGattMTU);
        addXRequest(new X2Request.Builder()
                .setAckSn(0)
                .setCode(0)
                .setInput(mtuData)
                .setInputLength(mtuData.length)
                .setSecretKey(secretKey)
                .setIv(secretKeyRandom)
                .setGattMtu2(mGattMTU)
                .setSecurityFlag(keyType)
                .setResponse(new XResponse() {
                    @Override
                    public void onCommandSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {
                        superFetchDeviceInfoRetFailure();
                    }
                })
                .build());

    }

    /**
     * super.otaDevice runs first because it sets mBleOtaParam, whose type the data model reads.
     */
    @Override
    public void otaDevice(BleOtaParam bleOta, ActionOtaResponse otaResponse) {
        super.otaDevice(bleOta, otaResponse);
        otaV2DataModel = new OtaDataModel(mBleOtaParam.type, bleOta.version, bleOta.firmwareData);
        requestOTA();
    }

    /**
     * Empty-payload reset. The caller is answered when the write succeeds; the device's code 6
     * reply is only logged.
     */
    @Override
    public void resetDevice(ActionResponse<Boolean> response) {
        addXRequest(new X2Request.Builder()
                .setAckSn(0)
                .setCode(6).setInput(new byte[0])
                .setInputLength(0)//长度0
                .setGattMtu2(mGattMTU).setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new XResponse() {
                    @Override
                    public void onCommandSuccess() {
                        L.i(TAG, "onCommandSuccess() called");
                        if (response != null) {
                            response.onSuccess(true);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        if (response != null) {
                            response.onError(205200, "SEND_COMMAND_ERROR");
                        }
                    }
                })
                .build());
    }

    /**
     * Empty-payload unbind; as with reset, the code 5 reply is only logged.
     */
    @Override
    public void unbindDevice(ActionResponse<Boolean> response) {
        addXRequest(new X2Request.Builder()
                .setAckSn(0)
                .setCode(5)
                .setInput(new byte[0])
                .setInputLength(0)//长度0
                .setGattMtu2(mGattMTU).setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new XResponse() {
                    @Override
                    public void onCommandSuccess() {
                        L.i(TAG, "onCommandSuccess() called");
                        if (response != null) {
                            response.onSuccess(true);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        if (response != null) {
                            response.onError(205200, "SEND_COMMAND_ERROR");
                        }
                    }
                })
                .build());
    }

    /**
     * One byte per DP id: a null list sends an empty query, null entries become 0, and ids above
     * 255 keep only their low byte (300 becomes 44).
     */
    @Override
    public void queryDps(DpsQueryDp dpsQueryDp, ActionResponse<Boolean> response) {
        if (null == dpsQueryDp.dpIdList) {
            dpsQueryDp.dpIdList = new ArrayList<>();
        }
        List<Integer> quireList = dpsQueryDp.dpIdList;
        byte[] dataIds = new byte[quireList.size()];
        for (int i = 0; i < quireList.size(); i++) {
            dataIds[i] = (byte) (quireList.get(i) == null ? 0 : quireList.get(i));
        }
        addXRequest(new X2Request.Builder()
                .setAckSn(0)
                .setCode(3)
                .setInput(dataIds)
                .setInputLength(dataIds.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new XResponse() {
                    @Override
                    public void onCommandSuccess() {
                        if (response != null) {
                            response.onSuccess(true);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (response != null) {
                            response.onError(205200, "SEND_COMMAND_ERROR");
                        }
                    }
                })
                .build());
    }

    /**
     * Null or empty data fails with PARAM_ERROR before anything is sent.
     */
    @Override
    public void publishTransferData(byte[] data, IResultCallback response) {
        if (data == null || data.length == 0) {
            if (response != null) {
                response.onError(String.valueOf(205202), "PARAM_ERROR");
            }
            return;
        }
        addXRequest(new X2Request.Builder()
                .setAckSn(0)
                .setCode(35)
                .setGattMtu2(mGattMTU)
                .setInput(data)
                .setInputLength(data.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new XResponse() {
                    @Override
                    public void onCommandSuccess() {
                        if (response != null) {
                            response.onSuccess();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        if (response != null) {
                            response.onError(String.valueOf(205200), "SEND_COMMAND_ERROR");
                        }
                    }
                })
                .build());
    }

    /**
     * Sends the same local-time frame as the answer to the device's own time request (32787),
     * without waiting for one.
     */
    @Override
    public void publishSystemTime() {
        sendDataToDeviceWithNoCallback(32787, packLocalTime());
    }

    /**
     * Rejects a missing list, no ids, or any value longer than 0xFFFF bytes before dpsSn changes,
     * so a rejected call uses up no sequence number.
     */
    @Override
    public void publishDps(DpsCombine dps, ActionResponse<Boolean> response) {
        L.i(TAG, "publishDps: ");
        if (null == dps.dpIdList || null == dps.dpTypeList || null == dps.valueList || 0 == dps.dpIdList.size()) {
            L.e(TAG, "sendDps dpIdList is empty");
            if (response != null) {
                response.onError(205203, "DPS_IS_INVALID");
            }
            return;
        }
        for (RequestPackage requestPackage : dps.valueList) {
            if (requestPackage.getLen() > 0xFFFF) {
                L.e(TAG, "sendDps dp value is overlength");
                if (response != null) {
                    response.onError(205203, "DPS_IS_INVALID");
                }
                return;
            }
        }
        dpsSn++;
        byte[] dpsPayload = PacketCodec.buildDpsPayload(true, dpsSn, dps.dpIdList, dps.dpTypeList, dps.valueList);
        addXRequest(new X2Request.Builder()
                .setAckSn(0)
                .setCode(39)
                .setInput(dpsPayload)
                .setGattMtu2(mGattMTU)
                .setInputLength(dpsPayload.length).setSecretKey(getSecretKey5()).setSecurityFlag(5)
                .setResponse(new XResponse() {
                    @Override
                    public void onCommandSuccess() {
                        L.i(TAG, "onCommandSuccess() called");
                        if (response != null) {
                            response.onSuccess(true);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        if (response != null) {
                            response.onError(205200, "SEND_COMMAND_ERROR");
                        }
                    }
                })
                .build());
    }

    /**
     * JSON of the map followed by a 0x00 terminator, sent as command 33 under key 2.
     */
    @Override
    public void sendActivateInfo(final Map<String, String> maps, final ActionResponse<Boolean> listener) {
        super.sendActivateInfo(maps, listener);
        byte[] info = BeaconTypeResolver.toUtf8Bytes(JSON.toJSONString(maps));
        byte[] data = BeaconTypeResolver.concat(info, new byte[]{0x00});
        addXRequest(new X2Request.Builder().
                setAckSn(0)
                .setCode(33)
                .setInput(data)
                .setInputLength(data.length)
                .setSecretKey(getSecretKey(2))
                .setSecurityFlag(2)
                .setResponse(new XResponse() {
                    @Override
                    public void onCommandSuccess() {
                        L.i(TAG, "send Code:FUN_SENDER_WIFI_INFO, onCommandSuccess() called");
                        if (listener != null)
                            listener.onSuccess(true);
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "send Code: FUN_SENDER_WIFI_INFO, onError: " + e.getMessage());
                        if (listener != null)
                            listener.onError(205200, "SEND_COMMAND_ERROR");
                    }
                }).build());
    }

    /**
     * Empty command 26. The device info returns in the code 26 reply, and only a write failure is
     * reported here.
     */
    @Override
    public void fetchWifiDevInfoRet(ActionResponse<WiFiDevInfo> fetchWifiDevInfoResponse) {
        super.fetchWifiDevInfoRet(fetchWifiDevInfoResponse);
        addXRequest(new X2Request.Builder().
                setAckSn(0)
                .setCode(26)
                .setInput(new byte[0])
                .setInputLength(0)
                .setSecretKey(getSecretKey(2))
                .setSecurityFlag(2)
                .setResponse(new XResponse() {
                    @Override
                    public void onCommandSuccess() {
                        L.i(TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        superFetchWifiDeviceInfoRetError(205221, "BLE_SEND_ERROR");
                    }
                }).build());
    }

    /**
     * Empty command 96; the bond state returns in the code 96 reply.
     */
    @Override
    public void getBluetoothState(ActionResponse<BluetoothBondStateBean> bluetoothBondStateBeanActionResponse) {
        super.getBluetoothState(bluetoothBondStateBeanActionResponse);
        sendDataToDeviceWithNoCallback(96, new byte[0]);
    }

    /**
     * Same JSON-plus-terminator format as sendActivateInfo, but command 28 under key 5 instead of
     * key 2.
     */
    @Override
    public void sendWifiInfo(final Map<String, String> wifiInfo, final ActionResponse<Boolean> response) {
        super.sendWifiInfo(wifiInfo, response);
        byte[] info = BeaconTypeResolver.toUtf8Bytes(JSON.toJSONString(wifiInfo));
        byte[] data = BeaconTypeResolver.concat(info, new byte[]{0x00});
        addXRequest(new X2Request.Builder().
                setAckSn(0)
                .setCode(28)
                .setInput(data)
                .setInputLength(data.length)
                .setSecretKey(getSecretKey(5))
                .setSecurityFlag(5)
                .setResponse(new XResponse() {
                    @Override
                    public void onCommandSuccess() {
                        L.i(TAG, "FUN_SENDER_WIFI_INFO_2 onCommandSuccess() called");
                        if (response != null)
                            response.onSuccess(true);
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "FUN_SENDER_WIFI_INFO_2 onError: " + e.getMessage());
                        if (response != null)
                            response.onError(205200, "SEND_COMMAND_ERROR");
                    }
                }).build());
    }

    /**
     * Splits the map into packets of at most packetMaxSize and sends the first; code 27 replies
     * with status 1 ask for the rest.
     */
    @Override
    public void sendActivatedInfo(Map<String, Object> hashMap, int packetMaxSize, ActionResponse<Boolean> response) {
        super.sendActivatedInfo(hashMap, packetMaxSize, response);
        sendDataToDeviceHelper = new SubpackageSender.SubpackageSenderBuilder().setMaxSize(packetMaxSize).setParams(hashMap).build();
        sendActivatedInfoSubpackage();
    }

    /**
     * Rearms the 10-second timeout (message 107) before taking the next packet, then sends it as
     * command 27 under key 2.
     */
    public void sendActivatedInfoSubpackage() {
        mHandler.removeMessages(107);
        mHandler.sendEmptyMessageDelayed(107, 10000L);
        byte[] data = sendDataToDeviceHelper.nextPacket();
        if (data == null) {
            return;
        }
        addXRequest(new X2Request.Builder().
                setAckSn(0).
                setCode(27)
                .setInput(data)
                .setInputLength(data.length)
                .setSecretKey(getSecretKey(2))
                .setSecurityFlag(2)
                .setResponse(new XResponse() {
                    @Override
                    public void onCommandSuccess() {
                        L.i(TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        superSendDeviceActivatedInfoRetError(205221, "BLE_SEND_ERROR");
                    }
                }).build());
    }

    /**
     * JSON-plus-terminator activation data sent as command 64 under key 2; the result arrives in
     * the code 64 reply.
     */
    @Override
    public void sendZigBeeActivateInfo(Map<String, Object> activeInfo, ActionResponse<Boolean> response) {
        super.sendZigBeeActivateInfo(activeInfo, response);
        byte[] info = BeaconTypeResolver.toUtf8Bytes(JSON.toJSONString(activeInfo));
        byte[] data = BeaconTypeResolver.concat(info, new byte[]{0x00});
        addXRequest(new X2Request.Builder().
                setAckSn(0)
                .setCode(64)
                .setInput(data)
                .setInputLength(data.length)
                .setSecretKey(getSecretKey(2))
                .setSecurityFlag(2)
                .setResponse(new XResponse() {
                    @Override
                    public void onCommandSuccess() {
                        L.i(TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        superSendZigBeeActivateInfoError(205200, "SEND_COMMAND_ERROR");
                    }
                }).build());
    }

    /**
     * Single 0x00 byte as command 65; the result arrives in the code 65 reply.
     */
    @Override
    public void sendZigBeeOldActivate(ActionResponse<Boolean> response) {
        super.sendZigBeeOldActivate(response);
        byte[] data = new byte[]{0x00};
        addXRequest(new X2Request.Builder().
                setAckSn(0)
                .setCode(65)
                .setInput(data)
                .setInputLength(data.length)
                .setSecretKey(getSecretKey(2))
                .setSecurityFlag(2)
                .setResponse(new XResponse() {
                    @Override
                    public void onCommandSuccess() {
                        L.i(TAG, "onCommandSuccess() called");
                    }

                    @Override
                    public void onError(Exception e) {
                        L.e(TAG, "onError: " + e.getMessage());
                        superSendZigBeeOldActivateError(205200, "SEND_COMMAND_ERROR");
                    }
                }).build());
    }

    /**
     * The ack reuses the security flag of the frame it answers, so both are under the same key.
     */
    private void sendReceiveAck(int flag) {
        sendDataToDevice(34, new byte[]{0x00}, flag, new TaggedRequestLogger(TAG));
    }

    /**
     * 发送数据数据到设备
     */
    private void sendDataToDevice(int code, byte[] content, int securityFlag, XResponse response) {
        // A null payload is sent as an empty one, and the key is looked up from the flag through
        // getSecretKey.
        if (content == null) content = new byte[]{};
        byte[] secretKey = getSecretKey(securityFlag);
        addXRequest(new X2Request.Builder()
                .setCode(code)
                .setGattMtu2(mGattMTU)
                .setInput(content)
                .setInputLength(content.length)
                .setSecretKey(secretKey)
                .setSecurityFlag(securityFlag)
                .setResponse(response)
                .build());
    }

    /**
     * Two bytes {0x00, type}, used to start a channel (command 7) and to clear data (command 10).
     */
    private void sendEmptyParamToDevice(int type, int command) {
        byte[] errorData = new byte[2];
        errorData[0] = 0x00;
        errorData[1] = (byte) type;
        addXRequest(new X2Request.Builder()
                .setCode(command)
                .setGattMtu2(mGattMTU)
                .setInput(errorData)
                .setInputLength(errorData.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new TaggedRequestLogger(TAG)).build());
    }


    /**
     * Called by packLocalTime with the hex form of the time payload.
     */
    private void saveBatchData(String s) {
    }


    /**
     * Upload layout: sub command bytes, type byte, the data length, then the data. It is split by
     * the bean's packet size, and replies to 32794 drive the remaining packets.
     */
    private void startIOTRequest(DevIotDataBean dataBean) {
        List<byte[]> byteList = new ArrayList<>();
        byte[] subCmd = BeaconTypeResolver.toBytes(dataBean.getSubCmd());
        byte[] type = new byte[]{(byte) dataBean.getType()};
        byte[] input = dataBean.getData();
        byteList.add(subCmd);
        byteList.add(type);
        byteList.add(BeaconTypeResolver.toBytes(input.length));
        byteList.add(input);
        byte[] uploadData = BeaconTypeResolver.concatAll(byteList);
        mSendIOTDataToDeviceHelper = new SubpackageSender.SubpackageSenderBuilder().setMaxSize(dataBean.getPacketMaxSize()).setData(uploadData).build();
        sendIOTDataSubpackage();
    }

    /**
     * Rearms the IoT timeout, then sends the next packet as 32794; nothing is sent once all
     * packets are out.
     */
    public void sendIOTDataSubpackage() {
        sendTimeOutMessage();
        byte[] data = mSendIOTDataToDeviceHelper.nextPacket();
        if (data == null) {
            return;
        }

        transferData2Device(32794, data, new XResponse() {
            @Override
            public void onCommandSuccess() {
                L.i(TAG, "onCommandSuccess() called");
            }

            @Override
            public void onError(Exception e) {
                L.e(TAG, "onError: " + e.getMessage());
                superSendIOTInfoRetError(110, 205113, "CODE_SDK_IOT_CHANNEL_SEND_ERROR_MSG");
            }
        });
    }

    /**
     * super.startIotDataTransfer runs first, then the upload starts.
     */
    @Override
    public void startIotDataTransfer(DevIotDataBean devIotDataBean, ActionResponse<Boolean> response) {
        super.startIotDataTransfer(devIotDataBean, response);
        startIOTRequest(devIotDataBean);
    }

    /**
     * Control requests are sent only while a voice session exists and the request's dialog id
     * equals the session's id as text (session id 7 needs "7"). Provide, endpoint and state
     * commands use control codes 2, 3 and 5.
     */
    @Override
    public void sendLEAudioControlRequest(LEAudioRequest controlInfo) {
        if (mAudioProcessManager == null || controlInfo == null) {
            L.e(TAG, "mAudioProcessManager = " + mAudioProcessManager + "     LEAudioRequest = " + controlInfo);
            return;
        }
        if (!TextUtils.equals(controlInfo.getDialogId(), String.valueOf(mAudioProcessManager.getDialogId()))) {
            L.e(TAG, "dialogId is different.");
            return;
        }
        L.i(TAG, "sendLEAudioControlRequest request = " + controlInfo);
        switch (controlInfo.getCmd()) {
            case START_SPEECH:
                sendDataToDeviceWithNoCallback(48, mAudioProcessManager.buildStartSpeech(controlInfo.getStatus()));
                break;
            case PROVIDE_SPEECH:
                byte[] dialogId = BeaconTypeResolver.shortToBytes(mAudioProcessManager.getDialogId());
                byte[] data = mAudioProcessManager.buildControl(false, 2, dialogId);
                sendDataToDeviceWithNoCallback(48, data);
                break;
            case ENDPOINT_SPEECH:
                byte[] dialogId2 = BeaconTypeResolver.shortToBytes(mAudioProcessManager.getDialogId());
                byte[] data2 = mAudioProcessManager.buildControl(false, 3, dialogId2);
                sendDataToDeviceWithNoCallback(48, data2);
                break;
            case STOP_SPEECH:
                sendDataToDeviceWithNoCallback(48, mAudioProcessManager.buildStopSpeech(controlInfo.getStopCode()));
                break;
            case NOTIFY_SPEECH_STATE:
                byte[] data3 = mAudioProcessManager.buildControl(false, 5, new byte[]{(byte) controlInfo.getState()});
                sendDataToDeviceWithNoCallback(48, data3);
                break;
        }
    }

    /**
     * The response is stored first so the error path can report through it. A dialog id that
     * differs from the session's fails with the dialog-id error.
     */
    @Override
    public void sendLEAudioResult(String dialogId, LEAudioResult audioResult, ActionResponse<Boolean> sendLEAudioResultResponse) {
        this.sendLEAudioResultResponse = sendLEAudioResultResponse;
        if (!TextUtils.equals(dialogId, String.valueOf(mAudioProcessManager.getDialogId()))) {
            superSendLEAudioResultError(205126, "CODE_SDK_AUDIO_RESULT_DIALOG_ID_ERROR_MSG");
            L.e(TAG, "sendLEAudioResult error, dialogId is different.");
            return;
        }
        if (audioResult == null) {
            L.e(TAG, "sendLEAudioResult error, audioResult is null.");
            return;
        }

        handleAudioResultByType(audioResult);
        sendAudioResultSubpackage();
    }

    /**
     * Sends the next result packet as command 50 under key 5, after rearming timeout 118. Once the
     * packets run out, a null packet reaches sendDataToDevice and goes as an empty payload.
     */
    public void sendAudioResultSubpackage() {
        if (mLEAudioResultMultiPacketHelper == null) {
            return;
        }
        byte[] data = mLEAudioResultMultiPacketHelper.nextPacket();
        L.i(TAG, "sendAudioResultSubpackage, subpackage size = " + (data == null ? "null" : data.length));
        mHandler.removeMessages(118);
        mHandler.sendEmptyMessageDelayed(118, 10000L);
        sendDataToDevice(50, data, 5, new TaggedRequestLogger(TAG) {
            @Override
            public void onError(Exception e) {
                super.onError(e);
                superSendLEAudioResultError(205200, "SEND_COMMAND_ERROR");
            }
        });
    }

    /**
     * A null or invalid request fails with PARAM_ERROR. Otherwise command 51 is sent with a
     * 10-second timeout (message 116).
     */
    @Override
    public void sendLEAudioAlarmCLockSetting(LEAudioAlarmClockRequest audioRequest, ActionResponse<Boolean> sendAudioAlarmClockSettingResponse) {
        L.i(TAG, "sendLEAudioAlarmCLockSetting()");
        this.sendAudioAlarmClockSettingResponse = sendAudioAlarmClockSettingResponse;
        if (audioRequest == null || !audioRequest.isParamLegal()) {
            superSendAudioAlarmClockSettingResultError(205202, "PARAM_ERROR");
            return;
        }

        byte[] data = AudioPacketBuilder.buildAlarmClockPayload(audioRequest);
        if (data != null) {
            mHandler.removeMessages(116);
            mHandler.sendEmptyMessageDelayed(116, 10000L);
            sendDataToDeviceWithNoCallback(51, data);
        }
    }

    /**
     * Records the request type and response, arms timeout 119 and sends command 52; the answer
     * arrives in the code 52 reply.
     */
    @Override
    public void getLEAudioToken(int tokenRequestType, ActionResponse<AudioTokenBean> sendAudioTokenRequireResponse) {
        audioTokenBean.tokenRequestType = tokenRequestType;
        this.sendAudioTokenRequireResponse = sendAudioTokenRequireResponse;
        byte[] data = AudioPacketBuilder.buildTokenRequest(tokenRequestType);
        mHandler.removeMessages(119);
        mHandler.sendEmptyMessageDelayed(119, 10000L);
        sendDataToDeviceWithNoCallback(52, data);
    }

    /**
     * Both tokens are required. The payload is split by the audio packet size, and code 54 replies
     * with status 1 ask for the rest.
     */
    @Override
    public void sendLEAudioToken(String md5Token, String bleToken, ActionResponse<Boolean> sendAudioTokenDeliveryResponse) {
        this.sendAudioTokenDeliveryResponse = sendAudioTokenDeliveryResponse;
        if (TextUtils.isEmpty(bleToken) || TextUtils.isEmpty(md5Token)) {
            superSendLEAudioResultError(205202, "PARAM_ERROR");
            L.e(TAG, "sendLEAudioToken error, token is " + bleToken + ",md5Token:" + md5Token);
            return;
        }
        byte[] data = AudioPacketBuilder.buildTokenPayload(md5Token, bleToken);
        if (data != null) {
            mLESendAudioTokenMultiPacketHelper = new SubpackageSender.SubpackageSenderBuilder().setMaxSize(getAudioPacketMaxSize())
                    .setData(data).build();
            sendLEAudioTokenSubpackage();
        }
    }

    /**
     * Sends the next token packet as command 54 under key 5, after rearming timeout 115.
     */
    public void sendLEAudioTokenSubpackage() {
        if (mLESendAudioTokenMultiPacketHelper == null) {
            return;
        }
        byte[] data = mLESendAudioTokenMultiPacketHelper.nextPacket();
        L.i(TAG, "sendLEAudioTokenSubpackage, subpackage size = " + (data == null ? "null" : data.length));
        mHandler.removeMessages(115);
        mHandler.sendEmptyMessageDelayed(115, 10000L);
        sendDataToDevice(54, data, 5, new TaggedRequestLogger(TAG) {
            @Override
            public void onError(Exception e) {
                super.onError(e);
                superSendLEAudioResultError(205200, "SEND_COMMAND_ERROR");
            }
        });
    }

    /**
     * 回复设备分包数据的接收帧，分包未结束时继续等待超时
     */
    public void sendSubcontractReplyFrame(AbsSubcontractReps reps, int code, int timeoutWhat) {
        // Sends the reply frame only when it is exactly 13 bytes. The timeout is cleared on every
        // call and rearmed only while receiveStatus is 1.
        if (reps == null) {
            return;
        }
        mHandler.removeMessages(timeoutWhat);
        if (reps.receiveStatus == 1) {
            mHandler.sendEmptyMessageDelayed(timeoutWhat, 10000L);
        }
        byte[] replyFrameByte = reps.getReplyFrameByte();
        if (replyFrameByte != null && replyFrameByte.length == 13) {
            sendDataToDeviceWithNoCallback(code, replyFrameByte);
        }
    }

    /**
     * A null request fails with PARAM_ERROR. Otherwise command 55 is sent with a 10-second timeout
     * (message 117).
     */
    @Override
    public void sendLEAudioCommonCommandRequest(AudioCommonCommand commandRequest, final ActionResponse<AudioCommnonResponse> sendAudioCommonCommandResponse) {
        if (commandRequest == null) {
            superSendAudioCommonCommandResultError(205202, "PARAM_ERROR");
            return;
        }
        this.sendAudioCommonCommandResponse = sendAudioCommonCommandResponse;

        byte[] data = AudioPacketBuilder.buildCommonCommandPayload(commandRequest);
        if (data != null) {
            mHandler.removeMessages(117);
            mHandler.sendEmptyMessageDelayed(117, 10000L);
            sendDataToDeviceWithNoCallback(55, data);
        }
    }

    /**
     * App-started channel: a channel already running makes it fail with "on using".
     */
    @Override
    public void startV4DataChannel(int commandType) {
        L.i(TAG, "[DATA_CHANNEL] startV4DataChannel" + ",type:" + commandType);
        startDataChannel(commandType, false);
    }


    @Override
    public void stopDataChannel() {
    }


    /**
     * Command 10 with {0x00, type}; the reply goes to the channel helper.
     */
    @Override
    public void clearBigData(int type) {
        sendEmptyParamToDevice(type, 10);
    }

    /**
     * Command 8 payload: {0x00, type} followed by the bulk number bytes.
     */
    public void getBulkSummary(int type, int bulk) {
        L.i(TAG, "getBulkSummary: type:" + type + ",bulkNum:" + bulk);
        byte[] errorData = new byte[2];
        errorData[0] = 0x00;
        errorData[1] = (byte) type;
        byte[] bulk2Byte = BeaconTypeResolver.toBytes(bulk);
        byte[] input = BeaconTypeResolver.concat(errorData, bulk2Byte);
        addXRequest(new X2Request.Builder()
                .setCode(8)
                .setGattMtu2(mGattMTU)
                .setInput(input)
                .setInputLength(input.length)
                .setSecretKey(getSecretKey5())
                .setSecurityFlag(5)
                .setResponse(new TaggedRequestLogger(TAG)).build());
    }

}
