/*
 * Sends commands over Bluetooth to devices in the one mesh network whose id is given at
 * construction. Each command method first checks the Bluetooth connect permission, then (directly
 * or through publishDps or sendCommand) looks up the stored mesh bean for that id or checks its
 * inputs, and reports any failure through the callback with an error code. sendCommand turns a
 * SendCommandParams into a list of MeshCommand2 objects, and sendCommandList schedules one
 * CommandTask per command on a shared Timer, 350 ms apart. Each task carries meshTransferDelegate,
 * which forwards to the command sender, session manager and status reporter singletons. onDestroy
 * cancels the timer, and the next send creates a new one.
 */
package com.tuya.sdk.bluetooth;

import android.Manifest;
import android.text.TextUtils;

import com.tuya.sdk.sigmesh.bean.ProvisionedMeshNode;
import com.tuya.sdk.sigmesh.bean.TuyaSigMeshBean;
import com.tuya.smart.android.blemesh.IMeshLocalController;
import com.tuya.smart.android.blemesh.bean.SendCommandParams;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.device.bean.SchemaBean;
import com.tuya.smart.sdk.TuyaBaseSdk;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

public class SigMeshController implements IMeshLocalController {

    public static final String TAG = "MeshController";

    /**
     * Overwritten by publishDps and querySubDevStatusByLocal with the node of the current mesh
     * bean; removeMeshSubDev uses a local variable of the same name and leaves this field alone.
     */
    public ProvisionedMeshNode provisionedMeshNode;
    public final String mMeshId;
    /**
     * Runs every scheduled CommandTask; it is set to null by onDestroy and recreated lazily in
     * sendCommandList.
     */
    public Timer mCommandTimer;
    /**
     * Handed to each CommandTask at creation, so replacing it later only affects tasks created
     * afterwards.
     */
    public MeshTransferDelegate meshTransferDelegate;

    public SigMeshController(String meshId) {
        this.mMeshId = meshId;
        mCommandTimer = new Timer();
        // The default delegate sends data under this controller's mesh id, reads the current node
        // from the session manager, and reports that manager's connection state for this mesh.
        meshTransferDelegate = new MeshTransferDelegate() {
            @Override
            public void sendData(String data) {
                MeshCommandSender.getInstance().sendData(mMeshId, data);
            }

            @Override
            public MeshNodeBean getMeshNode() {
                return MeshSessionManager.getInstance().getCurrentNode();
            }

            @Override
            public void reportMeshStatus() {
                MeshStatusReporter.getInstance().report(MeshSessionManager.getInstance().getConnectionState(), mMeshId);
            }
        };
    }

    /**
     * 组播指定节点子设备
     *
     * @param nodeId    目标节点
     * @param pcc       子设备产品类型
     * @param dps       指令
     * @param schemaMap 数据点集合
     * @param callback  回调函数
     */
    @Override
    public void multicastDps(String nodeId, String pcc, String dps, Map<String, SchemaBean> schemaMap, final IResultCallback callback) {
        if (PermissionChecker.lacksPermission(TuyaBaseSdk.getApplication(), Manifest.permission.BLUETOOTH_CONNECT)) {
            L.i(TAG, "multicastDps no connect permission");
            if (callback != null) {
                callback.onError("205952", "no connect permission");
            }
            return;
        }
        // A null schema map is rejected before the mesh lookup, so this error can come even when
        // the mesh is offline.
        if (schemaMap == null) {
            if (callback != null) {
                callback.onError("11001", "this schema is not exist");
            }
            return;
        }
        TuyaSigMeshBean bean = MeshBeanStore.getInstance().getMeshBean(mMeshId);
        if (bean == null || bean.getProvisionedMeshNode() == null) {
            if (callback != null) {
                callback.onError("11001", "mesh is offline");
            }
            return;
        }
        // The builder is chosen by the category code; false marks the publish commands as
        // multicast, unlike the true passed from sendCommand.
        MeshCommandBuilder commandBuilder = CommandBuilderRegistry.getBuilder(pcc);
        List<MeshCommand2> commandList = commandBuilder.buildPublishCommands(dps, schemaMap, false);
        // Unlike sendCommand, the target mac comes from the mesh bean itself and isSigle is false.
        if (!commandList.isEmpty()) {
            sendCommandList(commandList, nodeId, bean.getAppkey(), bean.getMacAdress(), false, callback);
        } else if (callback != null) {
            callback.onError("11001", "this device not support publish");
        }
    }

