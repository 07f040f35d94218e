/*
 * Answers whether the screen has a notch and how tall it is, per phone maker. getDeviceBrand maps
 * Build's brand and manufacturer to a brand constant, and each maker's has/get pair asks the
 * system in its own way: a vendor class by reflection, a system feature, a system property or a
 * framework dimen. The reflective and property lookups catch their failures, which end up as false
 * or 0 instead of an exception.
 */
package welvitra.mmgg.fun.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

// 刘海屏工具：各厂商按其公开的系统接口或属性查询，接口不存在时视为无刘海、高度0
public class NotchScreenUtil {
    public static final int DEVICE_BRAND_OPPO = 1;
    public static final int DEVICE_BRAND_HUAWEI = 2;
    public static final int DEVICE_BRAND_VIVO = 3;
    public static final int DEVICE_BRAND_XIAOMI = 4;
    public static final int DEVICE_BRAND_OTHER = 0;

    private static final int VIVO_NOTCH = 0x00000020; // vivo FtFeature 的刘海特性
    private static final int VIVO_NOTCH_HEIGHT_DP = 27; // vivo 公布的刘海高度

    // 系统状态栏高度(px)
    public static int getStatusBarHeight(Context context) {
        return getAndroidDimension(context, "status_bar_height");
    }

    // 手机厂商
    public static int getDeviceBrand() {
        // Joining both fields lets a maker name in either one count, and Locale.ROOT keeps the
        // lower-casing fixed: under a Turkish locale "XIAOMI" would become "xıaomı" and miss. The
        // checks run in order, so the first match wins.
        String brand = (Build.BRAND + " " + Build.MANUFACTURER).toLowerCase(Locale.ROOT);
        if (brand.contains("oppo")) {
            return DEVICE_BRAND_OPPO;
        } else if (brand.contains("huawei") || brand.contains("honor")) {
            return DEVICE_BRAND_HUAWEI;
        } else if (brand.contains("vivo")) {
            return DEVICE_BRAND_VIVO;
        } else if (brand.contains("xiaomi") || brand.contains("redmi")) {
            return DEVICE_BRAND_XIAOMI;
        }
        return DEVICE_BRAND_OTHER;
    }

    // 华为：HwNotchSizeUtil.hasNotchInScreen()
    public static boolean hasNotchInScreenAtHuawei(Context context) {
        Object result = invokeStatic(context, "com.huawei.android.util.HwNotchSizeUtil", "hasNotchInScreen");
        return Boolean.TRUE.equals(result);
    }

    // 华为：HwNotchSizeUtil.getNotchSize() 返回 {宽, 高}
    public static int getNotchSizeAtHuawei(Context context) {
        Object result = invokeStatic(context, "com.huawei.android.util.HwNotchSizeUtil", "getNotchSize");
        // Needs an int[] with at least two entries; a null from a failed call or a shorter array
        // gives 0.
        return result instanceof int[] && ((int[]) result).length > 1 ? ((int[]) result)[1] : 0;
    }

    // OPPO：系统特性 com.oppo.feature.screen.heteromorphism
    public static boolean hasNotchInScreenAtOppo(Context context) {
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    // OPPO：属性 ro.oppo.screen.heteromorphism 形如 "左,上:右,下"，下边即刘海高度
    public static int getNotchSizeAtOppo() {
        String value = getSystemProperty("ro.oppo.screen.heteromorphism");
        try {
            // For "0,0:1080,80" the text after the last comma, "80", is parsed. A missing property
            // reads as "", and parsing that throws, which gives 0.
            return Integer.parseInt(value.substring(value.lastIndexOf(',') + 1).trim());
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return 0;
        }
    }

    // vivo：FtFeature.isFeatureSupport(0x20)
    public static boolean hasNotchInScreenAtVivo(Context context) {
        try {
            Class<?> ftFeature = context.getClassLoader().loadClass("android.util.FtFeature");
            return Boolean.TRUE.equals(ftFeature.getMethod("isFeatureSupport", int.class).invoke(null, VIVO_NOTCH));
        } catch (Exception e) {
            return false;
        }
    }

    // vivo：公布的刘海高度 27dp
    public static int getNotchSizeAtVivo(Context context) {
        // Rounds to the nearest pixel: at density 2.75, 27 × 2.75 = 74.25, plus 0.5 is 74.75,
        // which casts to 74. It does not check whether a notch exists.
        return (int) (VIVO_NOTCH_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // 小米：属性 ro.miui.notch 为 1 时有刘海
    public static boolean hasNotchInScreenAtMi() {
        return "1".equals(getSystemProperty("ro.miui.notch"));
    }

    // 小米：系统尺寸 notch_height
    public static int getRealNotchHeight(Context context) {
        return getAndroidDimension(context, "notch_height");
    }

    private static int getAndroidDimension(Context context, String name) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier(name, "dimen", "android");
        // getIdentifier gives 0 when the framework has no dimen of that name, and then 0 is
        // returned instead of calling getDimensionPixelSize with it.
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    private static Object invokeStatic(Context context, String className, String methodName) {
        try {
            return context.getClassLoader().loadClass(className).getMethod(methodName).invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    private static String getSystemProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            // SystemProperties is a hidden framework class, so it is reached by reflection.
            // Passing "" as the default makes an unset key read as "", the same result as any
            // failure.
            return (String) systemProperties.getMethod("get", String.class, String.class).invoke(null, key, "");
        } catch (Exception e) {
            return "";
        }
    }
}
