// Stand-in for Facebook's SoLoader: it loads React Native's native libraries, and this build has none
// (the real init throws under Robolectric; see README).
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
