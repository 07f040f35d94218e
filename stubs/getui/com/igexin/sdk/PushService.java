// Stand-in for Getui's PushService: the push daemon that keeps Getui's connection to its push server,
// which cannot be had here (see README). The app only subclasses it; it does nothing by itself.
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
