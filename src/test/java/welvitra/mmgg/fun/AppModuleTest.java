/*
 * Exercises AppModule, and the camera permission path of TYManager, through the main JS context
 * that AppTestBase starts before each test. Permission requests and started activities are read
 * from the Robolectric shadow of MainActivity. JS callbacks are collected in Answers, so each test
 * can check what was answered and in what order. The request codes seen here are 1 for location, 2
 * for camera and 3 for the location settings screen.
 */
package welvitra.mmgg.fun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import welvitra.mmgg.fun.module.AppModule;
import welvitra.mmgg.fun.module.TYManager;

public class AppModuleTest extends AppTestBase {

    /**
     * Looks the module up by its JS name in the main React context's catalyst instance.
     */
    private AppModule appModule() {
        return module("AppModule");
    }

    @Test
    public void getChannelAnswersTheManifestChannel() {
        Answers answers = new Answers();
        appModule().getChannel(answers);
        // Expects a single callback argument, the channel string the merged manifest carries.
        assertArrayEquals(new Object[]{"YYB"}, answers.last());
    }

    @Test
    public void systemLocationPermissionAsksForBothOnlyWhenNotGranted() {
        // With both location permissions granted, no request is made, so the last requested
        // permission stays null.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        appModule().systemLocationPermission();
        assertNull(shadowOf(main.get()).getLastRequestedPermission());

        // Denying only the fine permission is enough to trigger a request, and that request asks
        // for both permissions again under code 1.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        appModule().systemLocationPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
    }

    @Test
    public void checkGpsStateIsTrueWhileEitherProviderIsOn() {
        // Either provider being on should answer true: GPS off with network on gives true, and
        // once both are off the second answer is false.
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Answers answers = new Answers();
        appModule().checkGpsState(answers);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        appModule().checkGpsState(answers);
        assertEquals(true, answers.calls.get(0)[0]);
        assertEquals(false, answers.calls.get(1)[0]);
    }

    @Test
    public void openLocationSettingStartsTheSettingsForAResult() {
        // The settings screen is opened with startActivityForResult, using the location source
        // settings action and request code 3.
        appModule().openLocationSetting();
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        assertEquals(3, started.requestCode);
    }

    @Test
    public void getScreenNotchHeightAnswersTheStatusBarHeightInDp() {
        Answers answers = new Answers();
        appModule().getScreenNotchHeight(answers);
        // Lets work posted to the main looper finish before the answer is read.
        idle();
        Resources resources = app.getResources();
        // Expected value: the platform status_bar_height in pixels, divided by density and
        // rounded. For example, 72 px at density 3.0 gives 24.
        int px = resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
        assertTrue(px > 0);
        assertEquals(Math.round(px / resources.getDisplayMetrics().density), answers.last()[0]);

        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26); // Android 8, a brand with no notch API
        // SDK_INT is restored in finally, so a failing call cannot leave later tests seeing the
        // forced level.
        try {
            appModule().getScreenNotchHeight(answers);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Exactly one more answer arrives and it equals the first, so the older-SDK branch also
        // reports the status bar height.
        assertEquals(2, answers.calls.size());
        assertEquals(answers.calls.get(0)[0], answers.last()[0]);
    }

    @Test
    public void cameraPermissionAnswersAtOnceWhenGranted() {
        // With camera already granted, the answer is 0 at once and no request reaches the
        // activity.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Answers answers = new Answers();
        TYManager tyManager = module("TYManager");
        tyManager.cameraPermission(answers);
        assertArrayEquals(new Object[]{0}, answers.last());
        assertNull(shadowOf(main.get()).getLastRequestedPermission());
    }

    @Test
    public void cameraPermissionAsksTheActivityAndAnswersItsResult() {
        Answers answers = new Answers();
        TYManager tyManager = module("TYManager");
        // Without the grant, cameraPermission requests CAMERA under code 2 and holds the callback
        // until the activity reports the result.
        tyManager.cameraPermission(answers);
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        // A result for code 1 belongs to the location request, so the camera path must not answer
        // it.
        main.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(answers.calls.isEmpty());
        // A denied result for code 2 answers -1, and the static permissionCallback is cleared
        // afterwards.
        main.get().onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertArrayEquals(new Object[]{-1}, answers.last());
        assertNull(TYManager.permissionCallback);

        // Android still counts the first request open: it answers the next one at once with empty results
        tyManager.cameraPermission(answers);
        // So the third call's answer, -1, arrives immediately without any activity result being
        // delivered.
        assertEquals(2, answers.calls.size());
        assertArrayEquals(new Object[]{-1}, answers.last());
        // Finishes the request that is still counted open, using empty arrays.
        main.get().onRequestPermissionsResult(1, new String[0], new int[0]);
    }

    @Test
    public void withNoCurrentActivityTheMethodsReturnWithoutAnswering() {
        // Pausing MainActivity leaves the module with no current activity. Each method then
        // returns without invoking its callback or starting the settings screen.
        main.pause();
        Answers answers = new Answers();
        appModule().getChannel(answers);
        appModule().checkGpsState(answers);
        appModule().getScreenNotchHeight(answers);
        appModule().openLocationSetting();
        idle();
        assertTrue(answers.calls.isEmpty());
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertNull(started);
        // Resuming keeps the activity alive, since AppTestBase never destroys MainActivity.
        main.resume();
    }
}
