/*
 * Queue worker that writes each queued BLE request's frames to a device and reports the outcome on
 * the request. processRequest runs forePlay and takes the command frames. writeFrames then checks
 * the address and UUIDs, checks the link through the shared BleClientProvider client, and writes
 * with or without response. Status codes become typed exceptions: a write failure fails only that
 * request, while any other failure also fails the pending queue.
 */
package com.tuya.sdk.bluetooth;

import android.text.TextUtils;

import com.tuya.sdk.ble.service.exception.BleAccessException;
import com.tuya.sdk.ble.service.exception.BleConnectionException;
import com.tuya.sdk.ble.service.exception.BleParamException;
import com.tuya.sdk.ble.service.exception.BleWriteException;
import com.tuya.smart.android.ble.connect.request.XRequest;

import java.util.concurrent.TimeUnit;

public class BleTransferThread extends BleRequestQueue<XRequest> {
    public static final String TAG = "tyble_TransferThread";
    /**
     * 任务执行成功
     */
    public static final int SUCCESS = 0;
    /**
     * 参数缺失
     */
    public static final int PARAM_LOSS = -1;
    /**
     * 连接断开
     */
    public static final int CONNECTION_BREAK = -2;
    /**
     * 写入失败
     */
    public static final int WRITE_ERROR = -3;
    /**
     * 任务写入超时
     */
    public static final long TIMEOUT = TimeUnit.SECONDS.toMillis(3);
    /**
     * 失败通知异常
     */
    public BleAccessException ACCESS_EXCEPTION = new BleAccessException("execute fail,ble access not available exception");

    public BleTransferThread() {
    }


    /**
     * Only logs before delegating, so queue acceptance and the returned flag come from
     * BleRequestQueue.
     */
    @Override
    public boolean addRequest(XRequest request) {
        Logger.info(TAG, "addRequest: request=  " + request);
        return super.addRequest(request);
    }


    /**
     * Every rejected request receives the same shared ACCESS_EXCEPTION instance rather than a
     * fresh exception.
     */
    @Override
    public void failRequest(XRequest request) {
        request.deliverError(ACCESS_EXCEPTION);
    }

    @Override
    public void processRequest(XRequest request) {
        try {
            Logger.debug(TAG, "run: request = " + request);
            request.forePlay();
            byte[][] command = request.getCommand();
            // writeFrames returns a status instead of throwing, and the checks below turn each
            // non-success status into an exception so one catch path delivers the error.
            int code = writeFrames(request, command);
            if (code == WRITE_ERROR) {
                throw new BleWriteException("execute fail, write error exception");
            }
            if (code == CONNECTION_BREAK) {
                throw new BleConnectionException("execute fail,connection break exception");
            }
            if (code == PARAM_LOSS) {
                throw new BleParamException("execute fail,task parameters loss");
            }
            request.deliverSuccess();
        } catch (BleWriteException e) {
            Logger.error(TAG, "run: " + e.getMessage());
            request.deliverError(e);
        } catch (Exception e) {
            Logger.error(TAG, "run2: " + e.getMessage());
            if (request != null) request.deliverError(e);
            failPendingRequests();
        }
    }

    private int writeFrames(XRequest request, byte[][] command) {
        // Parameters are checked before the connection, so an incomplete request never reaches the
        // client.
        if (TextUtils.isEmpty(request.getMac())
                || request.getServiceUuid() == null
                || request.getCharacterUuid() == null) {
            return PARAM_LOSS;
        }
        if (!isConnected(request.getMac())) {
            return CONNECTION_BREAK;
        }
        if (request.isWriteNoRsp()) {
            // This call takes the timeout as an int, so the 3000 ms TIMEOUT is narrowed; write
            // below takes it as a long.
            int code = BleClientProvider.getInstance().getClient().
                    writeNoRsp(request.getMac(),
                            request.getServiceUuid(),
                            request.getCharacterUuid(),
                            command, (int) TIMEOUT);
            Logger.info(TAG, "write no response: code = "+code+",frame="+ByteFormatter.formatFrames(command));
            // Any nonzero client code collapses to WRITE_ERROR; the raw code survives only in the
            // log line.
            return code != 0 ? WRITE_ERROR : SUCCESS;
        } else {
            int code = BleClientProvider.getInstance().getClient().
                    write(request.getMac(),
                            request.getServiceUuid(),
                            request.getCharacterUuid(),
                            command, TIMEOUT);
            Logger.info(TAG, "write response: code = "+code+",frame="+ByteFormatter.formatFrames(command));
            return code != 0 ? WRITE_ERROR : SUCCESS;
        }
    }


    private boolean isConnected(String mac) {
        // status 2 means connected
        return BleClientProvider.getInstance().getClient().getConnectStatus(mac)
                == 2;
    }


}
