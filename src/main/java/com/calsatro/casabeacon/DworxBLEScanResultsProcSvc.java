package com.calsatro.casabeacon;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.le.BluetoothLeScanner;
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

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService that takes a batch of BLE scan results and picks out Eddystone-UID frames. For
 * each one it either shows the cached attachment as a notification or asks the server for it.
 * Cache entries live in SharedPreferences, keyed by the hex namespace followed by the hex
 * instance.
 */
public class DworxBLEScanResultsProcSvc extends IntentService {

    /**
     * Upper-case digits, so cache keys built by bytesToHex are upper-case hex. Any other key for
     * the same beacon must use the same case or it will miss.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Static, so the 60-second request throttle holds across intents while the process lives. It
     * starts at 0 after a process restart, which allows the next request at once.
     */
    private static long mLastSvrReqUnixTime = 0;
    private static final String PREFS_NAME = "DWORX_NOTIFIER_PREFS";
    private static final String ACCOUNT_NAME = "dworx-notifier";   //Account name sent with each server request.
    private static final String API_URL="https://api.beacon-notifier.example/web/beacons/listeddyattachments";
    public DworxBLEScanResultsProcSvc() {
        super("DworxBLEScanResultsProcSvc");
    }
    /**
     * Handles the server reply. It keeps only the first attachment and carries over that
     * attachment's notification cool-off from any earlier cache entry. It then stamps a one-hour
     * cache expiry, stores the reply and shows it. The reply's namespace and instance form the
     * cache key, so they must match the hex strings the scan path looks up.
     */
    @SuppressLint("ApplySharedPref")
    private Response.Listener<JSONObject> apiResponseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Log.d("TAG_LOGIC", "onResponse - server reply");
            try {
                JSONArray att= response.getJSONArray("attachments");
                int nAtt= att.length();
                // An empty list returns without caching anything, so the next sighting after the
                // 60 s throttle asks again.
                if (nAtt< 1) {
                    Log.e("TAG_EXCEPTION", "No attachments returned from server");
                    return;
                }
                JSONObject firstAtt = att.getJSONObject(0);
                String namespace = firstAtt.getString("namespace");
                String instance = firstAtt.getString("instance");
                // Now force only the first attachment to be sent to handler.
                for (int jj = att.length() - 1; jj >= 1; jj--) {
                    att.remove(jj);
                }
                //Cache only once the attachment is received from the server.
                Context context = getApplicationContext();
                SharedPreferences cachedSP = context.getSharedPreferences(DworxBLEScanResultsProcSvc.PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor cachedPE = cachedSP.edit();

                // Without carrying the old notifs_expire forward, every refresh would reset it to
                // 0. The next processAttachments would then notify again inside the cool-off
                // period.
                String cachedStr = cachedSP.getString(namespace+instance, "{}");
                long cachedNotifExpireTime=0;
                if (!cachedStr.equals("{}")) {
                    //we have a previous notify expiry setting which needs to be persisted
                    JSONObject cachedObj;
                    cachedObj = new JSONObject(cachedStr);
                    JSONArray cachedAtt = cachedObj.optJSONArray("attachments");
                    if (cachedAtt != null)
                        cachedNotifExpireTime=cachedAtt.getJSONObject(0).optLong("notifs_expire", 0);
                }
                // With no earlier entry this stays 0, meaning notify right away.
                att.getJSONObject(0).put("notifs_expire",cachedNotifExpireTime);
                response.put("attachments",att);
                cachedPE.remove(namespace+instance);
                cachedPE.commit();

                response.put("expires",getCacheExpireTime()); //long epoch in sec.
                cachedPE.putString(namespace+instance, response.toString());
                cachedPE.commit();
                // processAttachments writes this entry again with a new notifs_expire whenever it
                // notifies.
                processAttachments(response);

            } catch (JSONException e) {
                Log.e("TAG_EXCEPTION", "Caught JSONException: ", e);
            }
        }
    };

    /**
     * Errors are only logged. mLastSvrReqUnixTime was already set, so no new request goes out for
     * at least 60 s.
     */
    private Response.ErrorListener apiErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (error != null)
                Log.e("TAG_EXCEPTION", "VolleyError: " + error.getMessage());
        }
    };

    /**
     * Runs on the IntentService worker thread, one intent at a time. Expects the results under
     * BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, as delivered by a PendingIntent-based scan.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;

        ArrayList<ScanResult> scanResults = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
        if (scanResults == null)
            return;
        for (ScanResult res : scanResults) {
            ScanRecord record;
            byte[] scanRecord;
            record = res.getScanRecord();
            try {
                scanRecord=record.getBytes();
            }
            // We got scan results but the service data is null. This obviously
            // is also not the beacon we were waiting for.
            catch(NullPointerException e) {
                continue;
            }
            // Records too short to hold an Eddystone-UID frame can't be the beacon either.
            if (scanRecord == null || scanRecord.length < 29) {
                continue;
            }
            // 0xAA 0xFE is the 16-bit Eddystone service UUID 0xFEAA in little-endian order, and
            // frame type 0x00 is UID. The fixed offsets assume the service data begins at byte 9
            // of the raw record. A record with another AD layout ahead of it does not match and is
            // skipped.
            byte[] eddyFB = { (byte) 0xAA, (byte) 0xFE };
            byte[] eddyUidFrame = { (byte) 0x00 };

            //check if this is a Eddystone-UID beacon we are looking for
            if (!Arrays.equals(eddyFB, Arrays.copyOfRange(scanRecord, 9, 11))) {
                continue;
            }

            //this could still be an Eddystone URL or other Eddystone frames.
            if (!Arrays.equals(eddyUidFrame, Arrays.copyOfRange(scanRecord, 11, 12))) {
                continue;
            }

            Log.d("TAG_LOGIC","Scannnned Eddy UID");

            // Byte 12 (ranging data) is skipped. The 10 namespace bytes at 13..22 and the 6
            // instance bytes at 23..28 give 20 and 12 hex characters. Index 28 is why records
            // shorter than 29 bytes are rejected.
            byte[] namespace = Arrays.copyOfRange(scanRecord, 13, 23);
            byte[] instance = Arrays.copyOfRange(scanRecord, 23, 29);

            String nsStr=bytesToHex(namespace);
            String insStr=bytesToHex(instance);

            SharedPreferences cachedSP = DworxApp.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);  //app context is used.

            // The default "{}" marks a missing entry. An entry stored as exactly "{}" is treated
            // the same way.
            String cachedStr = cachedSP.getString(nsStr + insStr, "{}");
            if (cachedStr.equals("{}")) {
                //the attachment isnt in the cache.
                Log.d("TAG_LOGIC","No cached attachment info for IN:0x" + insStr + " NS: 0x" + nsStr);
                queueServerRequest(nsStr, insStr);
                continue; // the cached object was blank. go process the next result.
            }

            //Since this isnt a blank cache object, verify the cache expiry
            JSONObject cachedObj;
            long    exp;
            try {
                cachedObj = new JSONObject(cachedStr);
                exp = cachedObj.optLong("expires", 0);
                // An entry with expires missing or 0, or with no attachments, is unusable and is
                // fetched again.
                if ((exp == 0) || (cachedObj.optString("attachments", null) == null)) {
                    Log.d("TAG_LOGIC","No expires or attachment details for IN:0x" + insStr + " NS: 0x" + nsStr);
                    queueServerRequest(nsStr, insStr);
                    continue; // the cached object was toally blank or didnt contian attachment details for some reason. process next result.
                }
            } catch (JSONException e) {
                Log.e("TAG_EXCEPTION","Caught JSONException: ");
                e.printStackTrace();
                return;
            }

            // we have a valid attachment which need to be verified against the expire
            long curTime= System.currentTimeMillis() / 1000;

            // exp is in seconds since the epoch, and curTime equal to exp already counts as
            // expired.
            if (curTime >= exp) { // the cached entry has an expiry.
                Log.d("TAG_LOGIC","Expired cache. Will update. IN:0x" + insStr + " NS: 0x" + nsStr);
                queueServerRequest(nsStr, insStr);
                continue; // a refresh was asked for. go process the next result.
            }

            //attachments are not null. This attachment is not expired. igo process it.
            try {
                Log.d("TAG_LOGIC","Good attachment. Current time: "+Long.toString(curTime)+" Expires: "+Long.toString(exp));
                Log.d("TAG_LOGIC","Good attachment - will process. IN:0x" + insStr + " NS: 0x" + nsStr);
                // processAttachments applies its own notification cool-off, so a valid cache entry
                // does not mean a notification on every scan.
                processAttachments(cachedObj); //We may have one of many attachments...
            } catch (JSONException e) {
                Log.e("TAG_EXCEPTION","Caught JSONException: ");
                e.printStackTrace();
            }

        } // each scan result
    }


    /**
     * At most one request goes out per 60 seconds across all beacons. A request inside that window
     * is dropped, not queued, and only returns when the beacon is seen again. The timestamp is set
     * before sending, so a failed request also blocks the next one for 60 s.
     */
    private void queueServerRequest(String nsStr, String insStr) {
        long curTime= System.currentTimeMillis() / 1000;

        // Example: last request at 1000, now 1059 gives 59 < 60, so it is dropped; at 1060 it goes
        // out.
        if (curTime - DworxBLEScanResultsProcSvc.mLastSvrReqUnixTime < 60) {
            Log.d("TAG_LOGIC","Can't q svr req - in process.");
            return; // an outstanding request is in process
        }
        mLastSvrReqUnixTime=curTime;

        try {
            JSONObject jpar=new JSONObject();
            jpar.put("namespace", nsStr);
            jpar.put("instance", insStr);
            jpar.put("account", DworxBLEScanResultsProcSvc.ACCOUNT_NAME);

            Log.d("TAG_DEBUG", "Queuing request to the server.");
            Log.d("TAG_LOGIC","Queuing request to the server.");

            // With a non-null JSON body this Volley constructor sends a POST. The listeners run on
            // the main thread.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    System.getProperty("casabeacon.api_url", DworxBLEScanResultsProcSvc.API_URL),
                    jpar, apiResponseListener, apiErrorListener);

            RequestQueue queue = DworxApp.getRequestQueue();
            queue.add(jsonObjectRequest);

        } catch (Exception e) {
            Log.e("TAG_EXCEPTION", "Caught exception: ");
            e.printStackTrace();
        }

    }

    /**
     * Shows one notification per attachment unless that attachment is inside its notifs_expire
     * cool-off. Then it writes the updated entry back under the last attachment's
     * namespace+instance. A missing field, or a return inside the cool-off, ends the method
     * without writing back.
     */
    private void processAttachments(JSONObject response) throws JSONException {
        //For each of the attachments, create a pending intent that can launch the action.
        JSONArray att=response.getJSONArray("attachments");

        Context context = getApplicationContext();
        SharedPreferences cachedSP = context.getSharedPreferences(DworxBLEScanResultsProcSvc.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor cachedPE = cachedSP.edit();
        String namespace = "";
        String instance = "";

        for (int jj = 0; jj < att.length(); jj++) {

            JSONObject cachedAtt = att.getJSONObject(jj);
            String title;
            String text;
            String smallIconName;
            String largeIconName;

            try {
                namespace = cachedAtt.getString("namespace");
                instance = cachedAtt.getString("instance");
                title = cachedAtt.getString("title");
                text = cachedAtt.getString("text");
                smallIconName = cachedAtt.getString("sicon");
                largeIconName = cachedAtt.getString("licon");
            } catch (JSONException e) {
                Log.e("TAG_EXCEPTION", "Caught JSONException: ", e);
                return;
            }

            long curTime= System.currentTimeMillis() / 1000;

            // See if we need to spit out notification.
            long newExpireTime = cachedAtt.optLong("notifs_expire", 0);
            Log.d("TAG_LOGIC", "Processing attachments at time: "+Long.toString(curTime)+" Notification Expire: "+Long.toString(newExpireTime));
            // Inclusive: at curTime equal to notifs_expire the notification is still held back.
            if (curTime <= newExpireTime) { //Dont show since we are inside a cool off period.
                Log.d("TAG_LOGIC","Skip noify. Notification not expired");
                return;
            }

            Log.d("TAG_LOGIC","Notification intent pending");
            Intent notificationIntent = new Intent(this, NotificationIntentSvc.class);
            notificationIntent.putExtra("attachment", cachedAtt.toString());
            notificationIntent.putExtra("namespace", namespace);
            notificationIntent.putExtra("instance", instance);

            //The current time in ms should be unique enough to distinguish pending intent in a short scan interval.
            PendingIntent pendingIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(), notificationIntent, 0);
            // We will be using the ASCII sum of the namespace, instance and title combination as a unique identifier for notif.
            // PI can not be created once per attachment alone as PI for two different attachments with the same
            // name will be same and one will shadow other.
            Log.d("TAG_INTENT","Created PI for NS 0x"+namespace+" IN 0x"+instance);
            // The same namespace+instance+title always gives the same ID, so a repeat replaces the
            // earlier notification instead of stacking. Different strings with equal character
            // sums share an ID too.
            int notifID = NotificationIntentSvc.asciiSum(namespace + instance + title);

            // getIdentifier returns 0 when no mipmap has that name.
            int sIconID = getResources().getIdentifier(smallIconName, "mipmap", getPackageName());
            int lIconID = getResources().getIdentifier(largeIconName, "mipmap", getPackageName());
            // Notification channels exist only from API 26. Creating a channel whose ID already
            // exists is allowed on every call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "dworx_chan_1";
                String channelName = getString(R.string.channel_name);
                NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
                chan.setShowBadge(true);
                chan.enableLights(true);
                chan.enableVibration(true);
                chan.setLightColor(Color.GREEN);
                chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                // Wait 500 ms, vibrate 100 ms, pause 100 ms, vibrate 100 ms.
                chan.setVibrationPattern(new long[] {500, 100, 100, 100});
                NotificationManager service = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                service.createNotificationChannel(chan);
                Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(sIconID)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), lIconID))
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setVibrate(new long[] {500, 100, 100, 100})
                        .setAutoCancel(true)
                        .build();

                service.notify(notifID, notification);
            } else {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                //using the NotificationCompat builder
                NotificationCompat.Builder notificationBuilder =
                        new android.support.v7.app.NotificationCompat.Builder(this)
                                .setContentTitle(title)
                                .setContentText(text)
                                .setContentIntent(pendingIntent)
                                .setSmallIcon(sIconID)
                                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), lIconID))
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                .setVibrate(new long[] {500, 100, 100, 100});

                Notification nota = notificationBuilder.build();

                nota.flags |= Notification.FLAG_AUTO_CANCEL;
                notificationManager.cancel(notifID);
                notificationManager.notify(notifID, nota);
            }

            new DworxAnalytics(this).sendNotifEvent("View", title, cachedAtt.optString("geoid", null),
                    cachedAtt.optString("cn", null), cachedAtt.optString("customer_id", null));

            // update the time by using the app defined time in the object (not the server's)
            // to ennsure that a notification is not delivered before the defined time is elapsed.
            int reminderTime=  cachedAtt.optInt("reminder", 10); //minutes
            // reminder is in minutes, default 10. With now 1,700,000,000 this gives 1,700,000,600.
            // A non-numeric reminder, such as "", also gives 10.
            newExpireTime= curTime+(reminderTime*60);
            cachedAtt.put("notifs_expire", newExpireTime);
            att.put(jj, cachedAtt);
        }
        response.put("attachments",att);
        cachedPE.putString(namespace + instance, response.toString());
        cachedPE.commit();
    }

    /**
     * Two upper-case hex characters per byte: {0x0A, 0xFF} gives "0AFF", and an empty array gives
     * "".
     */
    static public String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking turns the signed byte into 0..255. Without it 0xFF would be -1 and the shift
            // would index outside hexArray.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Seconds, not milliseconds: at 1,700,000,000 this returns 1,700,003,600.
     */
    private long getCacheExpireTime() {
        //Right now we just add 1 HOUR. Assuming 3600s/h.
        return (System.currentTimeMillis()/1000+(1*60*60));
    }
}
