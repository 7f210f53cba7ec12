// Stand-in for the channel SDK's entry point (the real SDK is served by no registry here).
package com.shjuhe.sdk;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

/**
 * Keeps the application and the game activity, on which the stand-in's dialogs show.
 */
public class ChannelSdk {
    static final String TAG = "ChannelSdk";
    private static final ChannelSdk INSTANCE = new ChannelSdk();

    private Application application;
    private Activity mainActivity;

    public static ChannelSdk getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        application = app;
        Log.i(TAG, "init: " + app.getPackageName());
    }

    public void initMainActivity(Activity activity) {
        mainActivity = activity;
    }

    Activity getMainActivity() {
        return mainActivity;
    }
}
