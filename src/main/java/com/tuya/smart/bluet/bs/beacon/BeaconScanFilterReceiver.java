/*
 * Receives broadcasts and passes those with action scan_filter_receive to bddppbd.bdpdqbp()
 * together with the intent. On the first broadcast only, it reads the process's Activity records
 * from the hidden ActivityThread by reflection and calls bbddqbq.pdqppqb() if it finds none. The
 * ActivityThread is looked up first through its static field, then through its static method. Any
 * reflection failure ends in a logged error and an empty or partial list.
 */
package com.tuya.smart.bluet.bs.beacon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tuya.sdk.bluetooth.bbddqbq;
import com.tuya.sdk.bluetooth.bddppbd;
import com.tuya.smart.android.common.utils.L;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BeaconScanFilterReceiver extends BroadcastReceiver {

    public static final String TAG = "BeaconScanFilterReceiver";

    public static final String ACTION_SCAN_FILTER_RECEIVE = "scan_filter_receive";
    /**
     * Static, so it is shared across receiver instances; once any onReceive sets it, the activity
     * check is skipped for the rest of the process.
     */
    public static boolean hasChecked = false;


    /**
     * Returns the recorded activities with the first unpaused one moved to the front, and the rest
     * in the map's iteration order. If reflection fails partway, the activities collected so far
     * are still returned.
     */
    private List<Activity> getActivitiesByReflect() {
        List<Activity> activities = new LinkedList<>();
        Activity topActivity = null;
        try {
            // A null thread makes getClass throw, and the catch below turns that into an empty
            // list.
            Object activityThread = this.getActivityThread();
            Field activitiesField = activityThread.getClass().getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Object temp = activitiesField.get(activityThread);
            if (!(temp instanceof Map)) {
                return activities;
            }
            Map activitiesMap = (Map) temp;

            for (Object activityRecord : activitiesMap.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                Activity activity = (Activity) activityField.get(activityRecord);
                // Only the first record whose paused flag is false becomes topActivity; later
                // unpaused records are added like paused ones. Example: records A paused, B
                // unpaused, C unpaused give the list [A, C], and addFirst then makes it [B, A, C].
                if (topActivity == null) {
                    Field pausedField = activityRecordClass.getDeclaredField("paused");
                    pausedField.setAccessible(true);
                    if (!pausedField.getBoolean(activityRecord)) {
                        topActivity = activity;
                    } else {
                        activities.add(activity);
                    }
                } else {
                    activities.add(activity);
                }
            }
        } catch (Exception e) {
            L.e(TAG, "getActivitiesByReflect: " + e.getMessage());
        }
        if (topActivity != null) {
            ((LinkedList<Activity>) activities).addFirst(topActivity);
        }
        return activities;
    }

    private Object getActivityThreadFromField() {
        try {
            //拿到ActivityThread的Class对象
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            //获取当前activityThread Filed
            Field currentActivityThreadField = activityThreadClass.getDeclaredField("sCurrentActivityThread");
            currentActivityThreadField.setAccessible(true);
            // Passing null as the target reads the static field.
            return currentActivityThreadField.get(null);
        } catch (Exception e) {
            L.e(TAG, "getActivityThreadInActivityThreadStaticField: " + e.getMessage());
            return null;
        }
    }

    /**
     * Tries the field first; the method runs only when the field lookup fails or yields null.
     */
    private Object getActivityThread() {
        Object activityThread = getActivityThreadFromField();
        if (activityThread != null) {
            return activityThread;
        } else {
            return getActivityThreadFromMethod();
        }
    }

    private Object getActivityThreadFromMethod() {
        try {
            //拿到ActivityThread的Class对象
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            //通过静态方法获取当前activityThread
            Method currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
            return currentActivityThreadMethod.invoke(null);
        } catch (Exception e) {
            L.e(TAG, "getActivityThreadInActivityThreadStaticMethod: " + e.getMessage());
            return null;
        }

    }


    @Override
    public void onReceive(Context context, Intent intent) {
        L.d(TAG, "onReceive: intent = " + intent);
        //只检查一次
        if (!hasChecked) {
            // The flag is set before the lookup, so a failed or empty lookup is never retried.
            hasChecked = true;
            List<Activity> activities = getActivitiesByReflect();
            int size = activities == null ? 0 : activities.size();
            L.d(TAG, "Activities size = " + size);
            // Size zero covers both a process with no recorded activities and a reflection
            // failure.
            if (0 == size) {
                bbddqbq.pdqppqb();
            }
        }
        // This action check runs on every broadcast, apart from the one-time activity check.
        if (ACTION_SCAN_FILTER_RECEIVE.equals(intent.getAction())) {
            bddppbd.bdpdqbp().bdpdqbp(intent);
        }
    }
}
