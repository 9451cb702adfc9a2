/*
 * Receives batched BLE scan results delivered as a broadcast and forwards the result list
 * unchanged to DworxBLEScanResultsProcSvc; a broadcast without a callback type or a result list is
 * ignored.
 */
package com.calsatro.casabeacon;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

public class DworxBLEReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ((intent == null)  || (context == null)) {
            return;
        }

        int callbackType = intent.getIntExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, -1);
        // -1 is the fallback returned when the callback type extra is absent, which marks a
        // broadcast that carries no scan callback.
        if (callbackType == -1) {
            return;
        }

        Log.d("TAG_LOGIC", "Passive background scan callback type: " + Integer.toString(callbackType));

        ArrayList<ScanResult> scanResults = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        if (scanResults == null) {
            return;
        }

        // Hand the scan results to DworxBLEScanResultsProcSvc
        Intent startScanSvcIntent = new Intent(context, DworxBLEScanResultsProcSvc.class);
        startScanSvcIntent.putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, scanResults);
        // The list is passed under the same extra key, so the service reads it the same way this
        // receiver did.
        context.startService(startScanSvcIntent);
    }
}