    /**
     * After cancel and purge, the field is nulled so that sendCommandList builds a fresh timer
     * instead of scheduling on a cancelled one.
     */
    @Override
    public void onDestroy() {
        if (mCommandTimer != null) {
            mCommandTimer.cancel();
            mCommandTimer.purge();
            mCommandTimer = null;
        }
    }

    /**
     * 发布设备指令
     *
     * @param param    设备缓存属性
     * @param dpsMap   dps
     * @param callback CallbackContext
     */
    @Override
    public void publishCommands(DeviceBean param, Map<String, Object> dpsMap, final IResultCallback callback) {
        if (PermissionChecker.lacksPermission(TuyaBaseSdk.getApplication(), Manifest.permission.BLUETOOTH_CONNECT)) {
            L.i(TAG, "publishCommands no connect permission");
            if (callback != null) {
                callback.onError("205952", "no connect permission");
            }
            return;
        }
        // A missing bean or empty node id is treated as a removed device.
        if (param == null || TextUtils.isEmpty(param.getNodeId())) {
            if (callback != null) {
                callback.onError("11002", "device is remove");
            }
            return;
        }
        // 获取devId，Map中的数据点集合，Map-key（id或code），value
        String dps = DpsEncoder.encode(dpsMap, param.getSchemaMap());
        // The encoded dps string is routed through publishDps, which repeats the permission check
        // and does the mesh lookup.
        publishDps(param, param.getNodeId(), param.getCategory(), dps, callback);
    }

    /**
     * 发布子设备dps
     *
     * @param nodeId      node节点id
     * @param categoryCode pcc，子设备产品类型
     * @param dps         json {"id": value}
     * @param callback    回调函数
     */
    @Override
    public void publishDps(DeviceBean bean, String nodeId, String categoryCode, String dps, final IResultCallback callback) {
        if (PermissionChecker.lacksPermission(TuyaBaseSdk.getApplication(), Manifest.permission.BLUETOOTH_CONNECT)) {
            L.i(TAG, "publishDps no connect permission");
            if (callback != null) {
                callback.onError("205952", "no connect permission");
            }
            return;
        }
        TuyaSigMeshBean sigMeshBean = MeshBeanStore.getInstance().getMeshBean(mMeshId);
        if (sigMeshBean == null) {
            if (callback != null) {
                callback.onError("13006", "mesh_off_line");
            }
            return;
        }

        // The mesh bean may exist with no provisioned node yet, which is reported with the same
        // offline error as a missing bean.
        provisionedMeshNode = sigMeshBean.getProvisionedMeshNode();
        if (provisionedMeshNode == null) {
            if (callback != null) {
                callback.onError("13006", "mesh_off_line");
            }
            return;
        }

        // The gateway mac comes from the provisioned node, the target from nodeId; command type
        // 1002 makes sendCommand build publish commands from these dps.
        SendCommandParams params = new SendCommandParams.SendCommandParamsBuilder(provisionedMeshNode.getNodeMac(), nodeId, categoryCode)
                .setAppKey(sigMeshBean.getAppkey())
                .setDps(dps)
                .setCommandType(1002)
                .setSchemaMap(bean.getSchemaMap())
                .createSigMeshCommandParams();
        // 更新本地状态
        DeviceStateUpdater.updateLocalDps(bean.getDevId(), dps, true);
        // Local dps and the device bean are updated before the command is sent, so they change
        // even if sending later fails.
        DeviceStateUpdater.updateDeviceBean(bean, dps);
        sendCommand(params, callback);
    }


