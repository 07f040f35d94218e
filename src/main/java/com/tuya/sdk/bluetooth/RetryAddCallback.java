/*
 * Handles a result for a stored request: errors reach its callback if one is set, and success
 * schedules the add again.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.sdk.api.IResultCallback;

public class RetryAddCallback implements IResultCallback {

    public final GroupCheckCallback request;

    public RetryAddCallback(GroupCheckCallback request) {
        this.request = request;
    }

    @Override
    public void onError(String code, String error) {
        if (request.callback != null) {
            request.callback.onError(code, error);
        }
    }

    @Override
    public void onSuccess() {

        // Runs the retry 20 ms later on the handler's thread, not inside this callback.
        request.manager.mHandler.postDelayed(new RetryAddTask(this), 20L);
    }
}
