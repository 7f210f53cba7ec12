/*
 * Opens SplashActivity when the base class calls jumpMain, then finishes so Back does not return
 * here.
 */
package com.pritario.h5game.activity;

import android.content.Intent;

import com.shjuhe.xieyi.FirstActivityBase;

public class XieYiActivity extends FirstActivityBase {
    @Override
    public void jumpMain() {
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }
}
