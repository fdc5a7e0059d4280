/*
 * Stand-in for the analytics service, which is not part of this app: it writes each event to the
 * log and sends nothing anywhere.
 */
package com.misara.scporiginalvoice.loan;

import android.util.Log;

public final class Analytics {
    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
