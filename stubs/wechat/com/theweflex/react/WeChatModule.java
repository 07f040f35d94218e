// Stand-in for react-native-wechat-lib's WeChatModule: the real one needs React Native's runtime and
// WeChat's sign-in and sharing service, neither of which is had here (see README).
package com.theweflex.react;

import android.content.Intent;

public class WeChatModule {
    // The real module hands the intent to each WeChatModule the React host created; this app creates
    // none, so there is nothing to hand it to.
    public static void handleIntent(Intent intent) {
    }
}
