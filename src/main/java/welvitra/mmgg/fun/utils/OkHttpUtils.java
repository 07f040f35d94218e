/*
 * Posts records as JSON to a server through one OkHttpClient owned by a process-wide singleton.
 * initUrl must run first, because uploadTuYaError sends nothing while the base URL is null or
 * empty. Calls are enqueued, so the method returns before any reply, and failures are only logged,
 * never passed back to the caller.
 */
package welvitra.mmgg.fun.utils;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

// 把涂鸦每一步的结果上报到APP后台: POST <baseUrl>/tuya/log
public class OkHttpUtils {
    private static final String TAG = "OkHttpUtils";
    private static final String LOG_PATH = "/tuya/log";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpUtils instance = new OkHttpUtils();

    private final OkHttpClient client = new OkHttpClient();
    private String baseUrl;
    private String token;

    public static OkHttpUtils getInstance() {
        return instance;
    }

    // 设置后台地址和用户token
    public void initUrl(String baseUrl, String token) {
        this.baseUrl = baseUrl;
        this.token = token;
    }

    // 上报一条记录，后台地址未设置时不发送，请求失败只记日志
    public void uploadTuYaError(boolean isError, String deviceId, String error, String params, String result, int status) {
        if (baseUrl == null || baseUrl.isEmpty()) {
            return;
        }
        Request request;
        try {
            JSONObject body = new JSONObject();
            body.put("isError", isError);
            body.put("deviceId", deviceId);
            body.put("error", error);
            body.put("params", params);
            body.put("result", result);
            body.put("status", status);
            request = new Request.Builder()
                    .url(baseUrl.replaceAll("/+$", "") + LOG_PATH)
                    .header("token", token)
                    .post(RequestBody.create(JSON, body.toString()))
                    .build();
        } catch (JSONException | IllegalArgumentException e) {
            Log.e(TAG, "uploadTuYaError: " + e);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "uploadTuYaError: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is never read and the status is never checked; closing the response
                // frees its connection.
                response.close();
            }
        });
    }
}
