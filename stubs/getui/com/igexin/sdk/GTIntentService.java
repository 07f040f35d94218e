// Stand-in for Getui's GTIntentService (Getui's push SDK and server cannot be had here; see README).
// The push service (PushService) starts it with each message it gets: the Intent's extra KIND names the
// callback and its extra DATA carries the value; each goes to its callback.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends Service {
    public static final String KIND = "kind";
    public static final String DATA = "data";

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);

    public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage msg);

    public abstract void onNotificationMessageClicked(Context context, GTNotificationMessage msg);

    public abstract void onReceiveServicePid(Context context, int pid);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String data = intent == null ? null : intent.getStringExtra(DATA);
        switch (intent == null ? "" : String.valueOf(intent.getStringExtra(KIND))) {
            case "payload":
                onReceiveMessageData(this, new GTTransmitMessage(data.getBytes()));
                break;
            case "clientid":
                onReceiveClientId(this, data);
                break;
            case "online":
                onReceiveOnlineState(this, Boolean.parseBoolean(data));
                break;
            case "command":
                // The DATA extra is ignored and an empty GTCmdMessage is passed, whereas Getui's
                // SDK hands over a message describing the command and its result.
                onReceiveCommandResult(this, new GTCmdMessage());
                break;
            case "arrived":
                onNotificationMessageArrived(this, new GTNotificationMessage(data));
                break;
            case "clicked":
                onNotificationMessageClicked(this, new GTNotificationMessage(data));
                break;
            case "pid":
                onReceiveServicePid(this, Integer.parseInt(data));
                break;
            default:
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
