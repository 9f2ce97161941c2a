/*
 * Starts in-app billing with the tag "vedit", then initializes AppConfig, when the app process
 * creates its Application.
 */
package com.galvolix.videoeditor;

import android.app.Application;

import app.billing.ui.InAppBillingManager;
import util.AppConfig;

public class MyApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        InAppBillingManager.startBilling(this, "vedit");
        AppConfig.init(this);
    }
}
