/*
 * Reports notification events as Google Analytics Measurement Protocol hits. sendNotifEvent
 * captures its arguments and the current time and looks up the device advertising ID on a
 * background thread. It then posts a form-encoded event on the shared Volley queue, using that ID
 * as the client ID when one was found.
 */
package com.calsatro.casabeacon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DworxAnalytics {
    /**
     * Default endpoint; the casabeacon.analytics_url system property overrides it when set.
     */
    private static final String GOOGLE_ANALYTICS_URL = "https://www.google-analytics.com/collect";
    private static final String TRACKING_ID = "UA-XXXXXXXX-X";
    private static final String HIT_TYPE = "event";
    private static final String EVT_CATEGORY = "AndroidNotify";

    /**
     * Used only to reach the application context for the advertising ID lookup.
     */
    private Context mContext;

    public DworxAnalytics(Context context) {
        mContext = context;
    }


    /**
     * Returns at once; the hit is sent later, and failures are only logged.
     */
    public void sendNotifEvent(String evtAction, String evtLabel, String geoid, String cn, String customer_id) {
        final String strAction = evtAction;
        final String strLabel = evtLabel;
        final String strGeoid = geoid;
        final String strCn = cn;
        final String strCustid = customer_id;
        // The time is taken when the call is made, so cd1 records the event time in epoch seconds
        // even if the lookup delays the send.
        final String strTimestamp = Long.toString((System.currentTimeMillis()) / 1000);

        // Get some unique ID for the device
        @SuppressLint("StaticFieldLeak")
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            // getAdvertisingIdInfo blocks and must not run on the main thread, so it runs here. A
            // lookup failure or null info returns null, and onPostExecute then sends the hit
            // without cid.
            @Override
            protected String doInBackground(Void... voids) {
                AdvertisingIdClient.Info adInfo;

                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext.getApplicationContext());
                }
                catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e)
                {
                    e.printStackTrace();
                    return null;
                }
                try
                {
                    return adInfo.getId();
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            // Runs on the main thread after the lookup, with a null advertId when the lookup
            // failed.
            @Override
            protected void onPostExecute(final String advertId) {
                // Build the analytics POST request
                StringRequest postRequest = new StringRequest(Request.Method.POST, System.getProperty("casabeacon.analytics_url", GOOGLE_ANALYTICS_URL),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d("TAG_DEBUG", "Analytics response received.");
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("TAG_EXCEPTION", "VolleyError: ", error);
                            }
                        }
                )
                {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError
                    {
                        // Volley calls getParams when it builds the POST body and form-encodes the
                        // map. v, tid, t, ec, ea and el are the Measurement Protocol version,
                        // tracking ID, hit type, event category, event action and event label, and
                        // cd1 to cd4 are custom dimensions.
                        Map<String, String>  params = new HashMap<>();

                        params.put("v", "1");
                        params.put("tid", TRACKING_ID);
                        // No cid is sent when the advertising ID is unavailable.
                        if (advertId != null) {
                            params.put("cid", advertId);
                        }
                        params.put("t", HIT_TYPE);
                        params.put("ec", EVT_CATEGORY);
                        params.put("ea", strAction);
                        params.put("el", strLabel);
                        params.put("cd1", strTimestamp);

                        // A null optional field is left out rather than sent empty.
                        if (strGeoid != null) {
                            params.put("cd2", strGeoid);
                        }

                        if (strCn != null) {
                            params.put("cd3", strCn);
                        }

                        if (strCustid != null) {
                            params.put("cd4", strCustid);
                        }

                        return params;
                    }

                    @Override
                    public String getBodyContentType()
                    {
                        // Declares the form-encoded body that Volley builds from getParams.
                        return "application/x-www-form-urlencoded; charset=UTF-8";
                    }
                };

                // Add the request to the RequestQueue.
                RequestQueue queue = DworxApp.getRequestQueue();
                queue.add(postRequest);
            }
        };
        // execute runs the task on AsyncTask's default serial executor, so the lookups from
        // several calls run one after another.
        task.execute();
    }
}
