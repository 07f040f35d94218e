/*
 * Runs a BLE scan for devices being added and turns each advertisement into a ScanDeviceBean
 * delivered to the caller's TyBleScanResponse. startScan stores the settings and response, clears
 * the per-scan state, registers scanRequest with TuyaBleScanner and asks BondedDeviceScanner for
 * bonded devices; results from both sources go to dispatchScanBean. dispatchScanBean picks parsers
 * by the ScanType list in scanSetting, tried in a fixed order, and the single-device paths dedupe
 * through unbindDevices and boundDevices before reportDevice builds the result. stopScan drops the
 * response and removes the request, so results that arrive later are discarded.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.sdk.ble.core.bean.BLEScanDevBean;
import com.tuya.sdk.ble.core.business.ModuleBusiness;
import com.tuya.sdk.ble.core.manager.DeviceScanCache;
import com.tuya.sdk.ble.core.manager.ResetDeviceManager;
import com.tuya.sdk.blescan.FilterTypeEnum;
import com.tuya.sdk.blescan.LeScanResponse;
import com.tuya.sdk.blescan.ScanLeBean;
import com.tuya.sdk.blescan.ScanRequest;
import com.tuya.sdk.blescan.TuyaBleScanner;
import com.tuya.smart.android.ble.api.BleConfigType;
import com.tuya.smart.android.ble.api.LeScanSetting;
import com.tuya.smart.android.ble.api.ScanDeviceBean;
import com.tuya.smart.android.ble.api.ScanType;
import com.tuya.smart.android.ble.api.TuyaBleScanResponse;
import com.tuya.smart.android.ble.api.TyBleScanResponse;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.interior.device.bean.DeviceRespBean;
import com.tuya.smart.sdk.TuyaBaseSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 蓝牙配网搜索类，入参控制，返回回调，调用扫描或不同类型设备
 */
public final class BleConfigScanner {

  /**
   * Unbound devices already reported in this scan, matched by device UUID so a device is reported
   * once per scan even if its address changes.
   */
  public List<BLEScanDevBean> unbindDevices = Collections.synchronizedList(new ArrayList<>());
  /**
   * Bound devices seen in this scan; they are kept only for deduplication and reset checks and are
   * never reported.
   */
  public List<BLEScanDevBean> boundDevices = Collections.synchronizedList(new ArrayList<>());
  /**
   * Hex keys of advertisements already accepted by passRepeatFilter; cleared at each startScan.
   */
  public CopyOnWriteArrayList<String> scannedKeys = new CopyOnWriteArrayList<>();
  /**
   * Partly received type-1 beacons keyed by beacon id; an entry is removed once its aggregator
   * reports complete.
   */
  public Map<String, BeaconAggregator> beacons = new ConcurrentHashMap<>();

  public ScanRequest scanRequest;
  public TyBleScanResponse scanResponse;
  public static BleConfigScanner instance = null;
  /**
   * Default scan length in milliseconds (30 000); startScan replaces it with the setting's
   * timeout.
   */
  public static final int DEFAULT_SCAN_DURATION = 30 * 1000;
  public LeScanSetting scanSetting;
  public static final String TAG2 = "tyble_Config_Scanner";

  public static synchronized BleConfigScanner getInstance2() {
    if (instance == null) {
      instance = new BleConfigScanner();
    }
    return instance;
  }

  public BleConfigScanner() {
    // Bonded-device results take the same dispatch path as live scan results, so they obey the
    // same scan types and repeat filter.
    BondedDeviceScanner.getInstance().addListener(new BondedDeviceScanner.ScanResultListener() {
      @Override
      public void onDeviceFound(ScanLeBean scanLeBean) {
        dispatchScanBean(scanLeBean);
      }
    });
    scanRequest = new ScanRequest.Builder()
        .setType(FilterTypeEnum.ADD)
        .setDuration(DEFAULT_SCAN_DURATION)
        .setTag("BLEConfigScanner")
        .setResponse(new LeScanResponse() {
          @Override
          public void onDeviceFounded(ScanLeBean scanLeBean) {
            dispatchScanBean(scanLeBean);
          }

          // Forwarded only to a TuyaBleScanResponse, with a reason string telling cancel apart
          // from timeout or error.
          @Override
          public void onScanCancel() {
            L.d(TAG2, "onScanCancel() called");
            if (scanResponse != null
                && scanResponse instanceof TuyaBleScanResponse
            ) {
              ((TuyaBleScanResponse) scanResponse).onScanStop("SCAN_CANCEL");
            }
          }

          @Override
          public void onScanStart() {
            L.d(TAG2, "onScanStart() called");
          }

          @Override
          public void onScanStop() {
            L.d(TAG2, "onScanStop() called");
            if (scanResponse != null
                && scanResponse instanceof TuyaBleScanResponse
            ) {
              ((TuyaBleScanResponse) scanResponse).onScanStop("SCAN_TIMEOUT_OR_ERROR");
            }
          }
        })
        .build();
  }


