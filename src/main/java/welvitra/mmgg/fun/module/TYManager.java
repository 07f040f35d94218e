/*
 * Bridges JavaScript calls to the Tuya Home SDK under the React Native module name "TYManager". It
 * covers UID login, looking up the first home, BLE scanning and activation, connecting, sending
 * data points, removing a device and BLE firmware upgrades. Requests that answer later keep their
 * JS callback in callbackMap under a string key, and execCallback consumes it when the SDK
 * responds. Unsolicited results go to JS as JSON string arrays on "Notif_Common", or through
 * CareerPenCommon when MainApplication.PluginProtocol is set. State shared across calls includes
 * homeModel, device/devId, several retry counters and the reconnect timer, and connected devices
 * are tracked in the DeviceManager singleton. login is expected before connectDevice or activeBLE,
 * since those need a home id; connectDevice can fetch that id itself when it is missing.
 */
package welvitra.mmgg.fun.module;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mmgg.solrinex.PluginParamsBean;
import com.tuya.smart.android.ble.ITuyaBleManager;
import com.tuya.smart.android.ble.api.BleConnectStatusListener;
import com.tuya.smart.android.ble.api.ITuyaBleConfigListener;
import com.tuya.smart.android.ble.api.OnBleUpgradeListener;
import com.tuya.smart.android.ble.api.ScanDeviceBean;
import com.tuya.smart.android.ble.api.ScanType;
import com.tuya.smart.android.ble.api.TyBleScanResponse;
import com.tuya.smart.android.ble.builder.BleConnectBuilder;
import com.tuya.smart.android.blemesh.api.ITuyaBlueMeshOta;
import com.tuya.smart.android.blemesh.bean.BLEUpgradeBean;
import com.tuya.smart.android.user.api.IUidLoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaHomeResultCallback;
import com.tuya.smart.sdk.api.IDevListener;
import com.tuya.smart.sdk.api.IResultCallback;
import com.tuya.smart.sdk.api.ITuyaDevice;
import com.tuya.smart.sdk.api.bluemesh.IRequestUpgradeInfoCallback;
import com.tuya.smart.sdk.bean.DeviceBean;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import solrinex.mmgg.basemodule.CareerPenCommon;

import welvitra.mmgg.fun.MainApplication;
import welvitra.mmgg.fun.utils.OkHttpUtils;

public class TYManager extends ReactContextBaseJavaModule {
    private final String TAG = "result";
    /**
     * Message ids posted to mHandler for delayed retries; handleMessage switches on the same two
     * values, so the numbers must stay distinct.
     */
    private final int MSG_TUYA_LOGIN_AGAIN = 3;
    private final int MSG_TUYA_HOME_MANAGER_AGAIN = 4;
    /**
     * Maps a request key such as "login" or "activeble" to a stack of pending JS callbacks; the
     * newest one is answered first, and disConnect clears every key at once.
     */
    ArrayMap<String, ArrayList<Callback>> callbackMap = null;
    /**
     * The single listener waiting for a home lookup; each getCurHomeId call replaces it, so an
     * earlier caller that is still waiting is never answered.
     */
    MyCallback curMyCallback = null;
    /**
     * First home returned by queryHomeList; login resets it to null so the next lookup queries the
     * SDK again.
     */
    HomeBean homeModel = null;
    ITuyaBlueMeshOta mMeshOta = null;
    /**
     * True after startScan begins a scan and until stopListener runs; it keeps a second
     * startLeScan or stopLeScan from being issued.
     */
    boolean isListener = false;
    /**
     * Device instance and id created by connectDevice; publishCommand uses the instance in
     * non-plugin mode, onStatusChanged caches it, and ConnectTask reconnects this devId.
     */
    ITuyaDevice device = null;
    String devId = null;
    ReactContext mContext = null;
    /**
     * One bean reused for every plugin-mode sendEvent; its type, protocol and value are
     * overwritten on each call.
     */
    PluginParamsBean bean;
    private Timer timer;
    /**
     * Reconnect attempts after CONNECT_BREAK; a single counter shared by all devices reported to
     * bleConnectStatusListener.
     */
    private int connectCount = 0;
    /**
     * Set by onStatusChanged and reset to false before the timer starts; ConnectTask keeps
     * reconnecting while it is false.
     */
    private boolean devIsOnLine = false;
    /**
     * Seconds between ConnectTask runs; timerConnect multiplies by 1000, so 5 gives a 5000 ms
     * period.
     */
    private int delayTime = 5;
    private String baseUrl = "";
    private String token = "";
    /**
     * Counts getHomeManager attempts since the last success or give-up; the cap of five is applied
     * inside getHomeManager.
     */
    private int curHomeCount = 0;
    /**
     * Failed startBleConfig attempts for the current activation, reset on success or once
     * activation gives up.
     */
    private int activeCount = 0;
    /**
     * Login retries already scheduled; login resets it so each JS login gets its own three
     * retries.
     */
    private int loginCount = 0;
    private Gson gson;
    private ITuyaBleManager bleManager;
    /**
     * Tracks BLE link state for devices registered in connectDevice. CONNECTED resets the retry
     * count and unregisters, so later drops on that device are not seen here. DISCONNECT reports
     * failure at once. CONNECT_BREAK retries up to three times before reporting failure.
     */
    private BleConnectStatusListener bleConnectStatusListener = new BleConnectStatusListener() {
        @Override
        public void onConnectStatusChanged(String devId, String status) {
            Log.e(TAG, "onConnectStatusChanged:devId " + devId + "--status--" + status);
            if (status.equals("CONNECTED")) {
                connectCount = 0;
                // Unregistering stops further callbacks for this devId; from here on, link loss is
                // seen only through iDevListener.onStatusChanged.
                bleManager.unregisterDevcieConnectStatus(devId);
            } else if (status.equals("DISCONNECT")) {
                sendEvent("connectDevice", "0", devId);
            } else if (status.equals("CONNECT_BREAK")) {
                // With connectCount at 0, 1 and 2 a break triggers a reconnect and the count rises
                // to 1, 2 and 3. The fourth break finds 3, resets it to 0 and sends connectDevice
                // "0".
                if (connectCount < 3) {
                    connectCount++;
                    connectBle(devId);
                } else {
                    connectCount = 0;
                    sendEvent("connectDevice", "0", devId);
                }
            }
        }
    };
    private ActivityHandler mHandler;
    private static final int REQUEST_COARSE_CAMERA = 2;//摄像头权限请求码
    /**
     * Holds the JS callback while the system camera permission dialog is open, so the result can
     * be delivered later; this class stores it but never invokes it.
     */
    public static Callback permissionCallback;


