// Stand-in for Getui's PushService: the push daemon that keeps Getui's connection to its push server,
// which cannot be had here (see README). A run delivers a message by starting this service with the extras
// GTIntentService.KIND and DATA; it hands them on by starting the service given to registerPushIntentService.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class PushService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !intent.hasExtra(GTIntentService.KIND)) {
            return START_STICKY; // started by initialize: no message to hand on
        }
        Class<? extends GTIntentService> receiver = PushManager.getInstance().getPushIntentService();
        if (receiver == null) {
            Log.w("PushService", "no push intent service registered, dropped: " + intent.getStringExtra(GTIntentService.DATA));
        } else {
            startService(new Intent(this, receiver).putExtras(intent));
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
