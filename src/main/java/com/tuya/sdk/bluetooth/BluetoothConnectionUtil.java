/*
 * Reports whether a Bluetooth device with a given MAC address is connected. getConnectionState
 * asks the platform through reflection on BluetoothDevice and returns one of three codes.
 * isDeviceConnected returns true on STATE_CONNECTED and false on STATE_UNKNOWN; on STATE_ERROR it
 * falls back to the mesh client's connect status.
 */
package com.tuya.sdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Sigmesh蓝牙连接检测
 *
 */
public class BluetoothConnectionUtil {
    public static final int STATE_UNKNOWN = 0;

    public static final int STATE_CONNECTED = 1;

    public static final int STATE_ERROR = -1;

    public static boolean isDeviceConnected(String mac) {
        // On API 21 and 22, getConnectionState always returns STATE_ERROR, so the client status
        // decides; below 21 the client is asked directly. Example: on API 26, if reflection gives
        // STATE_UNKNOWN, the result is false and the client is never asked.
        if (Build.VERSION.SDK_INT >= 21) {
            int btConnectionState = getConnectionState(mac);
            if (btConnectionState == STATE_ERROR) {
                // 2: connected status of the bluetooth client
                return BluetoothClientManager.getInstance().getClient().getConnectStatus(mac) == 2;
            } else if (btConnectionState == STATE_CONNECTED) {
                return true;
            }
        } else if (BluetoothClientManager.getInstance().getClient().getConnectStatus(mac) == 2) {
            return true;
        }
        return false;
    }

    public static int getConnectionState(String mac) {
        // Returning STATE_ERROR rather than STATE_UNKNOWN makes isDeviceConnected use the client
        // status instead of reporting the device as not connected.
        if (Build.VERSION.SDK_INT < 23) {
            return STATE_ERROR;
        }
        if (Build.MANUFACTURER.equalsIgnoreCase("OPPO")) {
            return STATE_ERROR;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return STATE_UNKNOWN;
        }
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        if (device == null) {
            return STATE_UNKNOWN;
        }
        try {
            Class<BluetoothDevice> deviceClass = BluetoothDevice.class;
            Field serviceField = deviceClass.getDeclaredField("sService");
            serviceField.setAccessible(true);
            // sService is static, so it is read with a null receiver. A null value leaves nothing
            // to query, and any reflection failure in this outer block also yields STATE_ERROR.
            Object service = serviceField.get(null);
            if (service == null) {
                return STATE_ERROR;
            }
            try {
                Method isConnected = deviceClass.getDeclaredMethod("isConnected");
                isConnected.setAccessible(true);
                int state = STATE_CONNECTED;
                if (!(Boolean) isConnected.invoke(device)) {
                    state = STATE_UNKNOWN;
                }
                isConnected.setAccessible(false);
                return state;
            } catch (Exception e) {
                // fall back to asking the bluetooth service for the connection state
                try {
                    // Reached only when calling isConnected failed. Here only a returned state of
                    // exactly 1 counts as connected, and any other value becomes STATE_UNKNOWN.
                    Method getConnectionState = service.getClass().getDeclaredMethod("getConnectionState", BluetoothDevice.class);
                    getConnectionState.setAccessible(true);
                    int connectionState = (Integer) getConnectionState.invoke(service, device);
                    getConnectionState.setAccessible(false);
                    int state = STATE_CONNECTED;
                    if (connectionState != 1) {
                        state = STATE_UNKNOWN;
                    }
                    return state;
                } catch (Exception ignored) {
                    return STATE_ERROR;
                }
            }
        } catch (Exception ignored) {
            return STATE_ERROR;
        }
    }
}
