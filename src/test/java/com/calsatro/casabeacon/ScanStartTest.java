/*
 * Starts the app through MainActivity's permission answer or a boot broadcast and checks which
 * path it takes. From API 26 up, the check is for one low-power LE scan whose results go to
 * DworxBLEReceiver through a PendingIntent. Below 26, the alarm service must be started and no
 * scan active. Tests lower Build.VERSION.SDK_INT through reflection, and the saved value is put
 * back after each test so later tests see the real level. Bluetooth is switched on before each
 * test, and one test switches it off to check that neither entry point throws.
 */
package com.calsatro.casabeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** MainActivity and DworxBootReceiver: the split between the alarm loop and the LE scan. */
@RunWith(RobolectricTestRunner.class)
public class ScanStartTest {
    /**
     * The order must match the activity's request, since assertArrayEquals compares position by
     * position.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS};
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};

    private final Application app = RuntimeEnvironment.getApplication();
    private final int sdk = Build.VERSION.SDK_INT;
    private BluetoothAdapter adapter;

    @Before
    public void enableBluetooth() {
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private MainActivity startAndAnswer(int requestCode, int[] grantResults) {
        // setup runs the activity through create, start and resume, and the permission request
        // must already have been made by then.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The test answers the request itself, as the system would after the user chose.
        activity.onRequestPermissionsResult(requestCode, PERMISSIONS, grantResults);
        return activity;
    }

    private Intent batteryRequest() {
        // Drains every started activity, so activities started before the battery request do not
        // hide it; returns null when none asks for the exemption.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(started.getAction())) {
                return started;
            }
        }
        return null;
    }

    private void assertLowPowerScanToReceiver() {
        List<ShadowBluetoothLeScanner.ScanParams> scans = shadowOf(adapter.getBluetoothLeScanner()).getActiveScans();
        assertEquals(1, scans.size());
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scans.get(0).scanSettings().getScanMode());
        assertEquals(DworxBLEReceiver.class.getName(),
                shadowOf(scans.get(0).pendingIntent()).getSavedIntent().getComponent().getClassName());
    }

    private void assertAlarmServiceStartedAndNoScan() {
        assertEquals(DworxAlarmService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void grantedStartsScanAndAsksForBatteryExemption() {
        MainActivity activity = startAndAnswer(1, GRANTED);

        assertLowPowerScanToReceiver();
        assertEquals("casaBEACON Notifications are Now Enabled!", ShadowToast.getTextOfLatestToast());
        // The exemption request names this app's own package as a package: URI.
        assertEquals("package:com.calsatro.casabeacon", batteryRequest().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedWhenAlreadyExemptAsksNothing() {
        // Marking the app as already exempt must stop the exemption request.
        shadowOf((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        startAndAnswer(1, GRANTED);

        assertNull(batteryRequest());
    }

    @Test
    public void grantedBelow26StartsAlarmService() {
        // API 25 is below 26, the level where LE scans with a PendingIntent became available, so
        // the alarm loop must be used instead.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        startAndAnswer(1, GRANTED);

        assertAlarmServiceStartedAndNoScan();
    }

    @Test
    public void deniedOrUnknownRequestFinishesWithoutScan() {
        // One denied permission of the two is enough to refuse.
        MainActivity denied = startAndAnswer(1, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("No xPlayer Notifications with location access or without battery options ignored.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());

        // Request code 7 is not the one the activity asked with, so the activity only finishes.
        assertTrue(startAndAnswer(7, GRANTED).isFinishing());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void bootStartsScan() {
        // Sent through the application, so the manifest's boot receiver gets it once the main
        // looper is idled.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertLowPowerScanToReceiver();
    }

    @Test
    public void bluetoothOffStartsNoScanAndDoesNotCrash() {
        // With the adapter off and background LE scanning unavailable, no scanner can be had.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        assertTrue(startAndAnswer(1, GRANTED).isFinishing());

        // Passes only if the boot receiver returns without throwing; there is nothing else to
        // check.
        new DworxBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void bootBelow26StartsAlarmService() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertAlarmServiceStartedAndNoScan();
    }
}
