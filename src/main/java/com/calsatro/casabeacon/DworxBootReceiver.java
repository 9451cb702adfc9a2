/*
 * Restarts beacon scanning when this broadcast arrives: before Android O it starts
 * DworxAlarmService, and from O on it registers a low-power Bluetooth LE scan whose results reach
 * DworxBLEReceiver as broadcasts through a PendingIntent, built the same way as in MainActivity.
 */
package com.calsatro.casabeacon;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Collections;
import java.util.List;

public class DworxBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("DworxBootReceiver", "onReceive called.");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent alarmSvcIntent = new Intent(context, DworxAlarmService.class);
            context.startService(alarmSvcIntent);
        }
        else {
            // A single filter built with no criteria matches every advertisement, so the receiver
            // gets all nearby devices and must pick out beacons itself.
            List<ScanFilter> filter = Collections.singletonList(new ScanFilter.Builder().build());
            ScanSettings scan_setting = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();

            Intent scanIntent= new Intent(context, DworxBLEReceiver.class);
            scanIntent.putExtra("o-scan", true);
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each call
            // with its extras refreshed, since extras take no part in matching.
            PendingIntent scanPIntent = PendingIntent.getBroadcast(context, 0, scanIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter btAdapter = btManager.getAdapter();
            BluetoothLeScanner btLeScanner = btAdapter.getBluetoothLeScanner();
            // There is no LE scanner while Bluetooth is off or still turning on.
            if (btLeScanner != null)
                btLeScanner.startScan(filter, scan_setting, scanPIntent);
        }
    }
}
