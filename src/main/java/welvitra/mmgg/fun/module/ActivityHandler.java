package welvitra.mmgg.fun.module;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.ref.WeakReference;

// 在主线程把消息转交给TYManager处理
class ActivityHandler extends Handler {
    WeakReference<ReactApplicationContext> mRefActivity;
    private TYManager tYManager;

    public ActivityHandler(ReactApplicationContext activity, TYManager tYManager) {
        super(Looper.getMainLooper());
        mRefActivity = new WeakReference<>(activity);
        this.tYManager = tYManager;
    }

    @Override
    public void handleMessage(Message msg) {
        if (mRefActivity == null || mRefActivity.get() == null || this.tYManager == null) {
            return;
        }
        tYManager.handleMessage(msg);
    }
}