    /**
     * Creates all collaborators eagerly. bleManager is taken from TuyaHomeSdk here and reused by
     * connectBle and bleConnectStatusListener.
     */
    public TYManager(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        gson = new Gson();
        bean = new PluginParamsBean();
        bleManager = TuyaHomeSdk.getBleManager();
        callbackMap = new ArrayMap<>();
        mHandler = new ActivityHandler(reactContext, this);
    }

    /**
     * Pops the most recently added callback for the key and invokes it with the values. It does
     * nothing if the key is unknown or its list is empty. Removing the callback after invoking it
     * matters because a React Native Callback may be invoked only once.
     */
    private void execCallback(String uniqueKey, Object... values) {
        if (callbackMap.containsKey(uniqueKey)) {
            ArrayList<Callback> callbacks = callbackMap.get(uniqueKey);
            if (callbacks.size() > 0) {
                Callback callback = callbacks.get(callbacks.size() - 1);
                callback.invoke(values);
                callbacks.remove(callback);
            }

        }
    }

    /**
     * Creates the list on first use even when callback is null. A null callback is not stored, so
     * a later execCallback on that key answers an older waiting callback or nothing.
     */
    private void addCallback(String uniqueKey, Callback callback) {
        ArrayList<Callback> callbacks = callbackMap.get(uniqueKey);
        if (callbacks == null) {
            callbacks = new ArrayList<>();
            callbackMap.put(uniqueKey, callbacks);
        }
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    /**
     * Returns the SDK device cached in DeviceManager for devId, or null when the id is not tracked
     * or its entry holds no device.
     */
    private ITuyaDevice getDevice(String devId) {
        if (DeviceManager.getInstance().isContainsKey(devId)) {
            if (DeviceManager.getInstance().get(devId).getITuyaDevice() != null) {
                return DeviceManager.getInstance().get(devId).getITuyaDevice();
            } else {
                Log.e(TAG, "getDevice: null");
            }
        }
        return null;
    }

    private void removeDevice(String devId) {
        DeviceManager.getInstance().remove(devId);
    }

    /**
     * Initializes the Tuya SDK at most once per process, using the MainApplication.sdkInit flag as
     * the guard.
     */
    private void sdkInit() {
        if (!MainApplication.sdkInit) {
            TuyaHomeSdk.init(MainApplication.MyApplication);
            TuyaHomeSdk.setDebugMode(true);
            MainApplication.sdkInit = true;
        }
    }

    /**
     * Answers 0 at once if the camera permission is already granted. Otherwise it stores the
     * callback and asks the current Activity to request the permission with code 2.
     */
    @ReactMethod
    public void cameraPermission(Callback callback) {
        boolean needRequest = false;//是否需要请求摄像头权限,默认false
        String[] perms = {Manifest.permission.CAMERA};//摄像头权限
        int hasPermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA);
        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(0);
            //已经有申请权限了
        } else {
            needRequest = true;
        }

