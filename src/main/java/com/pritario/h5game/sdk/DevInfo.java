/*
 * Keeps one lazily created instance that stores an Activity. Each setActivity call replaces the
 * one stored before.
 */
package com.pritario.h5game.sdk;

import android.app.Activity;

/**
 * 设备信息，持有当前游戏页面
 */
public class DevInfo {
    private static DevInfo ins;
    private Activity activity;

    public static DevInfo getInstance() {
        if (ins == null) {
            ins = new DevInfo();
        }
        return ins;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
