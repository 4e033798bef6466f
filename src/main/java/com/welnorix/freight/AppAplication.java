/*
 * Publishes the Application object through the static instance field, assigned in onCreate; the
 * field stays null until the process has run that call.
 */
package com.welnorix.freight;

import android.app.Application;

public class AppAplication extends Application {
    public static AppAplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
