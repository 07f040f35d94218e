/*
 * Posted after a success, it re-sends the add request with the stored request's device id, local
 * id and callback.
 */
package com.tuya.sdk.bluetooth;

public class RetryAddTask implements Runnable {

    public final RetryAddCallback retryCallback;

    public RetryAddTask(RetryAddCallback retryCallback) {
        this.retryCallback = retryCallback;
    }

    @Override
    public void run() {
        GroupCheckCallback request = retryCallback.request;
        request.manager.sendAddRequest(request.devId, request.localId, request.callback);
    }
}
