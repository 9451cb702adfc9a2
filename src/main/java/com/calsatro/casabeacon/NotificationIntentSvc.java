/*
 * Handles a tap on a beacon notification: the attachment JSON that DworxBLEScanResultsProcSvc put
 * in the intent names a package, and the tap opens a web link, launches that package's
 * ParseActivity with a link, or sends the user to the store listing to install it. A "Click"
 * analytics event follows only when the chosen launch returns normally. asciiSum supplies the
 * notification ID that DworxBLEScanResultsProcSvc posts under, taken from namespace, instance and
 * title.
 */
package com.calsatro.casabeacon;

import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationIntentSvc extends IntentService {

    public NotificationIntentSvc() {
        super("NotificationIntentSvc");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        // Declared outside the try so the analytics call after it can read the parsed attachment
        // and its title.
        JSONObject jobj;
        String title;

        try {
            String att = intent.getStringExtra("attachment");
            jobj = new JSONObject(att);
            Log.d("TAG_INTENT","Clicked for NS 0x"+jobj.getString("namespace")+" IN 0x"+jobj.getString("instance"));
            title = jobj.getString("title");
            // package_name is required: if absent, getString throws, the catch below returns, and
            // neither a launch nor a Click event happens. package_extra falls back to an empty
            // string.
            String g_package_name = jobj.getString("package_name");
            String g_extra = jobj.optString("package_extra", "");


            // Any package name containing this browser package opens package_extra as a plain view
            // link instead of launching into that package.
            if (g_package_name.contains("com.android.chrome")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(g_extra));
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(browserIntent);

            } else if (isPackageInstalled(g_package_name)) {
                // getLaunchIntentForPackage returns null for an installed package with no launcher
                // activity. Its ParseActivity is then started from a new task as well.
                Intent i = getPackageManager().getLaunchIntentForPackage(g_package_name);
                if (i == null)
                    i = new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Launch the package's ParseActivity as a browsable view intent
                i.setClassName(g_package_name, g_package_name + ".ParseActivity");
                // With the class name set explicitly, the view action and browsable category go to
                // ParseActivity itself rather than to the package's launcher entry.
                i.setAction(Intent.ACTION_VIEW);
                i.addCategory(Intent.CATEGORY_BROWSABLE);

                if ( g_extra.length() > 0 ) {
                    String remainingExtra = g_extra;
                    int colonDoubleSlashIndex = g_extra.indexOf("://");
                    // Without "://", or without a "/" after the host, the extra is passed on as it is.
                    if (colonDoubleSlashIndex >= 0 && g_extra.indexOf("/", colonDoubleSlashIndex + 3) >= 0) {
                        String protocol = g_extra.substring(0, colonDoubleSlashIndex);
                        remainingExtra = g_extra.substring(colonDoubleSlashIndex + 3);
                        int slashIndex = remainingExtra.indexOf("/");
                        String firstPart = remainingExtra.substring(0, slashIndex);
                        String secondPart = remainingExtra.substring(slashIndex + 1);
                        remainingExtra = protocol + "://" + firstPart + "/" + secondPart;
                    }
                    i.setData(Uri.parse(remainingExtra));  // Rebuild the extra as scheme://first/rest
                    startActivity(i);
                }
                else {
                    //Without the extra data there is nothing to launch.
                    Log.e("TAG_EXCEPTION","Require extra data not included with package. Can't launch.");
                    // Returning here also skips the Click event at the end of the method.
                    return;
                }
            } else {
                // Package is not installed, leap to get it.
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    // The market: scheme needs an installed store app to answer it; if none does,
                    // startActivity throws ActivityNotFoundException and the web listing below
                    // opens instead.
                    marketIntent.setData(Uri.parse("market://details?id=" + g_package_name));
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(marketIntent);
                } catch (ActivityNotFoundException anfe) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + g_package_name));
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(browserIntent);
                }
            }
        } catch (JSONException e) {
            // Returning skips the Click event, since title may not have been read.
            Log.e("TAG_EXCEPTION","Caught JSONException: ", e);
            return;
        }
        // Send a "Click" event.
        new DworxAnalytics(this).sendNotifEvent("Click", title, jobj.optString("geoid", null),
                jobj.optString("cn", null), jobj.optString("customer_id", null));
    }


    /**
     * Adds the UTF-16 code of each character as an int, so "AB" gives 65 + 66 = 131 and an empty
     * string gives 0; strings holding the same characters in any order give the same sum.
     */
    public static int asciiSum(String str) {
        int sum=0;
        for(int i=0;i<str.length();i++)
            sum+=str.charAt(i);
        return  sum;
    }

    /**
     * getPackageInfo throws NameNotFoundException when no package of that name is installed, which
     * becomes false; otherwise its result is discarded and true is returned.
     */
    public boolean isPackageInstalled(String packageName) {
        PackageManager pmgr = getPackageManager();
        try {
            pmgr.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
 }
