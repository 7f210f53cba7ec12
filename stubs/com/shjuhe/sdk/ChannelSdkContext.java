// Stand-in for the channel SDK's context (the real SDK is served by no registry here).
package com.shjuhe.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.shjuhe.sdk.callback.SdkResultCallback;

/**
 * Keeps the game's callback and hands it each result on the main thread. The lifecycle and
 * launch hooks only log that they were reached.
 */
public class ChannelSdkContext {
    private static SdkResultCallback callback;

    public static void init(Context context, SdkResultCallback sdkCallback) {
        callback = sdkCallback;
    }

    static void notifyResult(int code, String message) {
        final SdkResultCallback target = callback;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onResult(code, message, ""));
        }
    }

    private static void hook(String name) {
        Log.d(ChannelSdk.TAG, "hook: " + name);
    }

    public static void onSaveInstanceState(Activity activity, Bundle outState) {
        hook("onSaveInstanceState");
    }

    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        hook("onConfigurationChanged");
    }

    public static void onStart(Activity activity) {
        hook("onStart");
    }

    public static void onRestart(Activity activity) {
        hook("onRestart");
    }

    public static void onResume(Activity activity) {
        hook("onResume");
    }

    public static void onPause(Activity activity) {
        hook("onPause");
    }

    public static void onStop(Activity activity) {
        hook("onStop");
    }

    public static void onDestroy(Activity activity) {
        hook("onDestroy");
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        hook("onActivityResult");
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        hook("onNewIntent");
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
        hook("startActivityForResult");
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode, Bundle options) {
        hook("startActivityForResult options");
    }

    public static void startActivity(Activity activity, Intent intent) {
        hook("startActivity");
    }

    public static void startActivity(Activity activity, Intent intent, Bundle options) {
        hook("startActivity options");
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                  int[] grantResults) {
        hook("onRequestPermissionsResult");
    }

    public static void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        hook("onWindowFocusChanged");
    }
}