        //检查和申请权限
        if (needRequest) {
            permissionCallback = callback;
            ActivityCompat.requestPermissions(mContext.getCurrentActivity(), perms, REQUEST_COARSE_CAMERA);//请求权限
        }
    }

    /**
     * Clears cached devices and the home before logging in, and cancels any queued login retry so
     * an old retry cannot overwrite the new session.
     */
    @ReactMethod
    public void login(String ccode, String uid, String pwd, Callback callback) {
        Log.e(TAG, "login: ccode " + ccode);
        addCallback("login", callback);
        DeviceManager.getInstance().removeAll();
        homeModel = null;
        if (mHandler.hasMessages(MSG_TUYA_LOGIN_AGAIN)) {
            mHandler.removeMessages(MSG_TUYA_LOGIN_AGAIN);
        }
        loginCount = 0;
        loginTuya(ccode, uid, pwd);
    }

    /**
     * On success, resets the retry count, starts the home lookup without waiting for it, and
     * answers "1" with the user as JSON. On error, the credentials are packed into the message
     * because the delayed retry in handleMessage needs them.
     */
    private void loginTuya(String ccode, String uid, String pwd) {
        TuyaHomeSdk.getUserInstance().loginOrRegisterWithUid(ccode, uid, pwd, true, new IUidLoginCallback() {
            @Override
            public void onSuccess(User user, long id) {
                JsonObject fileObj = new JsonObject();
                fileObj.addProperty("code", ccode);
                fileObj.addProperty("uid", uid);
                OkHttpUtils.getInstance().uploadTuYaError(false, "", "", fileObj.toString(), "login tuya success", 0);
                String jsonStr = new Gson().toJson(user);
                loginCount = 0;
                getHomeManager();
                Log.e(TAG, "tuya loginTuya success");
                execCallback("login", "1", jsonStr);
            }

            @Override
            public void onError(String code, String error) {
                JsonObject fileObj = new JsonObject();
                fileObj.addProperty("code", ccode);
                fileObj.addProperty("uid", uid);
                OkHttpUtils.getInstance().uploadTuYaError(true, "", error, fileObj.toString(), "", 0);
                Log.e(TAG, "tuya login error: code " + code + "---" + error);
                Message msg = Message.obtain();
                JsonObject obj = new JsonObject();
                obj.addProperty("code", ccode);
                obj.addProperty("uid", uid);
                obj.addProperty("pwd", pwd);
                msg.obj = obj;
                msg.what = MSG_TUYA_LOGIN_AGAIN;
                // 最多再试三次
                if (loginCount < 3) {
                    loginCount++;
                    mHandler.sendMessageDelayed(msg, 1000);
                }
                execCallback("login", "0", error);
            }
        });
    }

    @ReactMethod
    public void getCurHome(Callback callback) {
        // A null callback from getCurHomeId means no pending callback stays queued under
        // "getcurhome".
        addCallback("getcurhome", callback);
        getCurHomeId(new MyCallback() {
            @Override
            public void execute(String status, String message) {
                execCallback("getcurhome", status, message);
            }
        });
    }

    /**
     * A cached home is answered synchronously with status "1" and the id as a decimal string. The
     * callback is still stored, so a later getHomeManager success also invokes it.
     */
    private void getCurHomeId(MyCallback callback) {
        curMyCallback = callback;
        if (homeModel == null) {
            Log.e(TAG, "getCurHomeId homeModel null");
            getHomeManager();
        } else {
            if (callback != null) callback.execute("1", homeModel.getHomeId() + "");
        }
    }

    /**
     * Calls one to five go ahead, with curHomeCount set to 1..5. The sixth call finds 5, resets
     * it, reports "0" to curMyCallback and stops. For example, five empty home lists in a row end
     * with a failure report about five seconds later.
     */
    private void getHomeManager() {
        if (curHomeCount < 5) {
            curHomeCount++;
        } else {
            curHomeCount = 0;
            if (curMyCallback != null) {
                curMyCallback.execute("0", "");
                curMyCallback = null;
            }
            return;
        }
        TuyaHomeSdk.getHomeManagerInstance().queryHomeList(new ITuyaGetHomeListCallback() {
            @Override
            public void onSuccess(List<HomeBean> list) {
                curHomeCount = 0;
                // An empty list is retried after one second, because the code needs a home before
                // it can connect or activate devices.
                if (list.size() > 0) {
                    HomeBean model = list.get(0);
                    homeModel = model;
                    JsonObject fileObj = new JsonObject();
                    fileObj.addProperty("errorCode","");
                    fileObj.addProperty("action","getHomeManager");
                    fileObj.addProperty("home id",homeModel.getHomeId());

                    fileObj.addProperty("time",new Date().getTime());
                    OkHttpUtils.getInstance().uploadTuYaError(false, "", "", "", fileObj.toString(), 0);
                    Log.e(TAG, "getHomeManager onSuccess: " + homeModel.getHomeId());
                    // curMyCallback is not cleared after success, so any later success of the home
                    // lookup invokes it again.
                    if (curMyCallback != null) {
                        curMyCallback.execute("1", model.getHomeId() + "");
                    }
                } else {
                    mHandler.sendEmptyMessageDelayed(MSG_TUYA_HOME_MANAGER_AGAIN, 1000);
                }
            }

            @Override
            public void onError(String code, String error) {
                JsonObject fileObj = new JsonObject();
                fileObj.addProperty("errorCode",code);
                fileObj.addProperty("action","getHomeManager");
                fileObj.addProperty("error",error);
                fileObj.addProperty("time",new Date().getTime());
                OkHttpUtils.getInstance().uploadTuYaError(true, "", error, "", "", 0);
                Log.e(TAG, "getHomeManager fail:errorCode:" + code + "---" + error);
                // Only this exact SDK message means the session has ended; retrying cannot help,
                // so the waiting caller is told "0" with the message. Other errors retry after one
                // second.
                if (error.equals("Session is not exist and need login again")) {
                    if (curMyCallback != null) {
                        curMyCallback.execute("0", error);
                        curMyCallback = null;
                    }
                } else {
                    mHandler.sendEmptyMessageDelayed(MSG_TUYA_HOME_MANAGER_AGAIN, 1000);
                }
            }
        });
    }

    /**
     * Answers "1" when Bluetooth is on, or when enable() accepts the request to turn it on.
     * enable() returning true means turning on has started, not that it has finished. Answers "0"
     * when enable() is refused and "-1" when the device has no adapter.
     */
    @ReactMethod
    public void getBLEState(Callback callback) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                if (bluetoothAdapter.enable()) {
                    callback.invoke("1");
                    return;
                }
                callback.invoke("0");
            } else {
                callback.invoke("1");
            }
        } else {
            if (callback != null) {
                callback.invoke("-1");
            }
        }
    }

    @ReactMethod
    public void startListener() {
        // Stopping first is needed because isListener stays true after the 60-second scan ends by
        // itself, which would make startScan do nothing.
        stopListener();
        startScan();
    }

    /**
     * Starts a 60000 ms scan of type SINGLE and emits each result as a "discoverDevice" event
     * holding the ScanDeviceBean as JSON. Nothing here clears isListener when the scan times out.
     */
    public void startScan() {
        if (!isListener) {
            TuyaHomeSdk.getBleOperator().startLeScan(60000, ScanType.SINGLE, new TyBleScanResponse() {
                @Override
                public void onResult(ScanDeviceBean result) {
                    String jsonStr = new Gson().toJson(result);
                    sendNativeEvent("discoverDevice", jsonStr);
                }
            });
            isListener = true;
        }
    }

    @ReactMethod
    public void stopListener() {
        if (isListener) {
            TuyaHomeSdk.getBleOperator().stopLeScan();
            isListener = false;
        }
    }

    @ReactMethod
    public void activeBLE(String deviceStr, String homeId, Callback callback) {
        addCallback("activeble", callback);
        startBleConfig(deviceStr, homeId);
    }

    /**
     * deviceStr must be a ScanDeviceBean JSON string, such as the payload of discoverDevice, and
     * homeId a decimal string; Long.parseLong throws on anything else. A failure with activeCount
     * at 0, 1 or 2 retries at once. A failure at 3 resets it and answers "0", so activation runs
     * at most four times.
     */
    private void startBleConfig(String deviceStr, String homeId) {
        ScanDeviceBean deviceBean = new Gson().fromJson(deviceStr, ScanDeviceBean.class);
        long mHomeId = Long.parseLong(homeId);
        TuyaHomeSdk.getBleManager().startBleConfig(mHomeId, deviceBean.getUuid(), null, new ITuyaBleConfigListener() {
            @Override
            public void onSuccess(DeviceBean deviceBean) {
                JsonObject fileObj = new JsonObject();
                fileObj.addProperty("device", deviceStr);
                fileObj.addProperty("homeId", homeId);
                OkHttpUtils.getInstance().uploadTuYaError(false, deviceStr, "", fileObj.toString(), deviceBean.toString(), 1);
                activeCount = 0;
                String jsonStr = gson.toJson(deviceBean);
                Log.e(TAG, "startBleConfig onSuccess " + activeCount);
                execCallback("activeble", "1", jsonStr);
            }

            @Override
            public void onFail(String errorCode, String errorMsg, Object handle) {
                JsonObject fileObj = new JsonObject();
                fileObj.addProperty("device", deviceStr);
                fileObj.addProperty("homeId", homeId);
                OkHttpUtils.getInstance().uploadTuYaError(true, deviceStr, errorMsg, fileObj.toString(), "", 0);
                if (activeCount >= 3) {
                    activeCount = 0;
                    execCallback("activeble", "0");
                } else {
                    activeCount++;
                    Log.e(TAG, "startBleConfig onFail: activeCount " + activeCount);
                    startBleConfig(deviceStr, homeId);
                }
            }
        });
    }

    /**
     * A null id fails at once. An id already cached in DeviceManager only re-registers
     * iDevListener and reports "1". Otherwise the code resolves the home, loads its details,
     * creates the device instance, and then either reports success or starts the BLE reconnect
     * loop, depending on MainApplication.PluginProtocol.
     */
    @ReactMethod
    public void connectDevice(String deviceId) {
        Log.e(TAG, " start connectDevice: " + deviceId);
        if (deviceId == null) {
            sendEvent("connectDevice", "0", deviceId);
            return;
        }
        if (getDevice(deviceId) != null) {
            getDevice(deviceId).registerDevListener(iDevListener);
            sendEvent("connectDevice", "1", deviceId);
        } else {
            getCurHomeId(new MyCallback() {
                @Override
                public void execute(String status, String message) {
                    // A "0" lookup caused by an ended session adds "-1" as the fourth array
                    // element, e.g. ["connectDevice","0",id,"-1"], so JS can tell it apart from
                    // other failures.
                    if ("0".equals(status)) {
                        if (message != null && message.equals("Session is not exist and need login again")) {
                            sendEvent("connectDevice", "0", deviceId, "-1");
                        } else {
                            sendEvent("connectDevice", "0", deviceId);
                        }
                        return;
                    }
                    if (homeModel == null) {
                        Log.e(TAG, "connectDevice: faile home id is null");
                        sendEvent("connectDevice", "0", deviceId);
                        return;
                    }
                    long homeid = homeModel.getHomeId();
                    Log.e(TAG, "connectDevice homeid: " + homeid);
                    TuyaHomeSdk.newHomeInstance(homeid).getHomeDetail(new ITuyaHomeResultCallback() {
                        @Override
                        public void onSuccess(HomeBean bean) {
                            JsonObject fileObj = new JsonObject();
                            fileObj.addProperty("device", deviceId);
                            fileObj.addProperty("Action", "getHomeDetail");
                            OkHttpUtils.getInstance().uploadTuYaError(false, deviceId, "", "", fileObj.toString(), 0);
                            if (getDevice(deviceId) == null) {
                                device = TuyaHomeSdk.newDeviceInstance(deviceId);
                                devId = deviceId;
                                device.registerDevListener(iDevListener);
                            }
                            // Without a plugin protocol, the device counts as connected as soon as
                            // it is cached; no BLE link is opened here.
                            if (TextUtils.isEmpty(MainApplication.PluginProtocol)) {
                                Log.e(TAG, "onSuccess:PluginProtocol  is null ");
                                DeviceManager.getInstance().put(deviceId, device, DeviceManager.INTERVAL);
                                sendEvent("connectDevice", "1", deviceId);
                            } else {
                                JsonObject fileObj1 = new JsonObject();
                                fileObj1.addProperty("Action", "start connect dev");
                                fileObj1.addProperty("deviceId", deviceId);
                                OkHttpUtils.getInstance().uploadTuYaError(false, deviceId, "", "", fileObj1.toString(), 0);
                                // The reset keeps ConnectTask reconnecting until onStatusChanged
                                // reports online. The timer's first run is immediate, so it and
                                // the connectBle call below both issue a connect request at the
                                // start.
                                devIsOnLine = false;
                                timerConnect();
                                bleManager.registerDeviceConnectStatus(deviceId, bleConnectStatusListener);
                                connectBle(deviceId);
                            }
                        }

                        @Override
                        public void onError(String errorCode, String errorMsg) {
                            JsonObject fileObj = new JsonObject();
                            fileObj.addProperty("Action", "getHomeDetail");
                            fileObj.addProperty("message", errorMsg);
                            fileObj.addProperty("errorCode", errorCode);
                            OkHttpUtils.getInstance().uploadTuYaError(true, deviceId, fileObj.toString(), "", "", 0);
                            sendEvent("connectDevice", "0", deviceId);
                        }
                    });
                }
            });
        }
    }

    /**
     * Posts the connect to the React Native UI queue thread, so timer and SDK callback threads do
     * not call the BLE manager directly. The request is a one-element BleConnectBuilder list
     * holding only the device id.
     */
    private void connectBle(String deviceId) {
        mContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                JsonObject fileObj = new JsonObject();
                fileObj.addProperty("Action", "start connect dev");
                fileObj.addProperty("deviceId", deviceId);
                OkHttpUtils.getInstance().uploadTuYaError(false, deviceId, "", "", fileObj.toString(), 0);
                BleConnectBuilder builder = new BleConnectBuilder();
                builder.setDevId(deviceId);
                ArrayList<BleConnectBuilder> list = new ArrayList<>();
                list.add(builder);
                Log.e(TAG, "connectBleDevice" + deviceId);
                bleManager.connectBleDevice(list);

            }
        });
    }

    /**
     * Runs only when connectDevice has created a device instance. It drops every pending JS
     * callback under every key, stops scanning and removes the id from DeviceManager.
     */
    @ReactMethod
    public void disConnect(String deviceId) {
        Log.e(TAG, "disConnect: " + deviceId);
        if (device != null) {
            callbackMap.clear();
            stopListener();
            JsonObject fileObj1 = new JsonObject();
            fileObj1.addProperty("Action", "rn call disConnect dev");
            fileObj1.addProperty("deviceId", deviceId);
            OkHttpUtils.getInstance().uploadTuYaError(false, deviceId, "", "", fileObj1.toString(), 1);
            DeviceManager.getInstance().remove(deviceId);
        }
    }

    /**
     * Without a plugin protocol, commands go to the last device created by connectDevice, whatever
     * devId says; with one, they go to the cached device for devId. A missing device answers "0"
     * at once without queuing the callback.
     */
    @ReactMethod
    public void publishCommand(String devId, String dps, Callback callback) {
        Log.e(TAG, "publishCommand:deviceId " + devId);
        ITuyaDevice iTyDevice = null;
        if (TextUtils.isEmpty(MainApplication.PluginProtocol)) {
            iTyDevice = device;
        } else {
            iTyDevice = getDevice(devId);
        }
        if (iTyDevice == null) {
            Log.e(TAG, "publishCommand: device null");
            if (callback != null) {
                callback.invoke("0");
            }
            return;
        }
        addCallback("publishcommand", callback);
        Log.e(TAG, "publishCommand：" + dps);
        JsonObject fileObj = new JsonObject();
        fileObj.addProperty("Action", "tuyaDevice send publishDps");
        fileObj.addProperty("deviceId", devId);
        fileObj.addProperty("dps", dps);
        OkHttpUtils.getInstance().uploadTuYaError(false, devId, "", "", fileObj.toString(), 1);
        iTyDevice.publishDps(dps, new IResultCallback() {
            @Override
            public void onError(String code, String error) {
                Log.e(TAG, "publishCommand：onError: " + error);
                execCallback("publishcommand", "0");
                JsonObject fileObj1 = new JsonObject();
                fileObj1.addProperty("Action", "tuyaDevice publishDps");
                fileObj1.addProperty("deviceId", devId);
                fileObj1.addProperty("code", code);
                fileObj1.addProperty("error", error);
                OkHttpUtils.getInstance().uploadTuYaError(true, devId, fileObj1.toString(), "", "", 1);
            }

            @Override
            public void onSuccess() {
                Log.e(TAG, "publishCommand：onSuccess");
                execCallback("publishcommand", "1");
                JsonObject fileObj1 = new JsonObject();
                fileObj1.addProperty("Action", "tuyaDevice send publishDps");
                fileObj1.addProperty("deviceId", devId);
                fileObj1.addProperty("dps", dps);
                fileObj1.addProperty("result", "success");
                OkHttpUtils.getInstance().uploadTuYaError(false, devId, "", "", fileObj1.toString(), 1);
            }
        });
    }

    /**
     * Shared by every device that connectDevice registers.
     */
    IDevListener iDevListener = new IDevListener() {
        @Override
        public void onDpUpdate(String devId, String dpStr) {
            // The overloads place devId in the value slot and dpStr in the devId slot, giving
            // ["dpsUpdate",devId,dpStr,""].
            sendEvent("dpsUpdate", devId, dpStr);
            Log.e(TAG, "onDpUpdate--devId " + devId + "--dpStr--" + dpStr);
            JsonObject fileObj = new JsonObject();
            fileObj.addProperty("Action","onDpUpdate");
            fileObj.addProperty("deviceId",devId);
            fileObj.addProperty("dpStr",dpStr);
            OkHttpUtils.getInstance().uploadTuYaError(false, devId, "", "", fileObj.toString(), 1);
        }

        @Override
        public void onRemoved(String devId) {

        }

        @Override
        public void onStatusChanged(String devId, boolean online) {
            Log.d(TAG, "onStatusChanged===== " + online);
            // Going offline drops the id from DeviceManager. Coming online caches the device field
            // under this devId, which is the instance created by connectDevice.
            if (!online) {
                DeviceManager.getInstance().remove(devId);
            }
            if (online) {
                DeviceManager.getInstance().put(devId, device, DeviceManager.INTERVAL);
            }
            devIsOnLine = online;
            JsonObject fileObj = new JsonObject();
            fileObj.addProperty("Action","onStatusChanged");
            fileObj.addProperty("deviceId",devId);
            OkHttpUtils.getInstance().uploadTuYaError(false, devId, "", "", fileObj.toString(), online ? 1 : 0);
            // The state is sent on both paths. sendNativeEvent always uses the RN emitter with a
            // three-element array, and sendEvent adds an empty errcode or goes through the plugin
            // path, so in non-plugin mode JS receives connectState twice.
            sendNativeEvent("connectState", online ? "1" : "0", devId);
            sendEvent("connectState", online ? "1" : "0", devId);
        }

        @Override
        public void onNetworkStatusChanged(String devId, boolean status) {

        }

        @Override
        public void onDevInfoUpdate(String devId) {

        }
    };

    /**
     * A device that is not cached answers "1" at once, treating an unknown device as already
     * removed. On SDK success, the cache entry and the devId field are cleared.
     */
    @ReactMethod
    public void removeDevice(String devId, Callback callback) {
        addCallback("removedevice", callback);
        ITuyaDevice itDevice = getDevice(devId);
        if (itDevice != null) {
            itDevice.removeDevice(new IResultCallback() {
                @Override
                public void onError(String code, String error) {
                    execCallback("removedevice", "0", error);
                    JsonObject fileObj = new JsonObject();
                    fileObj.addProperty("Action", "ITuyaDevice  removeDevice");
                    fileObj.addProperty("deviceId", devId);
                    fileObj.addProperty("code", code);
                    fileObj.addProperty("error", "error");
                    OkHttpUtils.getInstance().uploadTuYaError(true, devId, fileObj.toString(), "", "", 1);
                }

                @Override
                public void onSuccess() {
                    execCallback("removedevice", "1");
                    removeDevice(devId);
                    TYManager.this.devId = null;
                    JsonObject fileObj = new JsonObject();
                    fileObj.addProperty("Action", "ITuyaDevice  removeDevice");
                    fileObj.addProperty("deviceId", devId);
                    fileObj.addProperty("result", "success");
                    OkHttpUtils.getInstance().uploadTuYaError(false, devId, "", "", fileObj.toString(), 1);
                }
            });
        }else {
            execCallback("removedevice", "1");
        }
    }

    /**
     * Only the first upgrade entry is reported, wrapped in a one-element array. An empty result
     * gives "[{}]", so JS must check for missing fields rather than an empty array.
     */
    @ReactMethod
    public void getUpdateInfo(String devId, Callback callback) {
        addCallback("getupdateinfo", callback);
        TuyaHomeSdk.getMeshInstance().requestUpgradeInfo(devId, new IRequestUpgradeInfoCallback() {
            @Override
            public void onSuccess(ArrayList<BLEUpgradeBean> arrayList) {
                JsonArray array = new JsonArray();
                JsonObject object = new JsonObject();
                if (arrayList.size() > 0) {
                    BLEUpgradeBean bean = arrayList.get(0);
                    object.addProperty("version", bean.getVersion());
                    object.addProperty("url", bean.getUrl());
                    object.addProperty("upgradeStatus", bean.getUpgradeStatus());
                    object.addProperty("type", bean.getType());
                    object.addProperty("currentVersion", bean.getCurrentVersion());
                    object.addProperty("desc", bean.getDesc());
                }
                array.add(object);
                Log.e(TAG, "getupdateinfo: " + array.toString());
                execCallback("getupdateinfo", "1", array.toString());
                JsonObject fileObj = new JsonObject();
                fileObj.addProperty("Action", "TuyaHomeSdk  requestUpgradeInfo");
                fileObj.addProperty("deviceId", devId);
                fileObj.addProperty("result", array.toString());
                OkHttpUtils.getInstance().uploadTuYaError(false, devId, "", "", fileObj.toString(), 1);
            }

            @Override
            public void onError(String code, String error) {
                Log.e(TAG, "getupdateinfo: " + error);
                execCallback("getupdateinfo", "0", code);
                JsonObject fileObj = new JsonObject();
                fileObj.addProperty("Action", "TuyaHomeSdk  requestUpgradeInfo");
                fileObj.addProperty("deviceId", devId);
                fileObj.addProperty("code", code);
                fileObj.addProperty("message", error);
                OkHttpUtils.getInstance().uploadTuYaError(true, devId, fileObj.toString(), "", "", 1);
            }
        });
    }


    /**
     * 下载Bin文件
     *
     * @param destUrl  下载的文件url地址
     * @param filePath 保存的文件路径
     * @param callback 下载完成后以 "200" 回调
     * @return 下载是否成功
     */
    public boolean downloadFile(final String destUrl, final String filePath, final MyCallback callback) {
        //检测是否有写的权限
        ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The file is created before the connection is opened, so a failed download can leave an
        // empty or partial file at filePath.
        File fileSrc = new File(filePath);
        //连接网络，失败时返回 false
        try {
            if (!fileSrc.exists()) {
                fileSrc.createNewFile();
            }
            URL url = new URL(destUrl);
            URLConnection urlCon = url.openConnection();
            urlCon.connect();
            int BUFFER_SIZE = 1024;
            byte[] buf = new byte[BUFFER_SIZE];
            int count = 0;

            //将文件写到内存卡中，出错时也关闭两个流
            try (BufferedInputStream is = new BufferedInputStream(urlCon.getInputStream());
                 OutputStream os = new FileOutputStream(filePath)) {
                // Copies in 1024-byte chunks until read returns -1 at end of stream;
                // try-with-resources closes both streams even when a read or write throws.
                while ((count = is.read(buf)) != -1) {
                    os.write(buf, 0, count);
                }
                os.flush();
            }
            // Any exception, from a bad URL, a network error or a file error, goes to the catch
            // below, which answers "0" with the exception text and returns false. Everything runs
            // on the calling thread.
            if (callback != null) {
                callback.execute("200", null);
            }
            return true;
        } catch (Exception ex) {
            Log.d("error", String.valueOf(ex));
            if (callback != null) {
                callback.execute("0", String.valueOf(ex));
            }
            return false;
        }
    }

    @ReactMethod
    public void sendOTAPack(String devId, String jsonParams, Callback callback) {

        // jsonParams must contain "url" and "version". version is cast to String, so it must be a
        // JSON string, because Gson maps JSON numbers to Double.
        Map jsonMap = new Gson().fromJson(jsonParams, HashMap.class);
        String tuyaUuid = TuyaHomeSdk.getDataInstance().getDeviceBean(devId).getUuid();
        // Every upgrade reuses temp.bin in the app files directory, and FileOutputStream
        // overwrites the previous image.
        String path = getDiskFilePath(mContext) + "/temp.bin";

        Log.e("TAG", "sendOTAPack:---> " + path);
        Random random = new Random();
        random.setSeed(System.currentTimeMillis());
        // A random long is appended as a "t" query value so each download URL differs from the
        // last.
        downloadFile(jsonMap.get("url") + "?t=" + random.nextLong(), path, new MyCallback() {
            @Override
            public void execute(String status, String message) {
                if ("200".equals(status)) {
                    // BLE OTA starts only after the image is fully written, and progress and
                    // result reach JS as updateProgress and updateStatus events. A failed download
                    // also ends with updateStatus "0".
                    TuyaHomeSdk.getBleManager().startBleOta(tuyaUuid, 0, (String) jsonMap.get("version"), path, new OnBleUpgradeListener() {
                        @Override
                        public void onUpgrade(int progress) {
                            //设备升级进度
                            sendEvent("updateProgress", "" + progress);
                        }

                        @Override
                        public void onSuccess() {
                            //升级成功
                            sendEvent("updateStatus", "1");
                            JsonObject fileObj = new JsonObject();
                            fileObj.addProperty("Action", "TuyaHomeSdk  startBleOta");
                            fileObj.addProperty("deviceId", devId);
                            fileObj.addProperty("tuyaUuid", tuyaUuid);
                            fileObj.addProperty("result", "success");
                            OkHttpUtils.getInstance().uploadTuYaError(false, devId, "", "", fileObj.toString(), 1);
                        }

                        @Override
                        public void onFail(String code, String error) {
                            //升级失败
                            sendEvent("updateStatus", "0");
                            JsonObject fileObj = new JsonObject();
                            fileObj.addProperty("Action", "TuyaHomeSdk  startBleOta");
                            fileObj.addProperty("deviceId", devId);
                            fileObj.addProperty("tuyaUuid", tuyaUuid);
                            fileObj.addProperty("code", code);
                            fileObj.addProperty("message", error);
                            OkHttpUtils.getInstance().uploadTuYaError(true, devId, fileObj.toString(), "", "", 1);
                        }
                    });
                } else {
                    sendEvent("updateStatus", "0");
                }
            }
        });

    }

    /**
     * Sends [eventName, value or "", devId, errcode]; for example, a failed connect gives
     * ["connectDevice","0","abc",""]. A null devId stays null in the JSON array. With a plugin
     * protocol set, the JSON goes to CareerPenCommon as a type 5 bean; otherwise it is emitted as
     * "Notif_Common". Nothing is sent while mContext is null.
     */
    public void sendEvent(String eventName, String value, String devId, String errcode) {
        String[] array = {eventName, value == null ? "" : value, devId, errcode};
        String jsonStr = gson.toJson(array);
        if (mContext != null) {
            if (MainApplication.PluginProtocol != null && !TextUtils.isEmpty(MainApplication.PluginProtocol)) {
                bean.setType(5);
                bean.setPluginProtocol(MainApplication.PluginProtocol);
                bean.setPluginValue(jsonStr);
                CareerPenCommon.getInstance().getCareerPenMeetingCallback().onItemMeetingClick(mContext, bean);
            } else {
                mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("Notif_Common", jsonStr);
            }
        }
    }

    /**
     * Always emits on the RN emitter, ignoring plugin mode, and turns null values into "".
     * ("connectState","1","abc") becomes ["connectState","1","abc"], with no errcode slot.
     */
    public void sendNativeEvent(String eventName, String... values) {
        String[] array = new String[values.length + 1];
        array[0] = eventName;
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null) {
                    array[i + 1] = values[i];
                } else {
                    array[i + 1] = "";
                }
            }
        }
        String jsonStr = gson.toJson(array);
        Log.e(TAG, "sendNativeEvent: " + jsonStr);
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("Notif_Common", jsonStr);
    }

    /**
     * Fills errcode with "" so JS always receives four elements.
     */
    public void sendEvent(String eventName, String value, String devId) {
        sendEvent(eventName, value, devId, "");
    }

    /**
     * Fills devId with "" for events that are not tied to a device, such as updateStatus.
     */
    public void sendEvent(String eventName, String value) {
        sendEvent(eventName, value, "");
    }

    /**
     * Get the app's files directory, external when available.
     *
     * @param context The context to use
     * @return The files dir path
     */
    public static String getDiskFilePath(Context context) {
        // Uses the app-specific external files directory when external storage is mounted or built
        // in; otherwise it uses internal files storage.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            return context.getExternalFilesDir(null).getPath();
        }
        return context.getFilesDir().getPath();
    }

    /**
     * The list is read synchronously, so the callback queued under "connectedDevices" is answered
     * straight away.
     */
    @ReactMethod
    public void getConnectedDevices(Callback callback) {
        Log.e(TAG, "getConnectedDevices: ");
        addCallback("connectedDevices", callback);
        WritableArray writableArray = Arguments.createArray();
        for (String deviceId : DeviceManager.getInstance().getAllDevice()) {
            writableArray.pushString(deviceId);
        }
        execCallback("connectedDevices", writableArray.toString());
    }

    @ReactMethod
    public void clearBlueToothDisconnectWaitSeconds(String devId) {
        Log.e(TAG, "clearBlueToothDisconnectWaitSeconds: ");
        // Cancels the disconnect countdown scheduled by blueToothDisconnectWaitSeconds; it does
        // nothing when the id is not tracked.
        TuyaDevice tuyaDevice = DeviceManager.getInstance().get(devId);
        if (tuyaDevice != null) {
            tuyaDevice.cancelTask();
        }
    }

    @ReactMethod
    public void blueToothDisconnectWaitSeconds(String devId, int seconds) {
        Log.e(TAG, "blueToothDisconnectWaitSeconds: ");
        TuyaDevice tuyaDevice = DeviceManager.getInstance().get(devId);
        if (tuyaDevice != null) {
            // JS passes seconds and TuyaDevice takes milliseconds, so 30 becomes 30000. An
            // untracked id is ignored.
            tuyaDevice.timerTask(seconds * 1000);
        }
    }

    /**
     * synchronized with timerConnect because ConnectTask calls this from the Timer thread. The
     * timer is nulled because a cancelled Timer throws on schedule, so the next timerConnect must
     * build a new one.
     */
    @ReactMethod
    public synchronized void stopConnectDevice() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Reuses an existing timer, so a second connectDevice adds another ConnectTask to it. Each
     * task first runs at once and then every 1000 * delayTime ms.
     */
    private synchronized void timerConnect() {
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new ConnectTask(), 0, 1000 * delayTime);
    }

    /**
     * Handles the two retry messages: the home lookup takes no data, and the login retry rebuilds
     * its credentials from the JsonObject saved in loginTuya.
     */
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_TUYA_HOME_MANAGER_AGAIN:
                getHomeManager();
                break;
            case MSG_TUYA_LOGIN_AGAIN:
                if (msg.obj != null && msg.obj instanceof JsonObject) {
                    JsonObject json = (JsonObject) msg.obj;
                    String code = "";
                    String uid = "";
                    String pwd = "";
                    // A missing key leaves its value as "", so the retry runs with an empty field
                    // instead of failing here.
                    if (json.has("code")) {
                        code = json.get("code").getAsString();
                    }
                    if (json.has("uid")) {
                        uid = json.get("uid").getAsString();
                    }
                    if (json.has("pwd")) {
                        pwd = json.get("pwd").getAsString();
                    }
                    loginTuya(code, uid, pwd);
                }
                break;
        }
    }

    // 个推透传消息交给主宿主的TYManager发往RN端
    public static void sendPushResult(String result) {
        // Finds the module through the live React context. Before React Native has created it, the
        // context is null and the push result is logged and dropped.
        ReactContext context = ((ReactApplication) MainApplication.MyApplication).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        if (context == null) {
            Log.e("result", "sendPushResult: TYManager not created yet, dropped " + result);
            return;
        }
        ((TYManager) context.getCatalystInstance().getNativeModule("TYManager")).sendEvent("pushResult", result);
    }

    @ReactMethod
    public void setRequestParams(String baseUrl, String token) {
        Log.e(TAG, "setRequestParams: url  ===" + baseUrl);
        Log.e(TAG, "setRequestParams: token  ===" + (token == null ? "null" : "***"));
        // Configuration happens only when both values are present; the log masks the token.
        if (baseUrl != null && token != null) {
            OkHttpUtils.getInstance().initUrl(baseUrl, token);
        }
    }

    @Override
    public String getName() {
        // The name JS uses to reach this module; sendPushResult looks it up by the same string.
        return "TYManager";
    }

    /**
     * Runs on the Timer thread, reconnecting the devId field each period while it is offline. The
     * first run that finds devIsOnLine true stops the whole timer, including any other tasks on
     * it.
     */
    class ConnectTask extends TimerTask {

        @Override
        public void run() {
            if (!devIsOnLine) {
                Log.e(TAG, "timerTask devIsOnLine: " + devIsOnLine);
                connectBle(devId);
            } else {
                Log.e(TAG, "timerTask devIsOnLine " + devIsOnLine);
                stopConnectDevice();
            }
        }

    }
}
