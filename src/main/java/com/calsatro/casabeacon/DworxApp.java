package com.calsatro.casabeacon;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps the application context for code that has no Context of its own at hand.
 */
public class DworxApp extends Application {

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    public static Context getContext() {
        return mContext;
    }
}
