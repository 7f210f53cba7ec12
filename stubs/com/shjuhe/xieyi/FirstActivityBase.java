// Stand-in for the channel SDK's privacy agreement screen (the real SDK is served by no registry
// here): a plain dialog takes the place of its agreement page.
package com.shjuhe.xieyi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Asks for consent once; with consent kept, goes straight on to jumpMain().
 */
public abstract class FirstActivityBase extends Activity {
    private static final String PREFS = "channel_privacy";
    private static final String KEY_AGREED = "agreed";

    public abstract void jumpMain();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences prefs = prefs(this);
        if (prefs.getBoolean(KEY_AGREED, false)) {
            jumpMain();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("用户协议与隐私政策")
                .setMessage("请阅读并同意《用户协议》和《隐私政策》后开始游戏。")
                .setPositiveButton("同意", (dialog, which) -> {
                    prefs.edit().putBoolean(KEY_AGREED, true).apply();
                    jumpMain();
                })
                .setNegativeButton("不同意", (dialog, which) -> finish())
                .setCancelable(false)
                .show();
    }

    public static void cancelPrivacy(Context context) {
        prefs(context).edit().remove(KEY_AGREED).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
