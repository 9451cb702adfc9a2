/*
 * Keeps the beacon scan running every 30 seconds through a self-renewing exact alarm: setAlarm
 * arms the first one, each firing starts BLEScanIntentSvc and arms the next, and cancelAlarm stops
 * the chain.
 */
package com.calsatro.casabeacon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

public class DworxAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("TAG_LOGIC", "Alarm onReceive called.");

        context.startService(new Intent(context, BLEScanIntentSvc.class));

        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent scanIntent = new Intent(context, DworxAlarmReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, scanIntent, 0);
        // This one-shot alarm is re-armed from each firing; request code 0 with the same intent
        // gives the same PendingIntent, so a new alarm replaces any pending one.
        alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + 30000, alarmIntent);
    }


    public void setAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent scanIntent = new Intent(context, DworxAlarmReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, scanIntent, 0);

        // Set the alarm to fire 30 seconds from now
        alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + 30000, alarmIntent);
    }


    /**
     * Builds the same PendingIntent as setAlarm, so AlarmManager can match it and cancel the
     * pending alarm.
     */
    public void cancelAlarm(Context context) {
        Intent scanIntent = new Intent(context, DworxAlarmReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, scanIntent, 0);
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(alarmIntent);
    }
}
