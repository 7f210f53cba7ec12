/*
 * Reads and writes string values in one private SharedPreferences file that every caller shares.
 */
package com.pritario.h5game.utils;

import android.content.Context;

import com.pritario.h5game.config.AppConfig;

/**
 * 本地数据存取，保存在 SharedPreferences AppConfig.PREF_NAME 中
 */
public class Utils {

    public static void saveData(Context context, String key, String value) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // getData call right after it already sees the new value.
        context.getSharedPreferences(AppConfig.PREF_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * 没有保存过的键返回 "0"
     */
    public static String getData(Context context, String key) {
        return context.getSharedPreferences(AppConfig.PREF_NAME, Context.MODE_PRIVATE).getString(key, "0");
    }
}
