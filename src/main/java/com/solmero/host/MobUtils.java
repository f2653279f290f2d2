/*
 * Runtime helpers. One uses reflection on android.app.ActivityThread to find a non-paused
 * activity; the other reports which SDK classes are on the classpath.
 */
package com.solmero.host;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

public class MobUtils {
    /**
     * 获取当前activity
     */
    public static Activity getCurrentActivity() {
        try {
            // Calls the static currentActivityThread() and reads its private "mActivities" map of
            // activity records.
            Class activityThreadClass = Class.forName("android.app.ActivityThread");

            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);

            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");

            activitiesField.setAccessible(true);

            Map activities = (Map) activitiesField.get(activityThread);

            // Returns the first record whose "paused" field is false; map order decides which
            // record wins if several are resumed.
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);

                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);

                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached when no record is unpaused or any reflective lookup fails.
        return null;
    }

    /**
     * 获取sdk的版本
     */
    public static int getSDKVersion() {
        // Checked in order: the bytedancesdk SDK class gives 3, otherwise MobAssist gives 2.
        try {
            Class.forName("com.solmero.bytedancesdk.SDK");
            return 3;
        } catch (ClassNotFoundException e) {
            try {
                Class.forName("com.solmero.host.MobAssist");
                return 2;
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
            }
        }

        // Neither class was found.
        return 1;
    }
}
