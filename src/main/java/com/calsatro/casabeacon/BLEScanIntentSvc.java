/*
 * Runs a five-second Bluetooth LE scan each time the service is started, and turns matching beacon
 * advertisements into notifications. Each matching advertisement's namespace and instance bytes
 * become a hex key into SharedPreferences. A missing, incomplete or expired cache entry queues a
 * throttled Volley request, while a fresh entry goes straight to processAttachments. The server
 * reply is cut down to its first attachment, given a one-hour expiry, written to the cache and
 * then processed the same way. processAttachments posts a notification for each due attachment,
 * reports it to analytics and writes per-attachment reminder times back into the cached entry.
 */
package com.calsatro.casabeacon;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLEScanIntentSvc extends IntentService {

    // Scan period  Milliseconds
    private static final int SCAN_PERIOD_MSEC = 5000;

    /**
     * SharedPreferences file holding one JSON string per beacon, keyed by the hex namespace
     * followed by the hex instance; both the scan callback and the server reply listener read and
     * write it.
     */
    private static final String PREFS_NAME = "DWORX_NOTIFIER_PREFS";

    /**
     * Default endpoint; queueServerRequest uses the casabeacon.api_url system property instead
     * when that is set.
     */
    private static final String API_URL = "https://api.beacon-vendor.example/web/beacons/listeddyattachments";
    /**
     * Sent as the account field of each request built in queueServerRequest.
     */
    private static final String ACCOUNT_NAME = "YOUR_ACCOUNT_NAME";


    BluetoothAdapter mBtAdapter;                //Contains utility methods for scanning, etc.
    BluetoothManager mBtManager;
    /**
     * The stop thread calls stopScan on this same scanner with the same callback that was passed
     * to startScan, which is how the scan it stops is identified.
     */
    BluetoothLeScanner mBtScanner;              //*Paramount to receive the scan results*

    /**
     * Hex IDs of the most recent matching advertisement, set in onScanResult before the cache
     * lookup.
     */
    String strNamespace;
    String strInstance;
    private Thread mThread;

    /**
     * Seconds since the epoch of the last server request; it is static, so the 60-second throttle
     * holds across service starts and for all beacons together, and the starting value of zero
     * lets the first request through.
     */
    private static long mLastSvrReqUnixTime = 0;


    //***
    //*** Lookup Array
    //***
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * The name is used for the IntentService worker thread.
     */
    public BLEScanIntentSvc() {
        super("BLEScanIntentSvc");
    }

    //***
    //*** onHandleIntent
    //***
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, which finishes when this method returns; the
        // scan started here keeps delivering results to scanCallback after that, until the helper
        // thread stops it.
        Log.d("TAG_LOGIC", "run called.");
        mBtManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = mBtManager.getAdapter();
        // The scanner is null when there is no adapter; the check below returns before it is used
        // in that case.
        mBtScanner = (mBtAdapter != null) ? mBtAdapter.getBluetoothLeScanner() : null;

        if (mBtAdapter == null || !mBtAdapter.isEnabled()) {
            Log.d("TAG_LOGIC", "No BT - cannot scan.");
            return;
        }

        // Start normal BLE scan
        mBtScanner.startScan(scanCallback);

        // Stop the scan after the scan period
        mThread = new Thread(new Runnable() {
            @Override
            public void run () {
                try {
                    // SCAN_PERIOD_MSEC is 5000, so results arrive for about five seconds after
                    // startScan.
                    Thread.sleep (SCAN_PERIOD_MSEC);
                }
                catch (InterruptedException x) {return;}
                mBtScanner.stopScan(scanCallback);
            }
        });

        // The thread is not joined: onHandleIntent returns right away while the scan and this
        // timer run on.
        mThread.start();
        return;
    }

    //***
    //*** queueServerRequest
    //***
    private void queueServerRequest(String namespace, String instance) {
        // Throttle...
        long time = (System.currentTimeMillis()) / 1000;
        // The throttle depends on time only: with a last request at 1000, a call at 1059
        // (difference 59) is dropped and one at 1060 goes through, whatever beacon it is for.
        if ((time - mLastSvrReqUnixTime) < 60) {
            Log.d("TAG_LOGIC", "Can't q svr req - in process.");
            return;
        }
        else {
            // The time is recorded before the request is built or sent, so a request that fails
            // also holds off the next one for 60 seconds.
            mLastSvrReqUnixTime = time;
        }

        JsonObjectRequest jsObjRequest = null;

        try {
            // The request body holds the scanned namespace and instance as uppercase hex, plus the
            // account name.
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("namespace", namespace);
            jsonObj.put("instance", instance);
            jsonObj.put("account", ACCOUNT_NAME);

            Log.d("TAG_DEBUG", "Queuing request to the server." );
            Log.d("TAG_LOGIC", "Queuing request to the server." );
            // With a non-null body and no method given, Volley sends this as a POST; the reply
            // goes to apiResponseListener and a failure goes to apiErrorListener.
            jsObjRequest = new JsonObjectRequest(System.getProperty("casabeacon.api_url", API_URL), jsonObj, apiResponseListener, apiErrorListener);

            // This is the same queue that DworxAnalytics uses.
            RequestQueue requestQueue = DworxApp.getRequestQueue();
            requestQueue.add(jsObjRequest);
        }
        catch (Exception e) {
            Log.e("TAG_EXCEPTION", "Caught exception: ");
            e.printStackTrace();
        }
    }

    //***
    //*** processAttachments
    //***
    private void processAttachments(JSONObject response) throws JSONException {
        // Called with a cached beacon entry from onScanResult or with a fresh server reply from
        // apiResponseListener; getJSONArray throws JSONException when the attachments key is
        // missing, and both callers catch and log it.
        JSONArray attachments = response.getJSONArray("attachments");
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // These are declared outside the loop, so the key written at the end uses the namespace
        // and instance of the last attachment read.
        String instance = "";
        String namespace = "";
        String title = "";
        String text = "";
        String strSicon = "";
        String strLicon = "";
        JSONObject attachmentObj;


        for (int i = 0; i < attachments.length(); i++) {
            attachmentObj = attachments.getJSONObject(i);

            // All six fields are required; getString throws when any of them is missing.
            try {
                namespace = attachmentObj.getString("namespace");
                instance = attachmentObj.getString("instance");
                title = attachmentObj.getString("title");
                text = attachmentObj.getString("text");
                strSicon = attachmentObj.getString("sicon");
                strLicon = attachmentObj.getString("licon");
            }
            catch (JSONException e) {
                Log.e("TAG_EXCEPTION", "Caught JSONException: ", e);
                return;
            }

            // Skip this attachment if it has been notified for the given period of time
            long current_time = (System.currentTimeMillis()) / 1000;
            // Seconds since the epoch until which this attachment stays silent; when the field is
            // absent the value is 0, so the attachment is due.
            long notifs_expire = attachmentObj.optLong("notifs_expire", 0);
            Log.d("TAG_LOGIC", "Processing attachments at time: " + Long.toString(current_time) + " Notification Expire: " + Long.toString(notifs_expire));
            // An equal time counts as not expired: with notifs_expire 1600, a scan at 1600 posts
            // nothing and one at 1601 posts.
            if (current_time <= notifs_expire) {
                Log.d("TAG_LOGIC", "Skip noify. Notification not expired");
                return;
            }

            Log.d("TAG_LOGIC", "Notification intent pending");
            Intent notifIntent = new Intent(this, NotificationIntentSvc.class);
            // The full attachment JSON and the beacon IDs go to NotificationIntentSvc, which the
            // PendingIntent starts when the notification is tapped.
            notifIntent.putExtra("attachment", attachmentObj.toString());
            notifIntent.putExtra("namespace", namespace);
            notifIntent.putExtra("instance", instance);

            // The current milliseconds, truncated to int, serve as the request code, so each
            // PendingIntent has its own identity and the extras from an earlier notification are
            // not reused for this one.
            PendingIntent pNotifIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(), notifIntent, 0);
            Log.d("TAG_INTENT", "Created PI for NS 0x" + namespace + " IN 0x" + instance);



            // Create unique notification id
            int nNotificationId = NotificationIntentSvc.asciiSum(namespace + instance + title);


            // Icon names come from the server and are looked up as mipmap resources of this
            // package; getIdentifier returns 0 for a name that does not exist.
            int smallIconId = getResources().getIdentifier(strSicon, "mipmap", getPackageName());
            int largeIconId = getResources().getIdentifier(strLicon, "mipmap", getPackageName());


            // Android 8.0 (API 26) and later need a channel before a notification can be posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder notifBuilder;
                // Set channel stuff
                String channelName = getString(R.string.channel_name);

                // Creating a channel whose ID already exists does not change its importance,
                // lights or vibration, so those settings only take effect the first time; the name
                // can still be updated.
                NotificationChannel channel = new NotificationChannel("dworx_chan_1", channelName, NotificationManager.IMPORTANCE_HIGH);
                channel.setShowBadge(true);
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setLightColor(Color.GREEN);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setVibrationPattern(new long[]{500, 100, 100, 100});

                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.createNotificationChannel(channel);

                // Build the notification
                notifBuilder = new NotificationCompat.Builder(this, "dworx_chan_1")
                        .setContentTitle(title)
                        .setContentText(text)
                        .setContentIntent(pNotifIntent)
                        .setSmallIcon(smallIconId)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), largeIconId))
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setVibrate(new long[]{500, 100, 100, 100})
                        .setAutoCancel(true);

                // Posting again with the same nNotificationId replaces any notification already
                // shown under that ID.
                nm.notify(nNotificationId, notifBuilder.build());
            }
            else {
                NotificationCompat.Builder notifBuilder;
                // The pre-8.0 builder has no channel, and auto-cancel is set through the built
                // Notification's flags instead of on the builder.
                notifBuilder = new android.support.v7.app.NotificationCompat.Builder(this)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setContentIntent(pNotifIntent)
                        .setSmallIcon(smallIconId)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), largeIconId))
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setVibrate(new long[] { 500, 100, 100, 100 });


                Notification notification = notifBuilder.build();
                NotificationManager notificationManager =
                        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

                // Dismiss the notification when the user taps it
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                // Cancelling first removes any notification with this ID before the new one is
                // posted.
                notificationManager.cancel(nNotificationId);
                notificationManager.notify(nNotificationId, notification);
            }

            // Google Analytics
            DworxAnalytics analytics = new DworxAnalytics(this);

            // geoid, cn and customer_id are optional; a missing one is passed as null, and
            // DworxAnalytics then leaves its parameter out.
            analytics.sendNotifEvent("View", title, attachmentObj.optString("geoid", null),
                    attachmentObj.optString("cn",null), attachmentObj.optString("customer_id", null));


            // Update reminder value so we don't get notification until its expired
            int reminder = attachmentObj.optInt("reminder", 10);
            // reminder is in minutes, default 10. E.g. now 1000 with reminder "10" gives
            // notifs_expire 1600. A value that isn't a number, such as "", also gives 10.
            attachmentObj.put("notifs_expire", (current_time + reminder * 60));

            // Update the array obje
            attachments.put(i, attachmentObj);
        }

        // Finished with all attachments for a given beacon
        response.put("attachments", attachments);
        // The entry is written back with its existing expires value, so the one-hour cache
        // lifetime is unchanged and only the notifs_expire stamps are new.
        String key = namespace + instance;
        editor.putString(key, response.toString());
        // commit blocks until the data is written, so the new stamps are stored before a later
        // scan result reads them.
        editor.commit();
    } // end processAttachments



    //***
    //*** scanCallback
    //***
    private ScanCallback scanCallback =  new ScanCallback () {

        //***
        //*** onScanResult
        //***
        @Override
        public void onScanResult (int callbackType, ScanResult result) {
            // Called for each advertisement seen during the scan, so the same beacon can come
            // through many times in five seconds; the cache expiry, the reminder stamps and the
            // request throttle keep that from repeating requests or notifications.
            super.onScanResult(callbackType, result);

            // Get byte array from scan results
            ScanRecord record = result.getScanRecord();
            byte[] bytes;

            // Get data...sometimes null
            try {
                // getScanRecord can return null, which makes this call throw; such a result is
                // ignored.
                bytes = record.getBytes();
            }
            catch (NullPointerException e) {
                return;
            }

            // Pick out specific bytes for matching Eddystone UID
            byte[] frameID = Arrays.copyOfRange(bytes, 9, 12);

            // Bytes 9 to 11 of the raw record must equal these three bytes exactly, or the
            // advertisement is dropped; copyOfRange pads a short record with zeros past its end
            // instead of failing, as long as the start index is within it.
            byte[] targetFrameId = new byte[]{ (byte)0xAA, (byte)0xfe, (byte)0x00 };
            if (!Arrays.equals(targetFrameId, frameID))
                return;
            Log.d ("TAG_LOGIC", "Scanned Eddy UID");
            // Get namespace and instance IDs
            byte[] instance;

            // If Eddy UI beacon
            byte[] namespace = Arrays.copyOfRange(bytes, 13, 23);
            instance = Arrays.copyOfRange(bytes, 23, 29);
            strNamespace = bytesToHex(namespace);
            strInstance = bytesToHex(instance);

            SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // Get attachment data from Prefs
            String strAttachments = prefs.getString(strNamespace+strInstance, "{}");
            // If attachment wasn't found in cache, then question the server
            if (strAttachments.equals("{}")) {
                // The default "{}" stands for no entry, so an entry that was stored as an empty
                // object is treated the same way.
                Log.d("TAG_LOGIC", "No cached attacment info for IN:0x" + strInstance + " NS: 0x" + strNamespace);
                queueServerRequest(strNamespace, strInstance);
                Log.d("TAG_DEBUG", "No attachment cached for NS 0x" + strNamespace + " and IN 0x" + strInstance);
                return;
            }

                // The attachment *was* in the cache, see if its expired
            JSONObject objAttach = null;
            long expires;
            try {
                objAttach = new JSONObject(strAttachments);
                expires = objAttach.optLong("expires", 0);
                // An entry needs both a nonzero expires value and an attachments key; optString
                // with a null default returns null only when the key is absent.
                if ((expires == 0) || (objAttach.optString("attachments", null) == null)) {
                    Log.d("TAG_LOGIC", "No expires or attachments info for IN:0x" + strInstance + " NS: 0x" + strNamespace);
                    queueServerRequest(strNamespace, strInstance);
                    Log.d("TAG_DEBUG", "Missing attachment cached for NS 0x" + strNamespace + " and IN 0x" + strInstance);
                    return;
                }
            }
            catch (JSONException e) {
                Log.e("TAG_EXCEPTION", "Caught JSONException: ");
                e.printStackTrace();
                return;
            }

            long nCurrentTime = (System.currentTimeMillis()) / 1000;

            // Expiry is inclusive: with expires 4600, a scan at 4599 uses the cache and one at
            // 4600 asks the server again. While that request is throttled or pending, nothing is
            // posted from the stale entry.
            if (nCurrentTime >= expires) {
                // Get new attachment from the server
                Log.d("TAG_LOGIC", "Expired cache. Will update. IN:0x" + strInstance + " NS: 0x" + strNamespace);

                // Its expired, queue update
                queueServerRequest(strNamespace, strInstance);
                Log.d("TAG_DEBUG", "Old attachment data cached for namespace 0x" + strNamespace + " and instance 0x" + strInstance);

            }
            else {
                // Use cache, its good!
                try {
                    Log.d("TAG_LOGIC", "Good attachment. Current time: " + Long.toString(nCurrentTime) + " Expires: " + Long.toString(expires));
                    Log.d("TAG_LOGIC", "Good attachment - will process. IN:0x" + strInstance + " NS: 0x" + strNamespace);

                    // The parsed cache object is passed on whole, and processAttachments writes it
                    // back under its beacon key.
                    processAttachments(objAttach);
                }
                catch (JSONException e) {
                    Log.e("TAG_EXCEPTION", "Caught JSONException: ");
                    e.printStackTrace();
                    return;
                }
            }

        } // end onScanResult

        @Override
        public void onScanFailed (int errorCode) {
            // Failures are only logged; onHandleIntent has already returned, so no new scan begins
            // until the service is started again.
            Log.d ("TAG_DEBUG", "***onScanFailed, errorCode: " + errorCode);
            return;
        }

    };

    //***
    //*** apiResponseListener
    //***
    @SuppressLint("ApplySharedPref")
    private Response.Listener<JSONObject> apiResponseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d("TAG_LOGIC", "onResponse - server reply");

            JSONObject firstObj;

            try {
                // Store attahment info in Prefs
                JSONArray attachmentJArray = response.getJSONArray("attachments");
                int nSize = attachmentJArray.length();

                // An empty list leaves the cache untouched, so this beacon is asked about again
                // once the throttle window has passed.
                if (nSize < 1) {
                    Log.e("TAG_EXCEPTION", "No attachments returned from server");
                    return;
                }

                // Grab attachment[0], stash in Prefs
                firstObj = attachmentJArray.getJSONObject(0);
                // The cache key comes from the reply's first attachment, not from the beacon that
                // triggered the request.
                String namespace = firstObj.getString("namespace");
                String instance = firstObj.getString("instance");

                // Drop every attachment after the first
                for (int i = attachmentJArray.length() - 1; i >= 1; i--) {
                    // Removing from the end down to index 1 keeps the remaining indices stable; a
                    // reply with three attachments keeps only index 0.
                    attachmentJArray.remove(i);
                }

                // Reset the notifs_expire time so we don't constantly query server
                SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                String strCurrentAttach = prefs.getString(namespace + instance, "{}");
                long notifsExpire = 0;

                // The previous first attachment's notifs_expire is carried over, so a refresh does
                // not reset the reminder. For example, with a cached notifs_expire of 1600 and a
                // reply at 1200, the new entry keeps 1600 and gets expires 4800, and
                // processAttachments posts nothing until after 1600.
                if (!strCurrentAttach.equals("{}")) {
                    JSONObject objCurrentAttach = new JSONObject(strCurrentAttach);
                    JSONArray attachArray = objCurrentAttach.optJSONArray("attachments");
                    if (attachArray != null) {
                        // If the cached attachments array is empty, getJSONObject throws, and the
                        // catch below then drops the whole reply.
                        JSONObject firstAttachObj = attachArray.getJSONObject(0);
                        notifsExpire = firstAttachObj.optLong("notifs_expire", 0);
                    }
                }
                attachmentJArray.getJSONObject(0).put("notifs_expire", notifsExpire);

                response.put("attachments", attachmentJArray);

                // The old entry is removed and committed before the new one is written and
                // committed.
                editor.remove(namespace + instance);
                editor.commit();

                // Store in Prefs
                response.put("expires", getCacheExpireTime());
                // expires is set one hour from now by getCacheExpireTime, and onScanResult uses
                // the cache until then.
                editor.putString(namespace+instance, response.toString());
                editor.commit();

                // Process the attachment(s)
                processAttachments(response);
            }
            catch (JSONException e) {
                Log.e("TAG_EXCEPTION", "Caught JSONException: ", e);
                return;
            }
        }
    };

    //***
    //*** apiErrorListener
    //***
    private Response.ErrorListener apiErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // This only logs; the throttle time was already set, so the next request still waits
            // out its 60 seconds.
            if (error != null) {
                Log.e("TAG_EXCEPTION", "VolleyError: " + error.getMessage());
            }
        }
    };



    //***
    //*** bytesToHex
    //***
    public static String bytesToHex(byte[] bytes) {
        // Each byte becomes two uppercase hex digits, high nibble first, so {0x0A, 0xFF} gives
        // "0AFF".
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, so the shift gives 15
            // instead of an index past the end of hexArray.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    //***
    //*** getCacheExpireTime()
    //***
    private long getCacheExpireTime() {
        // Seconds since the epoch plus 3600, so a reply stored at 1000 expires at 4600.
        return (System.currentTimeMillis()) / 1000 + 3600;
    }
}
