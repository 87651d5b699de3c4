/*
 * Schedules and cancels GSLocalNotification alarms described by JSON strings. The JSON id is the
 * PendingIntent request code, so a later call with the same id replaces an earlier alarm, and
 * cancelNotify removes it. scheduleNotify fires after a relative number of seconds;
 * scheduleFixNotify fires at a clock time a number of days ahead. Both repeat when interval is
 * positive. These intents set no serial extra, so the receiver posts them under notification id 0.
 * A missing key or a wrong-typed field throws JSONException, which is printed, and nothing is
 * scheduled.
 */
package com.sylelor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GSNotify {
    public static void scheduleNotify(String json) {
        Context context = GSGameInstance.getSharedInstance().getContext();
        if(context==null) {
            return;
        }
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        try {
            // Every key is required: msg, bg, big, sound, icon, id, trigger and interval.
            JSONObject notifyObject = new JSONObject(json);
            Intent pushIntent = new Intent(context, GSLocalNotification.class);
            pushIntent.putExtra("msg", notifyObject.getString("msg"));
            pushIntent.putExtra("background_img", notifyObject.getString("bg"));
            pushIntent.putExtra("big_img", notifyObject.getString("big"));
            pushIntent.putExtra("sound", notifyObject.getString("sound"));
            pushIntent.putExtra("icon_img", notifyObject.getString("icon"));
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyObject.getInt("id"), pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Clears any alarm already set with this id before the new one is set.
            alarmMgr.cancel(pendingIntent);
            int trigger = notifyObject.getInt("trigger");
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, trigger);
            // interval is in seconds and is converted to milliseconds; 86400 gives 86,400,000,
            // which is daily. Zero or a negative value means a one-shot alarm.
            long interval = notifyObject.getLong("interval") * 1000;
            if(interval > 0) {
                // Inexact repeating lets the system batch the alarms, so each firing may drift
                // from the requested time.
                alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
            } else {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public static void scheduleFixNotify(String json) {
        Context context = GSGameInstance.getSharedInstance().getContext();
        if(context==null) {
            return;
        }
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        try {
            JSONObject notifyObject = new JSONObject(json);
            Intent pushIntent = new Intent(context, GSLocalNotification.class);
            pushIntent.putExtra("msg", notifyObject.getString("msg"));
            pushIntent.putExtra("background_img", notifyObject.getString("bg"));
            pushIntent.putExtra("big_img", notifyObject.getString("big"));
            pushIntent.putExtra("sound", notifyObject.getString("sound"));
            pushIntent.putExtra("icon_img", notifyObject.getString("icon"));
            Calendar calendar = Calendar.getInstance();
            // For example, date 1, hour 9, minute 30 gives tomorrow at 09:30, with the current
            // seconds kept. With date 0 and a time already past, the trigger is in the past, and
            // AlarmManager fires such an alarm right away.
            calendar.add(Calendar.DAY_OF_MONTH, notifyObject.getInt("date"));
            calendar.set(Calendar.HOUR_OF_DAY, notifyObject.getInt("hour"));
            calendar.set(Calendar.MINUTE, notifyObject.getInt("minute"));
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyObject.getInt("id"), pushIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmMgr.cancel(pendingIntent);
            long interval = notifyObject.getLong("interval") * 1000;
            if(interval > 0) {
                // Exact repeating keeps the fixed time of day on every firing.
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
            } else {
                alarmMgr.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public static void cancelNotify(String serial) {
        Context context = GSGameInstance.getSharedInstance().getContext();
        if(context==null) {
            return;
        }
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, GSLocalNotification.class);
        // Matching ignores extras, so a bare intent with the same component and request code finds
        // the alarm. A non-numeric serial throws NumberFormatException.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Integer.parseInt(serial), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.cancel(pendingIntent);
    }
}
