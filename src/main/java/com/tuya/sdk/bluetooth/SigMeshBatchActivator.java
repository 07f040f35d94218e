/*
 * Fast-provisions a batch of sig mesh devices in stages driven by delayed runnables on the
 * inherited handler. Step 1 walks the items in index order, sending each its mesh address and
 * waiting for a matching FastSetAddressModelState or a 5 s timeout, retrying while canRetry
 * allows. Step 2 sends the network and app keys to 0xFFFF, and step 3 sends a confirm there,
 * collecting FastConfirmProvisionState replies and re-sending to a single device on timeout. At
 * the end, items that passed both steps are registered in the cloud and the rest are reported
 * failed, with completion judged by the count in foundDevices.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tuya.sdk.sigmesh.provisioner.fast.FastConfirmProvisionState;
import com.tuya.sdk.sigmesh.provisioner.fast.FastSetAddressModelState;
import com.tuya.smart.android.blemesh.bean.SigMeshSearchDeviceBean;
import com.tuya.smart.android.common.utils.HexUtil;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.sdk.api.bluemesh.IAddSubDevCallback;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.sdk.bean.SigMeshBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SigMeshBatchActivator extends SigMeshActivator {
    public static final String LOG_TAG = "SigMeshBatchActivatorIm";

    public static final int MAC_TIMEOUT_MS = 5000;
    public static final int CONFIRM_TIMEOUT_MS = 6000;

    /**
     * Each item's index equals its position here, and setNextDeviceMacAddress uses that index to
     * find the next item.
     */
    public CopyOnWriteArrayList<DeviceProvisionItem> items;
    /**
     * This is the item whose address step 1 is setting; it is null before the first item is
     * chosen.
     */
    public DeviceProvisionItem currentItem = null;

    /**
     * Holds registered and failed devices alike, so its size measured against items.size() decides
     * when the batch is done.
     */
    public CopyOnWriteArrayList<SigMeshSearchDeviceBean> foundDevices = new CopyOnWriteArrayList<>();

    public Runnable confirmTimeoutRunnable = this::handleConfirmTimeout;

    /**
     * A timeout is handled like a missing reply: setNextDeviceMacAddress retries the current item
     * or moves past it.
     */
    public Runnable setMacTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            L.e(LOG_TAG, "run: setMacAddressTimeoutRunnable item.index = " + currentItem.index + ",mac = " + currentItem.device.getMacAdress());
            setNextDeviceMacAddress();
        }
    };

    public SigMeshBatchActivator(SigMeshBean mesh, List<SigMeshSearchDeviceBean> beans) {
        super(mesh, beans);
    }

    @Override
    public void setItems(List<DeviceProvisionItem> items) {
        this.items = new CopyOnWriteArrayList<>(items);
        currentItem = null;
        foundDevices.clear();

        int index = 0;
        // The loop runs over the parameter, but the copy holds the same item objects, so the
        // indexes set here are visible through this.items.
        for (DeviceProvisionItem item : items) {
            item.index = index;
            index++;
        }
        L.d(LOG_TAG, "-------------step1----setDeviceMacAddress----start--------------");
        // With currentItem reset to null, this picks items.get(0); an empty list throws
        // IndexOutOfBoundsException here.
        setNextDeviceMacAddress();

    }

    @Override
    public void cancel() {

    }

    @Override
    public void onStateReceived(MeshMessage message) {
        // Any other message type is ignored.
        if (message instanceof FastSetAddressModelState) {
            handleSetAddressState((FastSetAddressModelState) message);
        } else if (message instanceof FastConfirmProvisionState) {
            handleConfirmProvisionState((FastConfirmProvisionState) message);
        }
    }

    /**
     * 设置设备mac地址
     */
    private void handleSetAddressState(FastSetAddressModelState confirmState) {
        SigMeshSearchDeviceBean newDeviceBean = currentItem.device;
        // A reply is dropped when its address differs from the current item's, when the item is
        // already set (a duplicate), or when retries are used up. The armed timeout then still
        // drives step 1 forward.
        if (newDeviceBean.getMeshAddress() != confirmState.getMeshAddress()
                || currentItem.addressSet
                || !currentItem.canRetry()) {
            L.e(LOG_TAG, "----step1---receiveDeviceMacAddress: wrong index mesh address = " + ByteConverter.toHex(ByteConverter.toBytes(confirmState.getMeshAddress())) + ", goal  Mac = " + newDeviceBean.getMacAdress() + ",mesh address = " + ByteConverter.toHex(ByteConverter.toBytes(newDeviceBean.getMeshAddress())));
            return;
        }

        L.d(LOG_TAG, "----step1----receiveDeviceMacAddress mac = " + newDeviceBean.getMacAdress() + ",mesh = " + ByteConverter.toHex(ByteConverter.toBytes(confirmState.getMeshAddress())));
        // The timeout is removed before advancing so that it cannot fire later and skip the next
        // item.
        handler.removeCallbacks(setMacTimeoutRunnable);

        currentItem.addressSet = true;
        // These values from the reply are what registerToCloud later reads for product id and
        // version.
        newDeviceBean.setProductIdentifier(confirmState.getProductIdentifier());
        newDeviceBean.setVersionIdentifier(confirmState.getVersion());
        newDeviceBean.setProductId(confirmState.getProductKey());
        newDeviceBean.setCompanyIdentifier(0);

        setNextDeviceMacAddress();
    }

    /**
     * 所有设备后台配网成功给数据给设备
     */
    private void finishProvisioning() {
        if (isCancelled()) return;
        // Passing null clears every pending runnable, including confirmTimeoutRunnable, so no
        // timeout re-enters after finishing.
        handler.removeCallbacksAndMessages(null);

        // The network update is only sent here; registration below starts without waiting for its
        // result.
        updateNetworkParam();

        for (DeviceProvisionItem item : items) {
            if (item.addressSet && item.confirmed) {
                registerDevice(item.device);
            } else {
                recordFailedDevice(item.device, "error", "not accept device data or provision data");
            }
        }
    }

    /**
     * 将设备注册到云端
     */
    private void registerToCloud(SigMeshSearchDeviceBean sigSearchBean, IAddSubDevCallback addSubDevCallback) {
        // The mesh address becomes four lowercase hex digits, for example 0x1A gives "001a".
        String nodeId = String.format("%04x", sigSearchBean.getMeshAddress());
        String uuid = MacAddressUtil.normalize(sigSearchBean.getMacAdress());
        int productKeywordId = sigSearchBean.getProductIdentifier();
        String productId = ByteConverter.toHexString(sigSearchBean.getProductId());
        // An empty product id ends the call with an error, and no cloud request is made.
        if (TextUtils.isEmpty(productId)) {
            addSubDevCallback.onError("210026", "product is null");
            return;
        }
        int version = sigSearchBean.getVersionIdentifier();
        byte[] versionBytes = ByteConverter.toBytes(version);
        // The version string joins the hex of the first two bytes from ByteConverter.toBytes with
        // a dot.
        String strVersion = ByteConverter.toHexString(new byte[]{versionBytes[0]}) + "." + ByteConverter.toHexString(new byte[]{versionBytes[1]});
        Map<String, Object> metaBtuMap = new HashMap<>();
        metaBtuMap.put("isFK", productKeywordId == 1);
        metaBtuMap.put("companyId", "07d0");
        metaBtuMap.put("vendorId", "07d0");
        metaBtuMap.put("meshCategory", CommandBuilderRegistry.resolveCategory(sigSearchBean.getCategory()));
        JSONObject metaBtuJson = new JSONObject(metaBtuMap);
        SubDeviceApi.addSubDev(uuid, nodeId, productId, strVersion, "", uuid, metaBtuJson.toJSONString(), new IAddSubDevCallback() {
            @Override
            public void onSuccess(DeviceBean devBean) {
                L.d(LOG_TAG, "registerToCloud onSuccess devBean:name" + devBean.getName() + "  mac:" + sigSearchBean.getMacAdress());
                new GatewayLocationReporter().gwLocationUpdate(devBean.getDevId());
                addSubDevCallback.onSuccess(devBean);
            }

            @Override
            public void onError(String code, String error) {
                L.e(LOG_TAG, "registerToCloud errorCode:" + code + " , error : " + error);
                // The outer callback gets the fixed code "210026" with the cloud's error code as
                // its message; the cloud's error text is only logged.
                addSubDevCallback.onError("210026", code);
            }
        });
    }

    /**
     * 更新网络参数
     */
    private void updateNetworkParam() {
        L.i(LOG_TAG, "-------------step4----UpdateNetworkParam--------------");

        LightModeSetCommand command = new LightModeSetCommand();

        command.execute(devId, REQUEST_TYPE, meshNode, MeshSessionManager.getSession().getAppKey(),
                new byte[]{-1, -1},
                new MeshCommand.CommandType() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure(String code, String error) {
                        L.e(LOG_TAG, "step4UpdateNetworkParam onFailure() called with: code = [" + code + "], error = [" + error + "]");
                    }
                });
    }

    /**
     * This is step 1's driver. With no current item it starts at the first one. A finished or
     * exhausted item moves to the next index, or, after the last, schedules step 2 in 1 s.
     * Otherwise the retry count rises and the same item is sent again. Every send is delayed 1 s.
     */
    private void setNextDeviceMacAddress() {
        if (isCancelled()) return;
        if (currentItem == null) {
            currentItem = items.get(0);
        } else {
            if (currentItem.addressSet || !currentItem.canRetry()) {
                // Example with 3 items: when index 2 is done, 2 + 1 >= 3, so step 2 is scheduled
                // instead of reading items.get(3).
                if (currentItem.index + 1 >= items.size()) {
                    L.d(LOG_TAG, "-------------step1----setDeviceMacAddress----end--------------");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendProvisionData();
                        }
                    }, 1000L);
                    return;
                } else {
                    currentItem = items.get(currentItem.index + 1);
                }
            } else {
                currentItem.incrementRetry();
                L.w(LOG_TAG, "doSetNextDeviceMacAddress: try again tryIndexStep1 = " + currentItem.tryIndex);
            }
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dispatchSetDeviceAddress(SigMeshBatchActivator.this, currentItem);
            }
        }, 1000L);
    }

    private void sendProvisionData() {
        L.i(LOG_TAG, "-------------step2----sendProvisionData---------------");
        if (isCancelled()) return;
        FastProvisionDataCommand command = new FastProvisionDataCommand(ByteConverter.toBytes(meshConfig.getNetWorkkey()), ByteConverter.toBytes(meshConfig.getAppkey()));

        // The destination {-1, -1} is the same pair of 0xFF bytes used for the confirm in
        // onSuccess.
        command.execute(devId, REQUEST_TYPE, meshNode, MeshSessionManager.getSession().getAppKey(), new byte[]{-1, -1}, new MeshCommand.CommandType() {
            @Override
            public void onSuccess() {
                L.i(LOG_TAG, "step2fastProvisionDataAction onSuccess: ");
                // Step 3 is scheduled 3 s after success only; on failure only a log is written and
                // no later step is scheduled.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dispatchConfirmProvisionData(SigMeshBatchActivator.this, new byte[]{(byte) 0xFF, (byte) 0xFF});
                    }
                }, 3000L);
            }

            @Override
            public void onFailure(String code, String error) {
                L.d(LOG_TAG, "step2fastProvisionDataAction onFailure() called with: code = [" + code + "], error = [" + error + "]");
            }
        });
    }

    private void setDeviceAddress(DeviceProvisionItem item) {
        SigMeshSearchDeviceBean newDeviceBean = item.device;
        L.i(LOG_TAG, "step1SetDeviceAddress mac = " + newDeviceBean.getMacAdress() + ",NodeId" + ByteConverter.toHex(ByteConverter.toBytes(newDeviceBean.getMeshAddress())) + ",defaultNodeId = " + ByteConverter.toHex(ByteConverter.toBytes(item.defaultNodeId)) + " index = " + (item.index + 1) + ", total = " + items.size());
        if (isCancelled())
            return;

        // The timeout is armed before sending, so step 1 still advances if no reply arrives.
        handler.postDelayed(setMacTimeoutRunnable, MAC_TIMEOUT_MS);
        // Colons are stripped so a MAC such as "AA:BB:CC:DD:EE:FF" becomes six bytes.
        byte[] macBytes = HexUtil.hexStringToBytes(newDeviceBean.getMacAdress().replace(":", ""));
        byte[] meshAddressBytes = MeshAddressCodec.encode(newDeviceBean.getMeshAddress());
        // mesh address is sent with its two bytes swapped
        FastAddAddressCommand command = new FastAddAddressCommand(macBytes,
                new byte[]{meshAddressBytes[1], meshAddressBytes[0]});
        // The command goes to the item's defaultNodeId, not to the mesh address being assigned.
        command.execute(devId, REQUEST_TYPE, meshNode, MeshSessionManager.getSession().getAppKey(), MeshAddressCodec.encode(item.defaultNodeId),
                new MeshCommand.CommandType() {
                    @Override
                    public void onSuccess() {
                        L.i(LOG_TAG, "step1fastAddAddressAction onSuccess: deviceBean mac= " + newDeviceBean.getMacAdress());
                    }

                    @Override
                    public void onFailure(String code, String error) {
                        L.d(LOG_TAG, "step1fastAddAddressAction onFailure() code = [" + code + "], error = [" + error + "]");
                    }
                });
    }

    private void confirmProvisionData(byte[] dst) {
        L.i(LOG_TAG, "-------------step3----ConfirmProvisionData---------------dst = 0x" + ByteConverter.toHex(dst));
        // Every confirm, whether broadcast or aimed at one device, arms the confirm timeout.
        handler.postDelayed(confirmTimeoutRunnable, CONFIRM_TIMEOUT_MS);
        FastConfirmProvisionCommand fastConfirmProvisionCommand = new FastConfirmProvisionCommand();

        fastConfirmProvisionCommand.execute(devId, REQUEST_TYPE, meshNode, MeshSessionManager.getSession().getAppKey(), dst, new MeshCommand.CommandType() {
            @Override
            public void onSuccess() {
                L.i(LOG_TAG, "step3confirmProvisionAction onSuccess: ");

            }

            @Override
            public void onFailure(String code, String error) {
                L.d(LOG_TAG, "step3confirmProvisionAction onFailure() called with: code = [" + code + "], error = [" + error + "]");
            }
        });
    }

    /**
     * synchronized makes concurrent calls update the confirmed flags and timeout one at a time.
     */
    private synchronized void handleConfirmProvisionState(FastConfirmProvisionState stateMessage) {
        // Any confirm reply cancels the pending timeout; it is re-armed below while devices remain
        // unconfirmed.
        handler.removeCallbacks(confirmTimeoutRunnable);

        boolean newlyConfirmed = false;
        for (DeviceProvisionItem item : items) {
            // A reply confirms only items whose address is set and not yet confirmed, matched by
            // source address, so a duplicate reply confirms nothing.
            if(item.addressSet && !item.confirmed && stateMessage.getSrcAddress() == item.device.getMeshAddress()) {
                item.confirmed = true;
                newlyConfirmed = true;
            }
        }

        boolean stillWaiting = false;
        for (DeviceProvisionItem item : items) {
            if(item.addressSet && !item.confirmed) {
                stillWaiting = true;
                break;
            }
        }

        // Example: with A and B set, A's reply leaves B waiting and re-arms the 6 s timer; B's
        // reply sets newlyConfirmed with nobody waiting, so provisioning finishes.
        if (stillWaiting) {
            handler.postDelayed(confirmTimeoutRunnable, CONFIRM_TIMEOUT_MS);
        } else if (newlyConfirmed) { // a repeated confirm after all were confirmed finishes nothing again
            finishProvisioning();
        }

    }

    /**
     * These static methods forward to the private instance methods, and the delayed runnables and
     * callbacks call them.
     */
    public static void dispatchSetDeviceAddress(SigMeshBatchActivator activator, DeviceProvisionItem item) {
        activator.setDeviceAddress(item);
    }

    public static void dispatchConfirmProvisionData(SigMeshBatchActivator activator, byte[] dst) {
        activator.confirmProvisionData(dst);
    }

    public static void dispatchRegisteredDevice(SigMeshBatchActivator activator, SigMeshSearchDeviceBean bean, DeviceBean deviceBean) {
        activator.recordRegisteredDevice(bean, deviceBean);
    }

    public static void dispatchFailedDevice(SigMeshBatchActivator activator, SigMeshSearchDeviceBean bean, String code, String error) {
        activator.recordFailedDevice(bean, code, error);
    }

    private void handleConfirmTimeout() {
        L.e(LOG_TAG, "-------------step3----onProvisionDataConfirm----timeout-------------");
        DeviceProvisionItem timedOutItem = null;
        for (DeviceProvisionItem item : items) {
            // The first item is chosen that has its address set, is unconfirmed and reports
            // isExpired; whether it can be chosen again after markTimeout depends on isExpired.
            if (!item.addressSet || item.confirmed || !item.isExpired()) continue;
            timedOutItem = item;
            break;
        }
        if (timedOutItem != null) {
            timedOutItem.markTimeout();
            // The retry confirm goes to that one device's mesh address rather than the broadcast.
            confirmProvisionData(MeshAddressCodec.encode(timedOutItem.device.getMeshAddress()));
        } else {
            // With no expired item left, provisioning finishes even if some set items never
            // confirmed, and those are reported failed.
            finishProvisioning();
        }
    }

    private void registerDevice(SigMeshSearchDeviceBean bean) {
        registerToCloud(bean, new IAddSubDevCallback() {
            @Override
            public void onSuccess(DeviceBean deviceBean) {
                dispatchRegisteredDevice(SigMeshBatchActivator.this, bean, deviceBean);
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                dispatchFailedDevice(SigMeshBatchActivator.this, bean, errorCode, errorMsg);
            }
        });
    }

    private void recordRegisteredDevice(SigMeshSearchDeviceBean sigMeshSearchDeviceBean, DeviceBean devBean) {
        foundDevices.add(sigMeshSearchDeviceBean);
        notifyRegistered(sigMeshSearchDeviceBean.getMacAdress(), devBean);
        // This is compared with >=, so the completion callback runs on the result that brings the
        // count up to the item count or beyond.
        if (foundDevices.size() >= items.size()) {
            onAllDevicesProcessed();
        }
    }

    private void recordFailedDevice(SigMeshSearchDeviceBean bean, String code, String error) {
        String reportedProductId = "";
        // A failure also counts toward completion, so the batch ends once registered and failed
        // results together reach items.size().
        foundDevices.add(bean);
        String macAddr = "";
        String productId = "";
        // A null bean is reported with an empty MAC and product id; the product id is formatted
        // only when present.
        if (bean != null) {
            macAddr = bean.macAdress;
            if (bean.productId != null) {
                productId = ProductIdFormatter.formatProductId(bean.productId);
            }
            reportedProductId = productId;
        }
        notifyFailed(macAddr, code, error, reportedProductId);
        if (foundDevices.size() >= items.size()) {
            onAllDevicesProcessed();
        }
    }
}