    /**
     * 请求所有子设备在线状态
     *
     * @param callback
     */
    @Override
    public void queryAllOnLineStatusByLocal(final IResultCallback callback) {
        if (PermissionChecker.lacksPermission(TuyaBaseSdk.getApplication(), Manifest.permission.BLUETOOTH_CONNECT)) {
            L.i(TAG, "queryAllOnLineStatusByLocal no connect permission");
            if (callback != null) {
                callback.onError("205952", "no connect permission");
            }
            return;
        }
        TuyaSigMeshBean sigMeshBean = MeshBeanStore.getInstance().getMeshBean(mMeshId);
        if (sigMeshBean == null || sigMeshBean.getProvisionedMeshNode() == null) {
            if (callback != null) {
                callback.onError("13006", "mesh_off_line");
            }
            return;
        }
        // The query is only dispatched here; onSuccess fires right after dispatch, not when any
        // device answers, and statuses arrive through other paths.
        MeshCommandSender.getInstance().queryAllOnlineStatus(mMeshId);
        if (callback != null) {
            callback.onSuccess();
        }
    }


    /**
     * 请求子设备状态 通过dids，在线离线在回调中
     *
     * @param nodeId   node id
     * @param callback
     */
    @Override
    public void querySubDevStatusByLocal(String categoryCode, String nodeId, final IResultCallback callback) {
        if (PermissionChecker.lacksPermission(TuyaBaseSdk.getApplication(), Manifest.permission.BLUETOOTH_CONNECT)) {
            L.i(TAG, "querySubDevStatusByLocal no connect permission");
            if (callback != null) {
                callback.onError("205952", "no connect permission");
            }
            return;
        }
        TuyaSigMeshBean sigMeshBean = MeshBeanStore.getInstance().getMeshBean(mMeshId);
        if (sigMeshBean == null) {
            if (callback != null) {
                callback.onError("13006", "mesh_off_line");
            }
            return;
        }
        provisionedMeshNode = sigMeshBean.getProvisionedMeshNode();
        if (provisionedMeshNode == null) {
            if (callback != null) {
                callback.onError("13006", "mesh_off_line");
            }
            return;
        }

        // Command type 1001 makes sendCommand call the builder's query commands; no dps or schema
        // map is needed.
        SendCommandParams params = new SendCommandParams.SendCommandParamsBuilder(provisionedMeshNode.getNodeMac(), nodeId, categoryCode)
                .setAppKey(sigMeshBean.getAppkey())
                .setCommandType(1001)
                .createSigMeshCommandParams();

        sendCommand(params, callback);
    }

