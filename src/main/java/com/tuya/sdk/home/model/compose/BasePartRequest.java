/*
 * Base for part requests that signal an optional shared latch once their asynchronous result has
 * been handled.
 */
package com.tuya.sdk.home.model.compose;

import com.tuya.smart.android.common.utils.L;

import java.util.concurrent.CountDownLatch;

class BasePartRequest {
    private CountDownLatch mCountdownLatch;

    final void setCountdownLatch(CountDownLatch latch) {
        mCountdownLatch = latch;
    }

    /**
     * Called from callback finally blocks; without a latch it does nothing.
     */
    final void resultOk() {
        if (mCountdownLatch != null) {
            mCountdownLatch.countDown();
            L.i(this.getClass().getSimpleName(), "mCountdownLatch: " + mCountdownLatch.toString());
        }
    }
}
