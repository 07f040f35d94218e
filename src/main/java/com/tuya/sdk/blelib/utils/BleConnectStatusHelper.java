/*
 * Tracks BLE connection state in two ways and compares them whenever a status is asked for. The
 * shared instance posts an init message to the main looper, so init runs later on the main thread;
 * it seeds a set of connected MAC addresses and registers listeners that keep the set current.
 * getConnectStatus returns the platform's answer from BluetoothUtils and only logs and reports
 * whether the tracked set agreed with it.
 */
package com.tuya.sdk.blelib.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tuya.sdk.blelib.BluetoothClientImpl;
import com.tuya.sdk.blelib.IBluetoothClient;
import com.tuya.sdk.blelib.connect.listener.BluetoothStateListener;
import com.tuya.sdk.blelib.receiver.listener.BleSystemConnectStatusListener;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/********************************
 * 作用： 获取设备的连接状态
 *********************************/
public class BleConnectStatusHelper implements Handler.Callback {
    public static final int WHAT_INIT = 100;


    public volatile static BleConnectStatusHelper sInstance;

    public IBluetoothClient mClient;
    public final Set<String> mConnectedDevice = new HashSet<>();

    public BleConnectStatusHelper(Context context) {
        mClient = BluetoothClientImpl.getInstance(context);

        new Handler(Looper.getMainLooper(), this).sendEmptyMessage(WHAT_INIT);
    }

    /**
     * Uses double-checked locking on the volatile field; the context matters only on the first
     * call, and later calls return the existing instance unchanged.
     */
    public static BleConnectStatusHelper newInstance(Context context) {
        if (sInstance == null) {
            synchronized (BleConnectStatusHelper.class) {
                if (sInstance == null) {
                    sInstance = new BleConnectStatusHelper(context);
                }
            }
        }
        return sInstance;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == WHAT_INIT) {
            try {
                init();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void init() {
        // Seeds the set with devices already connected; before this message is handled the set is
        // empty, so a connected device reported as 2 would be logged as a mismatch.
        List<BluetoothDevice> list = BluetoothUtils.getConnectedBluetoothLeDevices();
        for (BluetoothDevice device : list) {
            if (device != null) {
                mConnectedDevice.add(device.getAddress());
            }
        }
        BluetoothLog.v("BleConnectStatusHelper getConnectedDevices size = " + list.size());

        // Without a client the set is only seeded and never updated afterward.
        if (mClient == null) {
            return;
        }

        mClient.registerSystemConnectStateListener(new BleSystemConnectStatusListener() {
            @Override
            public void onConnectStatusChanged(String mac, int status) {
                BluetoothLog.v("BleConnectStatusHelper: onConnectStatusChanged, mac = " + mac + ", status = " + status);

                // 16: connected, 32: disconnected
                if (status == 16) {
                    // Any other status value leaves the set unchanged.
                    mConnectedDevice.add(mac);
                } else if (status == 32) {
                    mConnectedDevice.remove(mac);
                }
            }
        });

        mClient.registerBluetoothStateListener(new BluetoothStateListener() {
            @Override
            public void onBluetoothStateChanged(boolean openOrClosed) {
                // Turning the adapter off clears all tracked addresses; turning it on adds nothing
                // until new connect events arrive.
                if (!openOrClosed) {
                    mConnectedDevice.clear();
                }
            }
        });
    }

    /**
     * 获取设备的连接状态
     *
     * @param mac
     * @return
     */
    public int getConnectStatus(String mac) {
        int status = BluetoothUtils.getConnectStatus(mac);
        // 2: connected, 0: disconnected
        int status2 = mConnectedDevice.contains(mac) ? 2 : 0;

        // For example, BluetoothUtils says 2 and the set holds the MAC, so both values are 2 and a
        // matching event is reported; the returned value never depends on the set.
        trackLog(status, status2);
        return status;
    }

    private void trackLog(int status1, int status2) {
        boolean isSame = status1 == status2;

        if (!isSame) {
            BluetoothLog.e("BleConnectStatusHelper, getConnectStatus error, status1 = " + status1 + ", status2 = " + status2);
        }
        //统计日志
        BleAnalysisLogUtil.checkConnectStatusEvent(isSame);
    }

}