    /**
     * 移除mesh子设备
     *
     * @param nodeId   node id
     * @param callback
     */
    @Override
    public void removeMeshSubDev(String categoryCode, String nodeId, String appKey, final IResultCallback callback) {
        if (PermissionChecker.lacksPermission(TuyaBaseSdk.getApplication(), Manifest.permission.BLUETOOTH_CONNECT)) {
            L.i(TAG, "removeMeshSubDev no connect permission");
            if (callback != null) {
                callback.onError("205952", "no connect permission");
            }
            return;
        }
        TuyaSigMeshBean sigMeshBean = MeshBeanStore.getInstance().getMeshBean(mMeshId);
        if (sigMeshBean == null) {
            if (callback != null) {
                callback.onError("13006", "mesh_off_line");
            }
            return;
        }
        ProvisionedMeshNode provisionedMeshNode = sigMeshBean.getProvisionedMeshNode();
        if (provisionedMeshNode == null) {
            if (callback != null) {
                callback.onError("13006", "mesh_off_line");
            }
            return;
        }

        // The builder here has no category code, and the app key comes from the caller rather than
        // the mesh bean; type 1003 yields a single reset command.
        SendCommandParams params = new SendCommandParams.SendCommandParamsBuilder(provisionedMeshNode.getNodeMac(), nodeId)
                .setAppKey(appKey)
                .setCommandType(1003)
                .createSigMeshCommandParams();

        sendCommand(params, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                callback.onError(code, error);
            }

            // The node is dropped from the local store only after the reset command reports
            // success, and after the caller is notified.
            @Override
            public void onSuccess() {
                callback.onSuccess();
                MeshBeanStore.getInstance().removeNode(mMeshId, nodeId);
            }
        });
    }

    /**
     * 发送mesh 命令
     *
     * @param params   参数
     * @param callback
     */
    @Override
    public void sendCommand(SendCommandParams params, final IResultCallback callback) {
        if (PermissionChecker.lacksPermission(TuyaBaseSdk.getApplication(), Manifest.permission.BLUETOOTH_CONNECT)) {
            L.i(TAG, "sendCommand no connect permission");
            if (callback != null) {
                callback.onError("205952", "no connect permission");
            }
            return;
        }
        // The key set into params is checked here because every scheduled task needs it.
        String key = params.getKey();
        if (TextUtils.isEmpty(key)) {
            L.e(TAG, "key is empty");
            if (callback != null) {
                callback.onError("11001", "key is empty!!");
            }
            return;
        }
        String pcc = params.getPcc();

        // 构建命令集合
        MeshCommandBuilder commandBuilder = CommandBuilderRegistry.getBuilder(pcc);
        // Starts as an empty list so a command type other than 1001, 1002 or 1003 falls through to
        // the unsupported error below.
        List<MeshCommand2> commandList = new ArrayList<>();
        if (params.getCommandType() == 1001) {
            commandList = commandBuilder.buildQueryCommands();
        } else if (params.getCommandType() == 1002) {
            commandList = commandBuilder.buildPublishCommands(params.getDps(), params.getSchemaMap(), true);
        } else if (params.getCommandType() == 1003) {
            // The reset command is added directly without using the category builder.
            commandList.add(new MeshNodeResetCommand());
        }
        if (!commandList.isEmpty()) {
            sendCommandList(commandList, params.getNodeId(), params.getKey(), params.getMac(), true, callback);
        } else {
            if (callback != null)
                callback.onError("11001", "this device not support publish");
        }
    }

    /**
     * Schedules each command as its own CommandTask; all tasks share one wrapped callback, so the
     * caller sees at most one error and at most one success for the whole list.
     */
    public void sendCommandList(List<MeshCommand2> commandList, String nodeId, String key, String mac, boolean isSigle, IResultCallback callback) {
        if (mCommandTimer == null) {
            mCommandTimer = new Timer();
        }

        // Error and success use separate flags, so one of each can still reach the caller.
        AtomicBoolean isErrorCall = new AtomicBoolean(false);
        AtomicBoolean isSuccessCall = new AtomicBoolean(false);
        IResultCallback resultCallback = new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                if (!isErrorCall.getAndSet(true)) {
                    if (callback != null) {
                        callback.onError(code, error);
                    }
                }
            }

            @Override
            public void onSuccess() {
                if (!isSuccessCall.getAndSet(true)) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            }
        };
        // 每条命令间隔 350ms 依次发送
        for (int i = 0; i < commandList.size(); i++) {
            MeshCommand2 command = commandList.get(i);
            CommandTask commandTask = new CommandTask(command, nodeId, key, mac, isSigle, resultCallback, meshTransferDelegate);
            if (mCommandTimer != null) {
                // Delay is i times 350 ms: with three commands they run at 0, 350 and 700 ms, one
                // after another on the single timer thread.
                mCommandTimer.schedule(commandTask, i * 350);
            }
        }
    }

    /**
     * Affects only commands scheduled after this call.
     */
    public void setMeshTransferDelegate(MeshTransferDelegate meshTransferDelegate) {
        this.meshTransferDelegate = meshTransferDelegate;
    }
}
