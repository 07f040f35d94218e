/*
 * Thin wrappers over L that log under the shared "tymesh_" tag, prefixing each message with the
 * given id; a call with a null id is dropped, and all but debug also drop a null message.
 */
package com.tuya.sdk.bluetooth;

import com.tuya.smart.android.common.utils.L;

public class MeshLogger {
   public static String TAG = "tymesh_";
   public static void debug(String id, String message) {
      if (id != null)
         L.d(TAG, id + " " + message);
   }

   public static void info(String id, String message){
      if (id != null && message != null)
         L.i(TAG, id + " " + message);
   }

   public static void error(String id, String message){
      if (id != null && message != null)
         L.e(TAG, id + " " + message);
   }

   public static void warn(String id, String message){
      if (id != null && message != null)
         L.w(TAG, id + " " + message);
   }

   public static void verbose(String id, String message){
      if (id != null && message != null)
         L.v(TAG, id + " " + message);
   }

   public static void setEnabled(boolean isEnabled){
   }
}
