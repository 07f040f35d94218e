/*
 * Routes scene execution either to a cloud request or to a gateway over the local network or MQTT,
 * and passes data-point publishing and listener (un)registration on to DeviceUtil unchanged.
 * executeScene makes the routing choice from the scene's first action. It ends in
 * executeSceneOnCloud, which goes through SceneBusiness, or in the gateway paths, which go through
 * DeviceUtil. The shared state is the single SceneBusiness and the cached mqttCallback.
 * registerDeviceMqttListener must run before unRegisterDeviceMqttListener can remove anything, and
 * in between, MQTT smart-enable updates are parsed into SceneChangeCallback calls.
 */
package com.tuya.smart.scene.lib.service.execute

import com.alibaba.fastjson.JSONObject
import com.tuya.smart.android.common.utils.L
import com.tuya.smart.android.network.Business
import com.tuya.smart.android.network.http.BusinessResponse
import com.tuya.smart.interior.device.IDeviceMqttProtocolListener
import com.tuya.smart.interior.device.confusebean.MQ_401_SmartEnableUpdate
import com.tuya.smart.scene.api.service.IExecuteService
import com.tuya.smart.scene.api.service.SceneChangeCallback
import com.tuya.smart.scene.lib.service.SceneBusiness
import com.tuya.smart.scene.lib.util.DeviceUtil
import com.tuya.smart.scene.model.NormalScene
import com.tuya.smart.scene.model.action.SceneAction
import com.tuya.smart.sdk.api.IResultCallback

/**
 * As a Kotlin object this is one process-wide instance, so mqttCallback and executeBusiness are
 * shared by every caller.
 */
internal object ExecuteService: IExecuteService {

    /**
     * One SceneBusiness serves both cloud scene execution and getStandardInfo.
     */
    private val executeBusiness: SceneBusiness = SceneBusiness()

    override fun executeScene(normalScene: NormalScene, callback: IResultCallback?) {
        // The cloud path is taken whenever there are no actions or the scene is not a new local
        // scene. For example, a scene with three actions but isNewLocalScene false still runs on
        // the cloud.
        if ((normalScene.actions.isNullOrEmpty()
                    || !normalScene.isNewLocalScene)) {
            executeSceneOnCloud(normalScene.id, callback)
            return
        }
        // Only the first action decides the gateway. The cast assumes actions[0] is a SceneAction.
        val action = normalScene.actions[0] as SceneAction

        // A local scene runs through the gateway of its first action's device when that device is a sub-device
        val deviceBean = DeviceUtil.getDevice(action.entityId)
        // A sub-device has a non-empty communicationId that differs from its own devId. For
        // example, device "d1" with communicationId "gw1" leads to a lookup of "gw1", while a
        // device whose communicationId equals its devId falls through to the cloud.
        if (deviceBean != null
            && !deviceBean.communicationId.isNullOrEmpty()
            && deviceBean.communicationId != deviceBean.devId) {

            val gwDev = DeviceUtil.getDevice(deviceBean.communicationId)
            if (gwDev != null) {
                // A gateway reachable on the local network runs the scene directly. Otherwise the
                // command goes to the same gateway ID over MQTT, and neither branch contacts the
                // cloud.
                if (gwDev.isLocalOnline) {
                    executeLocalSceneNew(gwDev.devId, normalScene.id, callback)
                } else {
                    executeSceneMqtt(gwDev.devId, normalScene.id, callback)
                }
                return
            }
        }
        // Reached when the device is unknown, is not a sub-device, or its gateway cannot be found.
        executeSceneOnCloud(normalScene.id, callback)
    }

    override fun executeSceneOnCloud(sceneId: String, callback: IResultCallback?) {
        // On failure, errorCode and errorMsg are passed through and are null if bizResponse is
        // null. The Boolean result is not examined in either branch.
        executeBusiness.executeScene(sceneId, object : Business.ResultListener<Boolean> {
            override fun onFailure(
                bizResponse: BusinessResponse?,
                bizResult: Boolean?,
                businessErrorMessage: String?
            ) {
                L.d("cloudScene publish",
                    "code:" + bizResponse?.errorCode + " error:" + bizResponse?.errorMsg
                )
                callback?.onError(bizResponse?.errorCode, bizResponse?.errorMsg)
            }

            override fun onSuccess(
                bizResponse: BusinessResponse?,
                bizResult: Boolean?,
                businessErrorMessage: String?
            ) {
                L.d("cloudScene publish", "success")
                // Any onSuccess counts as success, even if bizResult is false or null.
                callback?.onSuccess()
            }
        })
    }

    override fun getStandardInfo(meshIds: List<String>, callback: IResultCallback?) {
        // The response payload is discarded, and the caller learns only success or failure.
        executeBusiness.getStandardInfo(meshIds, object : Business.ResultListener<Any> {
            override fun onFailure(
                bizResponse: BusinessResponse?,
                bizResult: Any?,
                businessErrorMessage: String?
            ) {
                callback?.onError(bizResponse?.errorCode, bizResponse?.errorMsg)
            }

            override fun onSuccess(
                bizResponse: BusinessResponse?,
                bizResult: Any?,
                businessErrorMessage: String?
            ) {
                callback?.onSuccess()
            }
        })
    }

    /**
     * This and the following methods delegate directly to DeviceUtil with the same arguments.
     */
    override fun groupPublishDps(groupId: Long, dps: String, callback: IResultCallback?) {
        DeviceUtil.groupPublishDps(groupId, dps, callback)
    }

