/*
 * Hosts the main React Native component and passes Android lifecycle and permission events to
 * native modules. On creation it hands the launch intent to WeChatModule, stores itself in a
 * static field and makes the status bar transparent. The camera permission result is reported
 * through TYManager.permissionCallback. Destruction shuts down TuyaHomeSdk and then ends the
 * process.
 */
package welvitra.mmgg.fun.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.theweflex.react.WeChatModule;
import com.tuya.smart.home.sdk.TuyaHomeSdk;

import welvitra.mmgg.fun.module.TYManager;
import welvitra.mmgg.fun.utils.StatusBarUtils;

// 主界面
public class MainActivity extends ReactActivity {
    /**
     * Assigned in onCreate and never cleared here, so it keeps pointing at the most recently
     * created instance.
     */
    public static MainActivity mainActivity; // 当前activity对象
    public static final int ACTION_LOCATION_SOURCE_SETTINGS = 3; // 打开位置设置的请求码
    public static final int PERMISSION_REQUEST_COARSE_LOCATION = 1; // 请求地理位置权限
    /**
     * Only this request code sends a reply to TYManager.permissionCallback; location results pass
     * through unchanged.
     */
    private static final int PERMISSION_REQUEST_COARSE_CAMERA = 2; // 请求摄像头权限

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 交给微信模块处理启动的Intent
        Intent intent = getIntent();
        if (intent != null) {
            WeChatModule.handleIntent(intent);
        }
        mainActivity = this;
        StatusBarUtils.setStatusBarTransparent(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 涂鸦Iot的处理释放内存
        TuyaHomeSdk.onDestroy();
        // Runs after the SDK cleanup and ends the whole process whenever this activity is
        // destroyed.
        System.exit(0);
    }

    // 获取权限后的操作
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // 先交给RN的权限回调
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // 位置权限结果不做处理
                break;
            }

            // 摄像头权限回调处理，取消时结果为空即未授权
            case PERMISSION_REQUEST_COARSE_CAMERA:
                // Only the first entry is read, so a request for several permissions reports only
                // the first one's outcome.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TYManager.permissionCallback.invoke(0);
                } else {
                    TYManager.permissionCallback.invoke(-1);
                }
                // Cleared after use so a later result cannot invoke the same callback again; a
                // React Native callback may be invoked only once.
                TYManager.permissionCallback = null;
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 获取主界面的组件名称
    @Override
    protected String getMainComponentName() {
        return "solrinex";
    }

}
