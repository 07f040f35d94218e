// Stand-in for Getui's PushManager (Getui's push SDK and server cannot be had here; see README).
// initialize starts the app's push service, as Getui starts its daemon; registerPushIntentService names
// the service that the push service hands each message on to.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private Class<? extends GTIntentService> intentService;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<? extends PushService> pushService) {
        context.startService(new Intent(context, pushService));
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        intentService = service;
    }

    Class<? extends GTIntentService> getPushIntentService() {
        return intentService;
    }
}