  /**
   * Each of these helpers reads scanSetting, which only startScan sets, so dispatch depends on
   * startScan having run first.
   */
  private boolean hasNormalScanType() {
    List<ScanType> scanTypeList = scanSetting.getScanTypeList();
    for (ScanType scanType : scanTypeList) {
      if (scanType == ScanType.NORMAL)
        return true;
    }
    return false;
  }

  private boolean hasSingleQrScanType() {
    List<ScanType> scanTypeList = scanSetting.getScanTypeList();
    for (ScanType scanType : scanTypeList) {
      if (scanType == ScanType.SINGLE_QR)
        return true;
    }
    return false;
  }

  private boolean hasMeshScanType() {
    List<ScanType> scanTypeList = scanSetting.getScanTypeList();
    for (ScanType scanType : scanTypeList) {
      if (scanType == ScanType.MESH)
        return true;
    }
    return false;
  }

  private boolean hasSigMeshScanType() {
    List<ScanType> scanTypeList = scanSetting.getScanTypeList();
    for (ScanType scanType : scanTypeList) {
      if (scanType == ScanType.SIG_MESH)
        return true;
    }
    return false;
  }

  private boolean hasSingleScanType() {
    List<ScanType> scanTypeList = scanSetting.getScanTypeList();
    for (ScanType scanType : scanTypeList) {
      if (scanType == ScanType.SINGLE)
        return true;
    }
    return false;
  }

  private boolean hasTyBeaconScanType() {
    List<ScanType> scanTypeList = scanSetting.getScanTypeList();
    for (ScanType scanType : scanTypeList) {
      if (scanType == ScanType.TY_BEACON) {
        return true;
      }
    }
    return false;
  }

