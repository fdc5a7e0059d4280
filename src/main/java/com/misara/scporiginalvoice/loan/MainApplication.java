/*
 * Sets up ConnectivityChecker at process start, before any screen can ask about the network.
 */
package com.misara.scporiginalvoice.loan;

import android.app.Application;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityChecker.init(this);
    }
}