    override fun publishDps(deviceId: String, dps: String, callback: IResultCallback?) {
        DeviceUtil.publishDps(deviceId, dps, callback)
    }

    override fun executeLocalSceneNew(gatewayId: String, sceneId: String, callback: IResultCallback?) {
        DeviceUtil.executeLocalSceneNew(gatewayId, sceneId, callback)
    }

    override fun executeSceneMqtt(gatewayId: String, sceneId: String, callback: IResultCallback?) {
        DeviceUtil.executeSceneMqtt(gatewayId, sceneId, callback)
    }

    override fun executeLocalScene(gatewayId: String, gid: String, sid: String, callback: IResultCallback?) {
        DeviceUtil.executeLocalScene(gatewayId, gid, sid, callback)
    }

    override fun meshDevicePublishDps(
        meshId: String,
        nodeId: String,
        pcc: String,
        dps: String,
        callback: IResultCallback?
    ) {
        DeviceUtil.meshDevicePublishDps(meshId, nodeId, pcc, dps, callback)
    }

    override fun sigMeshDevicePublishDps(
        meshId: String,
        nodeId: String,
        pcc: String,
        dps: String,
        callback: IResultCallback?
    ) {
        DeviceUtil.sigMeshDevicePublishDps(meshId, nodeId, pcc, dps, callback)
    }

    override fun meshGroupPublishDps(
        meshId: String,
        localId: String,
        category: String,
        dps: String,
        callback: IResultCallback?
    ) {
        DeviceUtil.meshGroupPublishDps(meshId, localId, category, dps, callback)
    }

    override fun sigMeshGroupPublishDps(
        meshId: String,
        localId: String,
        category: String,
        dps: String,
        callback: IResultCallback?
    ) {
        DeviceUtil.sigMeshGroupPublishDps(meshId, localId, category, dps, callback)
    }

    override fun registerMeshDeviceListener(meshId: String, listener: (String, String) -> Unit) {
        DeviceUtil.registerMeshDeviceListener(meshId, listener)
    }

    override fun registerSigMeshDeviceListener(meshId: String, listener: (String, String) -> Unit) {
        DeviceUtil.registerSigMeshDeviceListener(meshId, listener)
    }

    override fun registerDeviceListener(deviceId: String, listener: (String, String) -> Unit) {
        DeviceUtil.registerDeviceListener(deviceId, listener)
    }

    override fun registerGroupListener(groupId: Long, listener: (Long, String) -> Unit) {
        DeviceUtil.registerGroupDeviceListener(groupId, listener)
    }

    override fun unRegisterDevListener(deviceId: String) {
        DeviceUtil.unRegisterDevListener(deviceId)
    }

    override fun unRegisterMeshDevListener(meshId: String) {
        DeviceUtil.unRegisterMeshDevListener(meshId)
    }

    override fun unRegisterSigMeshDevListener(meshId: String) {
        DeviceUtil.unRegisterSigMeshDevListener(meshId)
    }

    override fun unRegisterGroupListener(groupId: Long) {
        DeviceUtil.unRegisterGroupListener(groupId)
    }

    /**
     * Holds at most one MQTT listener. It is created on the first registration and cleared on
     * unregistration.
     */
    private var mqttCallback: IDeviceMqttProtocolListener<MQ_401_SmartEnableUpdate>? = null
    override fun registerDeviceMqttListener(callback: SceneChangeCallback) {
        // If a listener already exists, the callback passed to this call is not used, and the
        // existing listener, still bound to the earlier callback, is registered again.
        if (mqttCallback == null) {
            mqttCallback =
                IDeviceMqttProtocolListener<MQ_401_SmartEnableUpdate> { mqData ->
                    if (mqData == null) {
                        return@IDeviceMqttProtocolListener
                    }
                    // Messages without smartData, or whose smartData lacks "type" or "ruleId", are
                    // dropped silently.
                    val data: JSONObject = mqData.smartData ?: return@IDeviceMqttProtocolListener
                    val type = data.getString("type")
                    val ruleId = data.getString("ruleId")
                    if (ruleId == null || type == null) {
                        return@IDeviceMqttProtocolListener
                    }
                    // Unrecognised types are ignored. For example, type "add-simple" with ruleId
                    // "r1" calls onAddScene("r1"), while "add" calls nothing.
                    when (type) {
                        "enable" -> {
                            callback.onEnableScene(ruleId)
                        }
                        "disable" -> {
                            callback.onDisableScene(ruleId)
                        }
                        "update-simple" -> {
                            callback.onUpdateScene(ruleId)
                        }
                        "delete-simple" -> {
                            callback.onDeleteScene(ruleId)
                        }
                        "add-simple" -> {
                            callback.onAddScene(ruleId)
                        }
                    }
                }
        }
        val listener: IDeviceMqttProtocolListener<MQ_401_SmartEnableUpdate> = mqttCallback ?: return
        // Registration is keyed by the message class MQ_401_SmartEnableUpdate, and it happens on
        // every call, including repeated ones.
        DeviceUtil.registerDeviceMqttListener(
            MQ_401_SmartEnableUpdate::class.java, listener
        )
    }

    override fun unRegisterDeviceMqttListener() {
        // Does nothing if no listener was registered, or if it was already removed.
        val listener: IDeviceMqttProtocolListener<MQ_401_SmartEnableUpdate> =
            mqttCallback ?: return
        DeviceUtil.unRegisterDeviceMqttListener(MQ_401_SmartEnableUpdate::class.java, listener)
        mqttCallback = null // the next register wraps its own callback
    }

    override fun onDestroy() {
    }
}