  /**
   * Bound devices are recorded and handed to the reset check but never reported; unbound ones are
   * added, cached and reported. A repeat sighting of either kind only refreshes the stored entry
   * and returns early.
   */
  private void handleDevice(BLEScanDevBean bean) {
    if (bean.isBind && updateIfPresent(bean, boundDevices)) {
      return;
    }
    if (!bean.isBind && updateIfPresent(bean, unbindDevices)) {
      return;
    }

    if (!bean.isBind) {
      unbindDevices.add(bean);
      DeviceScanCache.INSTANCE.addNewScanDevBean(bean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
      reportDevice(bean);
    } else {
      boundDevices.add(bean);
      ResetDeviceManager.INSTANCE.checkDeviceForReset(bean);
    }
  }

  private boolean containsUuid(BLEScanDevBean bean, List<DeviceRespBean> list) {
    if (list == null || list.size() ==0) {
      return false;
    }
    for (DeviceRespBean item : list) {
      if (TextUtils.equals(item.getUuid(), bean.devUuId)) {
        return true;
      }
    }
    return false;
  }

  private void handleShareDevice(BLEScanDevBean bean) {
    L.i(TAG2, "shareLogic called. curBean.devUuid = " + bean.devUuId);
    // A bound shared device whose UUID is already in ModuleBusiness's device list is ignored
    // outright.
    if (bean.isBind && containsUuid(bean, ModuleBusiness.INSTANCE.getDeviceRespBeanList())) {
      return;
    }

    if (updateIfPresent(bean, unbindDevices)) {
      L.d(TAG2, "shareLogic: already in unbind list");

      return;
    }

    // For a bound device the report waits on the asynchronous reset check and happens only when it
    // answers true.
    if (bean.isBind) {
      ResetDeviceManager.INSTANCE
          .checkDeviceForReset(bean, new ResetDeviceManager.BindStatusCallback() {
            @Override
            public void onResult(boolean isClearDevice) {
              if (isClearDevice) {
                unbindDevices.add(bean);
                DeviceScanCache.INSTANCE.addNewScanDevBean(bean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
                reportDevice(bean);
              }
            }
          });
    } else {
      unbindDevices.add(bean);
      DeviceScanCache.INSTANCE.addNewScanDevBean(bean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
      reportDevice(bean);
    }
  }

  private void dispatchScanBean(ScanLeBean bean) {
    // NORMAL skips every parser, the repeat filter and the class lock, and sends the raw
    // advertisement straight to the caller.
    if (hasNormalScanType()) {
      reportRawScan(bean);
      return;
    }
    // Class-level lock serialises parsing and the shared lists across both scan sources and across
    // instances.
    synchronized (BleConfigScanner.class) {
      if (!passRepeatFilter(bean)) {
        return;
      }
      ScanDeviceBean deviceBean = null;

      //第三方设备解析
      deviceBean = ThirdPartyScanner.getInstance()
              .parse(bean.device, bean.name, bean.address, bean.rssi, bean.scanRecord);
      if (deviceBean != null) {
        L.w(TAG2, "onDeviceFounded: third protocol  device " + deviceBean.getMac());
        if (scanResponse != null) {
          scanResponse.onResult(deviceBean);
        }
        return;
      }
      //mesh设备
      if (hasMeshScanType()) {
        deviceBean = MeshDeviceScanner.parseTuyaMesh(bean.name, bean.address, bean.rssi, bean.scanRecord);
        // If parsing fails or no response is set, control falls through to the later scan types
        // instead of returning.
        if (deviceBean != null && scanResponse != null) {
          L.i(TAG2, "tuyaMesh  , getMac = " + deviceBean.getMac()
              + ",isBind = " + deviceBean.getIsbind());
          scanResponse.onResult(deviceBean);
          return;
        }
      }
      if (hasSigMeshScanType()) {
        deviceBean = MeshDeviceScanner.parseSigMesh(bean.name, bean.address, bean.rssi, bean.scanRecord);
        if (deviceBean != null && scanResponse != null) {
          L.i(TAG2, "SigMesh  , getMac = " + deviceBean.getMac()
              + ",isBind = " + deviceBean.getIsbind());
          scanResponse.onResult(deviceBean);
          return;
        }
      }

      //tybeacon 设备
      if (hasTyBeaconScanType()) {
        BeaconPacket beaconPacket = BeaconParser.parsePacket(bean.scanRecord);
        // Type 1 beacons arrive in pieces: packets with the same id are merged until the
        // aggregator is complete, and only then is one device built and reported.
        if (beaconPacket != null && beaconPacket.getType() == 1) {
          L.d(TAG2, "found beacon device");
          BeaconAggregator aggregator = beacons.get(beaconPacket.getId());
          if (aggregator == null) {
            aggregator = new BeaconAggregator();
            beacons.put(beaconPacket.getId(), aggregator);
          }
          aggregator.addPacket(beaconPacket);
          if (!aggregator.isComplete()) {
            return;
          }
          beacons.remove(beaconPacket.getId());
          L.i(TAG2, "onBeaconDeviceFound: bean = " + aggregator);
          BLEScanDevBean curBean = BeaconParser.createDevBean(bean.name, bean.address, bean.rssi, aggregator);
          DeviceScanCache.INSTANCE.addNewScanDevBean(curBean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
          reportDevice(curBean);
          return;
        } else if (beaconPacket != null && beaconPacket.getType() == 5) {
          String serviceData = ByteUtils.toHexString(beaconPacket.getPayload());
          BLEScanDevBean curBean = new BLEScanDevBean(bean.name, bean.address, bean.rssi, serviceData);
          curBean.setBLEDevBeanInfo(true, true, 0,
              beaconPacket.getProductId(), null, null,
              beaconPacket.getId(), beaconPacket.getId(),
              false, false, 400, 500);
          handleBeaconShare(curBean);
          return;
        }
      }

      //单品二维码设备
      if (hasSingleQrScanType()) {
        BLEScanDevBean curBean = AdvertisementParser.parseDevBean(bean.name, bean.address, bean.rssi, bean.scanRecord);
        // A parsed bean that is not a QR device falls through to the SINGLE check below, which
        // parses the record again.
        if (curBean != null && curBean.isQRDevice) {
          if (!curBean.isShare) {
            handleDevice(curBean);
          } else {
            handleShareDevice(curBean);
          }
          return;
        }
      }

      //单品广播配网
      if (hasSingleScanType()) {
        BLEScanDevBean curBean = AdvertisementParser.parseDevBean(bean.name, bean.address, bean.rssi, bean.scanRecord);
        // QR devices are left to the SINGLE_QR path, so with only SINGLE enabled they are never
        // reported.
        if (curBean == null || curBean.isQRDevice) {
          return;
        }
        if (!curBean.isShare) {
          handleDevice(curBean);
        } else {
          handleShareDevice(curBean);
        }
      }
    }
  }

  /**
   * Synchronised because it is also reached from bind-status callbacks outside the class lock in
   * dispatchScanBean.
   */
  private synchronized void reportDevice(BLEScanDevBean bean) {
    if (scanResponse != null) {
      L.i(TAG2, "onScanDeviceFound isShare = " + bean.isShare + ", isBind = " + bean.isBind
          + ",uuid = " + bean.devUuId + ", type =" + bean.deviceType
          + ", mac = " + bean.address);
      ScanDeviceBean beanDevice = new ScanDeviceBean();
      beanDevice.setId(bean.devUuId);
      beanDevice.setName("");
      beanDevice.setProviderName(BleConfigType.PROVIDER_SINGLE_BLE.getType());

      // Categories other than 100, 200, 300 and 400 leave the config type unset.
      if (bean.category == 100) {
        beanDevice.setConfigType(BleConfigType.CONFIG_TYPE_SINGLE.getType());
      } else if (bean.category == 200) {
        if (bean.deviceType == 303 || bean.deviceType == 413) {
          beanDevice.setConfigType(BleConfigType.CONFIG_TYPE_CAT1.getType());
        } else if (bean.deviceType == 305) {
          beanDevice.setConfigType(BleConfigType.CONFIG_TYPE_WIFI_P3_PLUS_BLE_FIRST.getType());
        } else if (bean.deviceType == 405) {
          beanDevice.setConfigType(BleConfigType.CONFIG_TYPE_WIFI_P4_PLUS_BLE_FIRST.getType());
        } else {
          beanDevice.setConfigType(BleConfigType.CONFIG_TYPE_WIFI.getType());
        }
      } else if (bean.category == 300) {
        beanDevice.setConfigType(BleConfigType.CONFIG_TYPE_ZIG_BEE.getType());
      } else if (bean.category == 400) {
        beanDevice.setConfigType(BleConfigType.CONFIG_TYPE_BEACON.getType());
      }
      beanDevice.setDeviceType(bean.deviceType);
      beanDevice.setAddress(bean.address);
      beanDevice.setUuid(bean.devUuId);
      beanDevice.setMac(bean.mac);
      // Product id is withheld only when the device is both shared and bound.
      if (!bean.isShare || !bean.isBind) {
        beanDevice.setProductId(bean.productId);
      }

      // Builds a five-bit flag from strings, least significant first: support5G is bit 0,
      // isProductKey bit 1, isShare bit 2, plugPlayFlag bit 3, isQRDevice bit 4. Example:
      // support5G, isShare and isQRDevice true, the rest false, gives "10101", which parses to 21.
      String bit1 = bean.support5G ? "1" : "0";
      String bit2 = bean.isProductKey ? "1" + bit1 : "0" + bit1;
      String bit3 = bean.isShare ? "1" + bit2 : "0" + bit2;
      String bit4 = bean.plugPlayFlag ? "1" + bit3 : "0" + bit3;
      String bit5 = bean.isQRDevice ? "1" + bit4 : "0" + bit4;
      beanDevice.setFlag(Integer.parseInt(bit5, 2));
      beanDevice.setIsbind(bean.isBind);
      scanResponse.onResult(beanDevice);
    }
  }

  public void stopScan() {
    // Cleared first so callbacks still in flight see null and report nothing; onScanCancel and
    // onScanStop then forward nothing either.
    this.scanResponse = null;
    TuyaBleScanner.newInstance(TuyaBaseSdk.getApplication())
        .removeScanRequest(scanRequest);
  }

  /**
   * With the filter on, only the first packet with a given key passes; a record with no key is
   * always rejected.
   */
  private boolean passRepeatFilter(ScanLeBean bean) {
    if (!scanSetting.isRepeatFilter()) {
      return true;
    }
    String scanKey = extractScanKey(bean.scanRecord);
    if (scanKey == null || scannedKeys.contains(scanKey)) {
      return false;
    }
    scannedKeys.add(scanKey);
    return true;
  }

  private boolean containsMac(BLEScanDevBean bean, List<DeviceRespBean> list) {
    if (list == null || list.size() == 0) {
      return false;
    }
    for (DeviceRespBean item : list) {
      String mac = item.getMac();
      // Stored MACs with colons are compared in uppercase without them, so "aa:bb:cc:dd:ee:ff"
      // matches "AABBCCDDEEFF"; MACs without colons are compared unchanged.
      if (!TextUtils.isEmpty(mac) && mac.contains(":")) {
        mac = mac
            .replaceAll(":", "")
            .toUpperCase();
      }
      if (TextUtils.equals(mac, bean.mac)) {
        return true;
      }
    }
    return false;
  }

  private synchronized void reportRawScan(ScanLeBean bean) {
    if (scanResponse != null) {
      ScanDeviceBean deviceBean = new ScanDeviceBean();
      deviceBean.setMac(bean.address);
      deviceBean.setIsbind(false);
      deviceBean.setName(bean.name);
      deviceBean.setData(HexUtil2.toHex(bean.scanRecord));
      scanResponse.onResult(deviceBean);
    }
  }

  public static String extractScanKey(byte[] pluginData) {
    byte[] customData;
    // manufacturer-specific data (AD type 0xFF) if present, else the whole record
    customData = AdvertisementParser.getFieldData(0xFF, pluginData);
    if (customData != null) {
      pluginData = customData;
    }
    // A null record yields null, which passRepeatFilter treats as a rejection.
    return pluginData != null ? HexStringEncoder.encode(pluginData) : null;
  }

  private void handleBeaconShare(BLEScanDevBean bean) {
    L.i(TAG2, "beaconShareLogic called. curBean.devMac = " + bean.mac);
    // A beacon whose MAC is already in ModuleBusiness's device list is ignored.
    if (containsMac(bean, ModuleBusiness.INSTANCE.getDeviceRespBeanList())) {
      return;
    }

    if (updateIfPresent(bean, unbindDevices)) {
      L.d(TAG2, "beaconShareLogic: already in unbind list");
      return;
    }

    // Unlike handleShareDevice, every beacon that reaches this point waits for the bind-status
    // check, bound or not.
    ResetDeviceManager.INSTANCE.checkBeaconBindStatus(bean, new ResetDeviceManager.BindStatusCallback() {
      @Override
      public void onResult(boolean isClearDevice) {
        if (isClearDevice) {
          unbindDevices.add(bean);
          DeviceScanCache.INSTANCE.addNewScanDevBean(bean, DeviceScanCache.INSTANCE.mUnbindDeviceList);
          reportDevice(bean);
        }
      }
    });
  }

  /**
   * Stops at the first entry with the same device UUID and copies the new bean into it only when
   * the address differs; returns whether a match was found.
   */
  private boolean updateIfPresent(BLEScanDevBean bean, List<BLEScanDevBean> list) {
    boolean isFound = false;
    for (BLEScanDevBean item : list) {
      if (!item.isDevUUIDEquals(bean)) {
        continue;
      }
      isFound = true;
      if (!item.isAddressEquals(bean)) {
        item.copyObj(bean);
      }
      break;
    }
    return isFound;
  }

  public void startScan(LeScanSetting scanSetting, TyBleScanResponse scanResponse) {
    // Settings and response are stored and old state cleared before the request is added, so the
    // first callbacks see the new scan's state.
    this.scanSetting = scanSetting;
    this.scanResponse = scanResponse;
    this.scanRequest.setDuration(scanSetting.getTimeout());
    unbindDevices.clear();
    boundDevices.clear();
    scannedKeys.clear();
    beacons.clear();
    DeviceScanCache.INSTANCE.clearCache();
    L.d(TAG2, "startScanWith startScanWith: request = " + scanRequest);
    TuyaBleScanner.newInstance(TuyaBaseSdk.getApplication())
        .addScanRequest(scanRequest);
    BondedDeviceScanner.getInstance().scanBondedDevices();
  }

  /**
   * Shortcut for a scan with a single ScanType.
   */
  public void startScan(int timeout, ScanType scanType, TyBleScanResponse scanResponse) {
    LeScanSetting.Builder builder = new LeScanSetting.Builder()
        .setTimeout(timeout)
        .addScanType(scanType);

    LeScanSetting scanSetting = builder.build();
    startScan(scanSetting, scanResponse);
  }

  /**
   * Only empties the unbound list, so an unbound device seen again is reported again if it passes
   * the repeat filter.
   */
  public void scanBondedDevices() {
    unbindDevices.clear();
  }
}
