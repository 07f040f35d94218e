/*
 * Handles callbacks from the push SDK's GTIntentService. Pass-through message payloads are decoded
 * to text, logged and forwarded to TYManager.sendPushResult. The client ID, command results and
 * notification arrivals are only logged, and the online-state, click and service-pid callbacks do
 * nothing.
 */
package welvitra.mmgg.fun.service;

import android.content.Context;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import welvitra.mmgg.fun.module.TYManager;

public class SolrinexIntentService extends GTIntentService {

    private static final String TAG = SolrinexIntentService.class.getName();

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        // The payload bytes are decoded with the platform's default charset.
        String result = new String(msg.getPayload());
        // 此处对透传消息进行处理
        Log.e(TAG, "onReceiveMessageData: 透传 " + result);
        // Logging comes first, so the payload text is logged even if forwarding fails.
        TYManager.sendPushResult(result);
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {

        // The client ID is logged but not stored or passed on here.
        Log.e(TAG, "onReceiveClientId -> " + "clientid = " + clientid);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        Log.d(TAG, "onReceiveCommandResult -> " + cmdMessage);

    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {
        // Unlike pass-through messages, notification arrivals are only logged and never reach
        // TYManager.
        Log.e(TAG, "onReceiveMessageData:Arrived " + msg.getContent());
    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {

    }

    @Override
    public void onReceiveServicePid(Context context, int pid) {
    }

}
