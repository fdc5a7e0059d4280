/*
 * Reports whether the device has a connected active network, using an application context stored
 * once by init. isAvailable reads that static context, so init must have run before the first
 * call.
 */
package com.misara.scporiginalvoice.loan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a connected network exists. MainApplication hands it the application context.
 */
public final class ConnectivityChecker {
    private static Context appContext;

    private ConnectivityChecker() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as unavailable.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
