// Stand-in for React Native's NativeArray (React Native's runtime cannot run here; see README).
// It keeps its values in Java and shows them as a JSON array, as React Native's toString() does
// (with no escaped slashes).
package com.facebook.react.bridge;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public abstract class NativeArray {
    final List<Object> mValues = new ArrayList<>();

    @Override
    public String toString() {
        return new JSONArray(mValues).toString().replace("\\/", "/");
    }
}
