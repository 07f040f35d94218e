// Stand-in for React Native's autolinked PackageList (React Native's runtime cannot run here; see README).
// No npm package with native code is linked into this build, so the list starts empty.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
