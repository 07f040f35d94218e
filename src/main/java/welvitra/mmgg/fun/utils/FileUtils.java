/*
 * Gives the absolute path of the app's private internal files directory, taken from
 * Context.getFilesDir.
 */
package welvitra.mmgg.fun.utils;

import android.content.Context;

// 文件路径工具
public class FileUtils {

    // APP的数据目录，插件包放在 <目录>/<包名>/bundles/<包名>.bundle
    public static String getAppDataFilePath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
