/*
 * Started service that arms the first scan alarm through DworxAlarmReceiver each time it gets a
 * start command.
 */
package com.calsatro.casabeacon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class DworxAlarmService extends Service {

    DworxAlarmReceiver mAlarmReceiver;

    public DworxAlarmService() {
        Log.d("DWorxAlarmService", "ctor called.");
        mAlarmReceiver = new DworxAlarmReceiver();
    }

    @Override
    public void onCreate() {
        Log.d("DWorxAlarmService", "onCreate called.");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("DWorxAlarmService", "onStartCommand called.");

        mAlarmReceiver.setAlarm(this);

        // START_STICKY asks the system to recreate the service after killing it, which calls
        // onStartCommand again and re-arms the alarm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("DWorxAlarmService", "onDestroy called.");
        // Asks for its own restart when it is destroyed.
        startService(new Intent(this, DworxAlarmService.class));
    }

    @Override
    public IBinder onBind(Intent arg0) {
        Log.d("DWorxAlarmService", "onBind called.");
        return null;
    }
}
