/*
 * Native module "AppModule" that answers device and system queries from JavaScript. Each bridge
 * method first reads the current activity and returns without a callback when none is attached. It
 * reads the channel name from manifest metadata, requests location permission, checks whether GPS
 * or network location is on, opens the location settings screen and measures the top cutout
 * height. The height path chooses a method by Android version and, on 8.x, by device brand through
 * NotchScreenUtil. Every branch reports the height converted from pixels to dp.
 */
package welvitra.mmgg.fun.module;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.List;

import welvitra.mmgg.fun.activity.MainActivity;
import welvitra.mmgg.fun.utils.NotchScreenUtil;

// APP的模块功能
public class AppModule extends ReactContextBaseJavaModule {

    /**
     * Used only for the display density in the pixel-to-dp conversion.
     */
    private Context context;

    public AppModule(ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
    }

    @Override
    public String getName() {
        return "AppModule";
    }

    @ReactMethod
    public void openModule() {
        Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity == null) return;
    }

    // 安卓版本渠道号
    @ReactMethod
    public void getChannel(Callback callback) {
        Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity == null) return;
        try {
            // GET_META_DATA is required for info.metaData to be filled; the channel comes from the
            // CHANNEL_NAME entry. If the package is not found, the stack trace is printed and the
            // callback is not invoked.
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            if (info == null){
                callback.invoke("COMMON");
            }
            String channelName = info.metaData.getString("CHANNEL_NAME");
            callback.invoke(channelName);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    // 获取位置权限
    @ReactMethod
    public void systemLocationPermission() {
        Activity mActivity = getReactApplicationContext().getCurrentActivity();
        if (mActivity == null) {
            return;
        }

        // Before API 23 permissions are granted at install time, so there is nothing to request at
        // runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        } else {
            // Both permissions are requested when either is missing, with the request code that
            // MainActivity's location case passes over without action.
            if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // If any permission above not allowed by user, this condition will
                // execute every time, else your else part will work

                String[] permissions = {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION};

                mActivity.requestPermissions(permissions, MainActivity.PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }

    }

    // 是否打开位置权限
    @ReactMethod
    public void checkGpsState(Callback callback) {
        Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity == null) return;
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Reports true when either provider is enabled, so network-only location counts as on.
        if (gps || network) {
            callback.invoke(true);
        } else {
            callback.invoke(false);
        }
    }

    // 打开位置开关
    @ReactMethod
    public void openLocationSetting() {
        Activity activity = getReactApplicationContext().getCurrentActivity();
        if (activity == null) return;

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // MainActivity only forwards activity results to its superclass, so returning from
        // settings triggers nothing further here.
        activity.startActivityForResult(intent, MainActivity.ACTION_LOCATION_SOURCE_SETTINGS);

    }

    // 屏幕切面高度
    @ReactMethod()
    public void getScreenNotchHeight(final Callback callback) {

        Activity activity = getReactApplicationContext().getCurrentActivity();

        if (activity == null) return;

        getScreenNotchHeight(activity, callback);
    }

    // 屏幕切面高度处理
    private void getScreenNotchHeight(final Activity activity, final Callback callback) {
        // A one-element array lets the posted Runnable write the result; the value is in pixels
        // until callBackHeight converts it.
        final int result[] = {0};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            //安卓 9.0 及以上版本
            View decorView = activity.getWindow().getDecorView();
            // Posting delays the read until the decor view is attached; getRootWindowInsets
            // returns null before that, and the resulting exception is caught, which leaves cutout
            // null.
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    DisplayCutout cutout = null;
                    try {
                        cutout = decorView.getRootWindowInsets().getDisplayCutout();
                    } catch (Exception e) {
                    }
                    if (cutout != null) {
                        List<Rect> rects = cutout.getBoundingRects();
                        // A cutout with no bounding rects falls back to the status bar height;
                        // otherwise the safe top inset is used, for example 96 px at density 3.0
                        // becomes 32 dp.
                        if (rects == null || rects.size() == 0) {
                            result[0] = NotchScreenUtil.getStatusBarHeight(activity);
                        } else {
                            result[0] = cutout.getSafeInsetTop();
                        }
                    } else {
                        result[0] = NotchScreenUtil.getStatusBarHeight(activity);
                    }
                    callBackHeight(callback, result[0]);
                }
            });
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //安卓 8.0 及以上版本
            int deviceBrand = NotchScreenUtil.getDeviceBrand();

            if (deviceBrand == NotchScreenUtil.DEVICE_BRAND_HUAWEI) {
                //华为
                if (NotchScreenUtil.hasNotchInScreenAtHuawei(activity)) {
                    result[0] = NotchScreenUtil.getNotchSizeAtHuawei(activity);
                } else {
                    result[0] = NotchScreenUtil.getStatusBarHeight(activity);
                }

            } else if (deviceBrand == NotchScreenUtil.DEVICE_BRAND_OPPO) {
                //OPPO
                if (NotchScreenUtil.hasNotchInScreenAtOppo(activity)) {
                    result[0] = NotchScreenUtil.getNotchSizeAtOppo();
                } else {
                    result[0] = NotchScreenUtil.getStatusBarHeight(activity);
                }

            } else if (deviceBrand == NotchScreenUtil.DEVICE_BRAND_VIVO) {
                //VIVO
                if (NotchScreenUtil.hasNotchInScreenAtVivo(activity)) {
                    result[0] = NotchScreenUtil.getNotchSizeAtVivo(activity);
                } else {
                    result[0] = NotchScreenUtil.getStatusBarHeight(activity);
                }

            } else if (deviceBrand == NotchScreenUtil.DEVICE_BRAND_XIAOMI) {
                // 小米
                Log.e("result---", "DEVICE_BRAND_XIAOMI: ");
                if (NotchScreenUtil.hasNotchInScreenAtMi()) {
                    result[0] = NotchScreenUtil.getStatusBarHeight(activity);
                    Log.e("result---", "DEVICE_BRAND_XIAOMI:status " + result[0]);
                } else {
                    result[0] = NotchScreenUtil.getRealNotchHeight(activity);
                    Log.e("result---", "DEVICE_BRAND_XIAOMI:Notch " + result[0]);
                }
            } else {
                // 其他品牌
                result[0] = NotchScreenUtil.getStatusBarHeight(activity);
            }
            // On 8.x and below the callback runs synchronously, while on 9.0 and later it runs
            // later from the posted Runnable.
            callBackHeight(callback, result[0]);
        } else {
            //安卓 8.0 以下版本
            result[0] = NotchScreenUtil.getStatusBarHeight(activity);
            callBackHeight(callback, result[0]);
        }
    }

    /**
     * Converts the height before invoking the callback, so JavaScript always receives dp.
     */
    private void callBackHeight(Callback callback, int height) {
        callback.invoke(px2dip(context, height));
    }

    // dip和像素的相互转换关系方法
    public static int px2dip(Context context, float pxValue) {
        // Adding 0.5 before truncating rounds non-negative values to the nearest integer: 100 px
        // at density 2.75 is 36.36, plus 0.5 is 36.86, giving 36 dp.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The inverse of px2dip with the same rounding: 24 dp at density 3.0 is 72.5, which
        // truncates to 72 px.
        return (int) (dipValue * scale + 0.5f);
    }

}
