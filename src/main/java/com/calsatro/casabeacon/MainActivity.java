/*
 * Asks for location and battery-optimization permissions on launch and, once both are granted,
 * starts beacon scanning and then closes. Scanning goes through DworxAlarmService before Android
 * O, or through a low-power LE scan that delivers results to DworxBLEReceiver by PendingIntent
 * from O on. After a grant the user is also sent to the system prompt for exempting the app from
 * battery optimizations if no exemption exists yet. Every outcome finishes the activity.
 */
package com.calsatro.casabeacon;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult to
     * pick out this activity's own reply.
     */
    private final int MY_PERMISSIONS = 1;
    /**
     * Message text for the toast shown just before the activity finishes.
     */
    private String strStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Log.d("MainActivity", "onCreate called.");

        // request some hairy permissions
        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS}, MY_PERMISSIONS);

        Log.d("TAG_LOGIC", "Normal Activity start.");
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        // Adds nothing to the base behaviour; scanning starts only from the permission callback.
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {

            case MY_PERMISSIONS:
                //We should get two permissions here if this if the approp activity. If we dont have
                //two entries, or grant results are NOT 0, it means we got one or both permissions
                //not granted. Abort.
                if ((grantResults.length > 1) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
                        (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {

                    // Before Android O scanning is left to DworxAlarmService; from O on the system
                    // delivers scan results to DworxBLEReceiver through the PendingIntent.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        Intent intent = new Intent(this, DworxAlarmService.class);
                        startService(intent);
                    }
                    else {
                        // An empty filter matches every advertisement, and SCAN_MODE_LOW_POWER
                        // trades detection speed for battery life.
                        List<ScanFilter> filter = Collections.singletonList(new ScanFilter.Builder().build());
                        ScanSettings scan_setting = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();

                        Intent scanIntent= new Intent(this, DworxBLEReceiver.class);
                        scanIntent.putExtra("o-scan", true);
                        // Built the same way as in DworxBootReceiver, so both resolve to one
                        // matching PendingIntent that carries the "o-scan" extra to the receiver.
                        PendingIntent scanPIntent = PendingIntent.getBroadcast(this, 0, scanIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        BluetoothManager btManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                        BluetoothAdapter btAdapter = btManager.getAdapter();
                        BluetoothLeScanner btLeScanner = btAdapter.getBluetoothLeScanner();
                        // There is no LE scanner while Bluetooth is off or still turning on.
                        if (btLeScanner != null)
                            btLeScanner.startScan(filter, scan_setting, scanPIntent);
                    }

                    // inform the user and leave the activity.
                    strStatus = "casaBEACON Notifications are Now Enabled!";
                    Toast.makeText(getApplicationContext(), strStatus, Toast.LENGTH_LONG).show();

                    Intent battOprIntent = new Intent();
                    String packageName = this.getPackageName();
                    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

                    // The settings prompt opens only when no exemption exists yet, so once the
                    // user grants it later launches skip it.
                    if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                        battOprIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        battOprIntent.setData(Uri.parse("package:" + packageName));
                        startActivity(battOprIntent);
                        Log.d("TAG_LOGIC", "Started new activity with request for batt opt ignore.");
                    } // user has alread asked us to be ignored for batt opt

                    // Finishing right after startActivity leaves the settings prompt, if one was
                    // started, in front.
                    this.finish();
                } else {  //User denied permissions OR the activity did not list any permissions.
                    // Reached when fewer than two results come back or either one is denied, for
                    // example an empty array when the request is interrupted.
                    strStatus = "No xPlayer Notifications with location access or without battery options ignored.";
                    Toast.makeText(getApplicationContext(), strStatus, Toast.LENGTH_LONG).show();
                    this.finish();
                }
                break;

            // Any other request code also ends the activity without starting a scan.
            default: //unknown request code.
                this.finish();
        }

    }
}
