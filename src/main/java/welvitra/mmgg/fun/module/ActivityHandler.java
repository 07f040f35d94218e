/*
 * Delivers messages to TYManager on the main thread and holds the React context weakly so a
 * pending message does not keep it alive. Messages are dropped once the context is collected or
 * when no manager is set.
 */
package welvitra.mmgg.fun.module;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.ref.WeakReference;

// 在主线程把消息转交给TYManager处理
class ActivityHandler extends Handler {
    WeakReference<ReactApplicationContext> mRefContext;
    private TYManager tyManager;

    public ActivityHandler(ReactApplicationContext context, TYManager tyManager) {
        super(Looper.getMainLooper());
        mRefContext = new WeakReference<>(context);
        this.tyManager = tyManager;
    }

    @Override
    public void handleMessage(Message msg) {
        if (mRefContext == null || mRefContext.get() == null || this.tyManager == null) {
            return;
        }
        tyManager.handleMessage(msg);
    }
}
