/*
 * Fetches weather data either for the current location or for a home, and delivers it as a
 * WatchWeatherBean through a result callback. Each fetch first checks the client id and the
 * callback. It then hands the request to a handler installed through the matching setter, if one
 * is set. Otherwise it sends its own request through a new qpbdppq and parses the JSON string
 * reply. The two handler fields are shared state on the single enum instance, so a setter call
 * changes how every later fetch of that kind is served.
 */
package com.tuya.sdk.ble.core.manager;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tuya.sdk.bluetooth.qpbdppq;
import com.tuya.smart.android.ble.api.IGetHomeWeather;
import com.tuya.smart.android.ble.api.IGetLocationWeather;
import com.tuya.smart.android.ble.api.WatchWeatherBean;
import com.tuya.smart.android.common.utils.L;
import com.tuya.smart.android.network.Business;
import com.tuya.smart.android.network.http.BusinessResponse;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;

/**
 * @Description  获取天气能力
 */
public enum WeatherAbility {
    /**
     * The lone enum constant makes this a process-wide singleton, and callers reach every method
     * through INSTANCE.
     */
    INSTANCE;
    public static final String TAG = "WeatherAbility";
    /**
     * When non-null, getWeatherByHome delegates to this handler instead of sending its own
     * request.
     */
    public IGetHomeWeather iGetHomeWeather;
    /**
     * When non-null, getCurrentLocationWeathers delegates to this handler instead of sending its
     * own request.
     */
    public IGetLocationWeather iGetLocationWeather;

    /**
     * 获取地址天气
     *
     * @param clientId
     * @param id
     * @param callback
     */
    public void getCurrentLocationWeathers(final String clientId, final String id, final ITuyaResultCallback<WatchWeatherBean> callback) {
        // An empty or null client id ends the call after logging, without invoking the callback,
        // so the caller receives neither a result nor an error.
        if (TextUtils.isEmpty(clientId)) {
            L.e(TAG, "[getWeatherByLocation] the devId is empty");
            return;
        }

        // A null callback also returns early, since both branches below report only through it.
        if (null == callback) {
            L.e(TAG, "[getWeatherByLocation] callback is null");
            return;
        }
        // A registered handler takes the whole request, including reporting to the callback, and
        // this method does nothing further.
        if (iGetLocationWeather != null) {
            L.i(TAG, "[getCurrentLocationWeathers] get weather from Business layer");
            iGetLocationWeather.getLocationWeather(clientId, id, callback);
        } else {
            // A fresh qpbdppq is created on each call, and the listener below maps its outcome
            // onto the callback.
            new qpbdppq().bppdpdq(clientId, id, new Business.ResultListener<String>() {
                @Override
                public void onFailure(BusinessResponse bizResponse, String bizResult, String apiName) {
                    L.e(TAG, "[getCurrentLocationWeathers] getCurrentLocationWeathers error, api:" + apiName + ",ErrorMsg:" + bizResponse.getErrorMsg());
                    // Server failures pass the response's own error code and message straight
                    // through.
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }

                @Override
                public void onSuccess(BusinessResponse bizResponse, String bizResult, String apiName) {
                    L.d(TAG, "[getCurrentLocationWeathers] bizResult:" + bizResult);

                    // If parsing throws, or yields null so that toString throws, the failure is
                    // reported with code -1 and the exception text.
                    try {
                        WatchWeatherBean weatherBean = JSON.parseObject(bizResult, WatchWeatherBean.class);
                        L.i(TAG, "[getCurrentLocationWeathers] weatherBean:" + weatherBean.toString());
                        callback.onSuccess(weatherBean);
                    } catch (Exception e) {
                        L.e(TAG, "[getCurrentLocationWeathers] weatherBean error:");
                        e.printStackTrace();
                        callback.onError("-1", e.toString());
                    }
                }
            });
        }
    }

    /**
     * 获取家庭天气
     *
     * @param clientId
     * @param id
     * @param callback
     */
    public void getWeatherByHome(final String clientId, final String id, final ITuyaResultCallback<WatchWeatherBean> callback) {
        // Same guard as the location path: no callback is invoked on an empty client id.
        if (TextUtils.isEmpty(clientId)) {
            L.e(TAG, "[getWeatherByHome] the devId is empty");
            return;
        }

        if (null == callback) {
            L.e(TAG, "[getWeatherByHome] callback is null");
            return;
        }
        // The home handler is checked separately from the location handler, so either path can be
        // delegated on its own.
        if (iGetHomeWeather != null) {
            L.i(TAG, "[getWeatherByHome] get weather from Business layer");
            iGetHomeWeather.getHomeWeather(clientId, id, callback);

        } else {

            // The reply is handled exactly as on the location path, only the request method
            // differs.
            new qpbdppq().bdpdqbp(clientId, id, new Business.ResultListener<String>() {
                @Override
                public void onFailure(BusinessResponse bizResponse, String bizResult, String apiName) {
                    L.e(TAG, "[getWeatherByHome] getActivatorLocationWeathers error, api:" + apiName + ",ErrorMsg:" + bizResponse.getErrorMsg());
                    callback.onError(bizResponse.getErrorCode(), bizResponse.getErrorMsg());
                }

                @Override
                public void onSuccess(BusinessResponse bizResponse, String bizResult, String apiName) {
                    L.d(TAG, "[getWeatherByHome] bizResult:" + bizResult);

                    try {
                        WatchWeatherBean weatherBean = JSON.parseObject(bizResult, WatchWeatherBean.class);
                        L.i(TAG, "[getWeatherByHome] weatherBean:" + weatherBean.toString());
                        callback.onSuccess(weatherBean);
                    } catch (Exception e) {
                        L.e(TAG, "[getWeatherByHome] weatherBean error:");
                        e.printStackTrace();
                        callback.onError("-1", e.toString());
                    }
                }
            });
        }
    }

    /**
     * 设置家庭天气接口
     *
     * @param iGetHomeWeather
     */
    public void setHomeWeather(IGetHomeWeather iGetHomeWeather) {
        // Passing null clears the handler, so getWeatherByHome falls back to its own request.
        this.iGetHomeWeather = iGetHomeWeather;
    }

    /**
     * 设置地址天气接口
     *
     * @param iGetLocationWeather
     */
    public void setLocationWeather(IGetLocationWeather iGetLocationWeather) {
        // Passing null clears the handler, so getCurrentLocationWeathers falls back to its own
        // request.
        this.iGetLocationWeather = iGetLocationWeather;
    }

}
