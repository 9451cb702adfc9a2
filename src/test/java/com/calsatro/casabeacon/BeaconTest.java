/*
 * Feeds Eddystone-style scan results into the app's three entry points and checks what comes out.
 * The outputs are attachment requests seen by LocalServer, entries in the app's SharedPreferences
 * cache, notifications and analytics hits. Cache entries are JSON objects keyed by namespace plus
 * instance, holding an attachments array and an expires time in Unix seconds. Each attachment
 * carries notifs_expire, the end of its reminder cool-off. Tests seed that cache directly to reach
 * the expired, fresh and cooling-off cases without a server round trip. Work that goes through the
 * network is waited for with LocalServer.await; a check that nothing was sent uses
 * LocalServer.settle.
 */
package com.calsatro.casabeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.NetworkDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Scan results, from the LE scanner's PendingIntent (DworxBLEReceiver and
 * DworxBLEScanResultsProcSvc) or a timed callback scan (BLEScanIntentSvc), lead to an attachment
 * fetched or taken from the cache and shown as a notification.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    private static final String NAMESPACE = "EDD1EBEAC04E5DEFA017";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences cache = app.getSharedPreferences("DWORX_NOTIFIER_PREFS", 0);
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    private LocalServer server;

    @Before
    public void start() throws Exception {
        server = new LocalServer();
        // Both services keep their last request time in a static field, which outlives a single
        // test in the same JVM. Zeroing it stops a request from an earlier test from throttling
        // this test's first fetch.
        ReflectionHelpers.setStaticField(DworxBLEScanResultsProcSvc.class, "mLastSvrReqUnixTime", 0L);
        ReflectionHelpers.setStaticField(BLEScanIntentSvc.class, "mLastSvrReqUnixTime", 0L);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A scan result with an Eddystone-UID service data record: flags, UUID list, service data. */
    static ScanResult result(byte frameType, String namespace, String instance) {
        // The 32 hex characters of namespace plus instance become 16 bytes at offsets 13 to 28,
        // right after the 13-byte head. The rest of the 31-byte record stays zero.
        byte[] bytes = new byte[31];
        byte[] head = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE, 0x17, 0x16, (byte) 0xAA, (byte) 0xFE, frameType, (byte) 0xEE};
        System.arraycopy(head, 0, bytes, 0, head.length);
        String ids = namespace + instance;
        for (int i = 0; i < ids.length() / 2; i++) {
            bytes[13 + i] = (byte) Integer.parseInt(ids.substring(2 * i, 2 * i + 2), 16);
        }
        return record(bytes);
    }

    static ScanResult record(byte[] bytes) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Every result comes from the same device address, with RSSI -60 and timestamp 0, so only
        // the record bytes differ between results.
        return new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), ScanRecord.parseFromBytes(bytes), -60, 0L);
    }

    private void deliver(ScanResult... results) {
        Intent intent = new Intent(app, DworxBLEScanResultsProcSvc.class)
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, new ArrayList<>(Arrays.asList(results)));
        // Runs the processing service's handler synchronously on the test thread, as if the
        // receiver had started it with these results.
        Robolectric.buildIntentService(DworxBLEScanResultsProcSvc.class, intent).create().handleIntent();
    }

    private List<String> attachmentRequests() {
        return server.bodies(LocalServer.ATTACHMENTS_PATH);
    }

    /**
     * expires and notifsExpire are Unix seconds. A notifsExpire of 0 means the cool-off is already
     * over, and reminder is stored as given so non-numeric values can be tried.
     */
    private void cacheEntry(String instance, long expires, long notifsExpire, String reminder) throws Exception {
        JSONObject attachment = LocalServer.attachment(NAMESPACE, instance, "Cached").put("notifs_expire", notifsExpire)
                .put("reminder", reminder);
        cache.edit().putString(NAMESPACE + instance, new JSONObject()
                .put("attachments", new JSONArray().put(attachment)).put("expires", expires).toString()).commit();
    }

    private long now() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void receiverHandsScannerResultsToProcessingService() {
        ArrayList<ScanResult> results = new ArrayList<>(Arrays.asList(result((byte) 0, NAMESPACE, "0000000000A1")));
        // The scanner's callback-type extra is present here; the second delivery below leaves it
        // out and must start nothing.
        Intent fromScanner = new Intent().putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, 1)
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results);
        new DworxBLEReceiver().onReceive(app, fromScanner);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DworxBLEScanResultsProcSvc.class.getName(), started.getComponent().getClassName());
        assertEquals(results, started.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT));

        new DworxBLEReceiver().onReceive(app, new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, results));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void unknownBeaconIsFetchedCachedAndShownOnce() throws Exception {
        long before = now();
        // Creating the shared queue before counting makes its dispatcher threads part of the
        // baseline. Any thread counted afterwards would then come from a second queue.
        DworxApp.getRequestQueue();
        long dispatchers = volleyDispatchers();
        deliver(result((byte) 0, NAMESPACE, "0000000000A1"));

        // The reply arrives on the main looper, so await idles it until the notification appears.
        assertTrue(LocalServer.await(() -> notifications.size() == 1));
        JSONObject sent = new JSONObject(attachmentRequests().get(0));
        assertEquals(NAMESPACE, sent.getString("namespace"));
        assertEquals("0000000000A1", sent.getString("instance"));
        assertEquals("dworx-notifier", sent.getString("account"));

        JSONObject entry = new JSONObject(cache.getString(NAMESPACE + "0000000000A1", "{}"));
        // The server answers with two attachments, but the cache must hold one, and the shown
        // title is that of the first.
        assertEquals(1, entry.getJSONArray("attachments").length());
        // The entry should expire one hour after the fetch, allowing 5 s for the test's own delay.
        assertTrue(Math.abs(entry.getLong("expires") - (before + 3600)) <= 5);
        // The reminder "10" from LocalServer.attachment gives a cool-off of at least 600 s.
        assertTrue(entry.getJSONArray("attachments").getJSONObject(0).getLong("notifs_expire") >= before + 600);

        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("dworx_chan_1", shown.getChannelId());
        assertEquals("Offer", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Inside 0000000000A1", shown.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(LocalServer.await(() -> !server.bodies("/collect").isEmpty()));
        assertEquals("View", server.hits().get(0).get("ea"));
        // The request and the View event go through the app's one queue, started no new threads.
        assertEquals(dispatchers, volleyDispatchers());

        // Seen again inside the reminder cool-off: nothing new. Another unknown beacon inside the
        // 60 s throttle: no request.
        manager.cancelAll();
        // A1 is now cached with its cool-off still running, and B2 arrives within 60 s of the
        // first request. Neither may produce a notification or a second request.
        deliver(result((byte) 0, NAMESPACE, "0000000000A1"), result((byte) 0, NAMESPACE, "0000000000B2"));
        LocalServer.settle();
        assertEquals(0, notifications.size());
        assertEquals(1, attachmentRequests().size());
    }

    private static long volleyDispatchers() {
        // Counts live Volley NetworkDispatcher threads across the JVM; a started RequestQueue runs
        // a fixed pool of them.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void expiredEntryDoesNotEndTheBatch() throws Exception {
        // A1's entry expired one second ago while B2's is valid for an hour. Both have no
        // cool-off, so B2 must still be shown after A1 is passed over.
        cacheEntry("0000000000A1", now() - 1, 0, "10");
        cacheEntry("0000000000B2", now() + 3600, 0, "10");
        deliver(result((byte) 0, NAMESPACE, "0000000000A1"), result((byte) 0, NAMESPACE, "0000000000B2"));

        assertTrue(notifications.getAllNotifications().stream()
                .anyMatch(n -> "Inside 0000000000B2".equals(n.extras.getString(Notification.EXTRA_TEXT))));
    }

    @Test
    public void otherAndShortRecordsAreSkipped() throws Exception {
        // The first result uses frame type 0x10 instead of 0. The second record is cut to 20
        // bytes, keeping only 7 id bytes, so neither may cause a request.
        deliver(result((byte) 0x10, NAMESPACE, "0000000000A1"), record(Arrays.copyOf(result((byte) 0, NAMESPACE, "0000000000A1").getScanRecord().getBytes(), 20)));
        LocalServer.settle();
        assertTrue(attachmentRequests().isEmpty());
    }

    @Test
    public void expiredEntryIsFetchedAgainKeepingItsCoolOff() throws Exception {
        long coolOff = now() + 300;
        // The entry is expired, but its cool-off runs 300 s more. A refetch must replace the
        // attachments yet carry the old notifs_expire over and show nothing.
        cacheEntry("0000000000A1", now() - 1, coolOff, "10");
        deliver(result((byte) 0, NAMESPACE, "0000000000A1"));

        // The seeded title was "Cached", so "Offer" in the entry shows that the server's reply has
        // been stored.
        assertTrue(LocalServer.await(() -> cache.getString(NAMESPACE + "0000000000A1", "").contains("Offer")));
        assertEquals(1, attachmentRequests().size());
        JSONObject entry = new JSONObject(cache.getString(NAMESPACE + "0000000000A1", "{}"));
        assertEquals(coolOff, entry.getJSONArray("attachments").getJSONObject(0).getLong("notifs_expire"));
        assertEquals(0, notifications.size());
    }

    @Test
    public void timedScanNeedsEnabledAdapterAndShowsCachedEntry() throws Exception {
        // The scanner is taken while the adapter is on and kept. The disabled run below can then
        // be checked against the same scanner for registered callbacks.
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        shadowOf(adapter).setEnabled(false);
        Robolectric.buildIntentService(BLEScanIntentSvc.class).create().handleIntent();
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());

        shadowOf(adapter).setEnabled(true);
        Robolectric.buildIntentService(BLEScanIntentSvc.class).create().handleIntent();
        // The enabled run must register a callback scan, whose callback the test then drives by
        // hand.
        ScanCallback callback = shadowOf(scanner).getScanCallbacks().iterator().next();

        cacheEntry("0000000000A1", now() + 3600, 0, "10");
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result((byte) 0, NAMESPACE, "0000000000A1"));
        // A fresh cache entry is shown synchronously inside onScanResult, so no await is needed.
        // The later settle confirms no request went out.
        assertEquals(1, notifications.size());
        assertEquals("Cached", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        LocalServer.settle();
        assertTrue(attachmentRequests().isEmpty());
    }

    @Test
    public void reminderThatIsNotAnIntegerKeepsTenMinutes() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        Robolectric.buildIntentService(BLEScanIntentSvc.class).create().handleIntent();
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();

        // An empty reminder must fall back to 10 minutes, giving a cool-off of about now plus 600
        // s.
        cacheEntry("0000000000A1", now() + 3600, 0, "");
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result((byte) 0, NAMESPACE, "0000000000A1"));
        assertEquals(1, notifications.size());
        JSONObject entry = new JSONObject(cache.getString(NAMESPACE + "0000000000A1", "{}"));
        assertTrue(Math.abs(entry.getJSONArray("attachments").getJSONObject(0).getLong("notifs_expire") - (now() + 600)) <= 5);
    }
}
