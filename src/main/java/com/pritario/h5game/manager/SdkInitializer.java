/*
 * Connects the channel SDK to MainActivity. initialize hands the activity to the LoginXJ and
 * PurchaseXJ objects, registers one callback that turns channel result codes into login, logout or
 * quit calls on LoginXJ, and then registers the activity with ChannelSdk. The callback that
 * reaches LoginXJ is registered only in initialize. The other methods pass each lifecycle, result,
 * permission, focus and launch event unchanged to ChannelSdkContext with the stored activity, so
 * MainActivity is expected to call them from its matching overrides.
 */
package com.pritario.h5game.manager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.pritario.h5game.activity.MainActivity;
import com.pritario.h5game.config.AppConfig;
import com.pritario.h5game.sdk.LoginXJ;
import com.pritario.h5game.sdk.PurchaseXJ;
import com.shjuhe.sdk.ChannelSdk;
import com.shjuhe.sdk.ChannelSdkContext;

/**
 * SDK初始化管理器
 * 负责初始化渠道SDK和游戏SDK组件
 */
public class SdkInitializer {
    private static final String TAG = AppConfig.TAG;
    
    private final MainActivity activity;
    private final Context context;
    private final LoginXJ loginSdk;
    private final PurchaseXJ purchaseSdk;

    public SdkInitializer(MainActivity activity) {
        this.activity = activity;
        // The same activity also serves as the Context that is passed to ChannelSdkContext.init.
        this.context = activity;
        // Both objects are fetched from getInstance once and kept for the life of this
        // initializer, and getLoginSdk and getPurchaseSdk return these same references.
        this.loginSdk = LoginXJ.getInstance();
        this.purchaseSdk = PurchaseXJ.getInstance();
    }

    /**
     * 初始化所有SDK组件
     */
    public void initialize() {
        Log.i(TAG, "[SdkInitializer] 开始初始化SDK组件");
        
        // 设置Activity上下文
        loginSdk.setActivity(activity);
        // setActivity runs on both objects before the channel SDK is initialized, so by the time a
        // channel callback reaches LoginXJ its activity has already been set.
        purchaseSdk.setActivity(activity);
        
        // 初始化渠道SDK
        initializeChannelSdk();
        
        // 初始化MainActivity
        ChannelSdk.getInstance().initMainActivity(activity);
        
        Log.i(TAG, "[SdkInitializer] SDK初始化完成");
    }

    /**
     * 初始化渠道SDK并设置回调
     */
    private void initializeChannelSdk() {
        // The lambda receives a result code, a message and advData. Only code chooses the action,
        // message is only logged, and advData is not read.
        ChannelSdkContext.init(context, (code, message, advData) -> {
            Log.d(TAG, "[SdkInitializer] 渠道SDK事件 - Code: " + code + ", Message: " + message);
            
            // Only codes 0, 1, 7, 10 and 997 cause any action. 0 and 1 report login success or
            // failure, 7 and 10 both call noticeGameLogout, and 997 calls quitApp. The other
            // listed codes are only logged, and unknown codes log a warning.
            switch (code) {
                case 0:
                    Log.i(TAG, "[SdkInitializer] 渠道登录成功");
                    loginSdk.loginSucc();
                    break;
                    
                case 1:
                    Log.i(TAG, "[SdkInitializer] 渠道登录失败");
                    loginSdk.loginFail();
                    break;
                    
                // A cancelled login takes no action, so the game gets neither a success nor a
                // failure call from this path.
                case 2:
                    Log.i(TAG, "[SdkInitializer] 渠道登录取消");
                    // 取消登录不需要特殊处理
                    break;
                    
                // Payment codes 3 to 5 are only logged here, and nothing is passed to PurchaseXJ
                // from this callback.
                case 3:
                    Log.i(TAG, "[SdkInitializer] 支付成功");
                    // 支付成功不需要特殊处理
                    break;
                    
                case 4:
                    Log.i(TAG, "[SdkInitializer] 支付失败");
                    // 支付失败不需要特殊处理
                    break;
                    
                case 5:
                    Log.i(TAG, "[SdkInitializer] 支付取消");
                    // 支付取消不需要特殊处理
                    break;
                    
                case 7:
                    Log.i(TAG, "[SdkInitializer] 渠道登出成功");
                    loginSdk.noticeGameLogout();
                    break;
                    
                // An account switch is handled exactly like code 7, through noticeGameLogout.
                case 10:
                    Log.i(TAG, "[SdkInitializer] 渠道切换账号");
                    loginSdk.noticeGameLogout();
                    break;
                    
                case 998:
                    Log.i(TAG, "[SdkInitializer] 15天登录通知: " + message);
                    // 15天登录通知不需要特殊处理
                    break;
                    
                case 999:
                    Log.i(TAG, "[SdkInitializer] 账号注销通知: " + message);
                    // 账号注销通知不需要特殊处理
                    break;
                    
                // Unlike the 999 notice, which is only logged, 997 ends the app through
                // LoginXJ.quitApp.
                case 997:
                    Log.i(TAG, "[SdkInitializer] 账号注销成功");
                    loginSdk.quitApp();
                    break;
                    
                // Codes not listed above are logged at warning level and otherwise ignored.
                default:
                    Log.w(TAG, "[SdkInitializer] 未处理的SDK事件: " + code);
                    break;
            }
        });
    }

    public LoginXJ getLoginSdk() {
        return loginSdk;
    }
    public PurchaseXJ getPurchaseSdk() {
        return purchaseSdk;
    }

    // ==================== ChannelSdk 生命周期方法 ====================
    
    /**
     * 保存Activity实例状态
     */
    public void onSaveInstanceState(Bundle outState) {
        // Every method below passes the stored activity instead of taking one as a parameter, so
        // this initializer stays bound to the single MainActivity it was built with.
        ChannelSdkContext.onSaveInstanceState(activity, outState);
    }

    /**
     * 配置改变回调
     */
    public void onConfigurationChanged(Configuration newConfig) {
        ChannelSdkContext.onConfigurationChanged(activity, newConfig);
    }

    /**
     * Activity启动
     */
    public void onStart() {
        ChannelSdkContext.onStart(activity);
    }

    /**
     * Activity重启
     */
    public void onRestart() {
        ChannelSdkContext.onRestart(activity);
    }

    /**
     * Activity恢复
     */
    public void onResume() {
        ChannelSdkContext.onResume(activity);
    }

    /**
     * Activity暂停
     */
    public void onPause() {
        ChannelSdkContext.onPause(activity);
    }

    /**
     * Activity停止
     */
    public void onStop() {
        ChannelSdkContext.onStop(activity);
    }

    /**
     * Activity销毁
     */
    public void onDestroy() {
        ChannelSdkContext.onDestroy(activity);
    }

    /**
     * Activity结果回调
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ChannelSdkContext.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * 新Intent回调
     */
    public void onNewIntent(Intent intent) {
        ChannelSdkContext.onNewIntent(activity, intent);
    }

    /**
     * 启动Activity for Result
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        // Launches are routed through ChannelSdkContext with the stored activity, the same path
        // used for onActivityResult, instead of calling the activity's own start methods.
        ChannelSdkContext.startActivityForResult(activity, intent, requestCode);
    }

    /**
     * 启动Activity for Result (带Options)
     */
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        ChannelSdkContext.startActivityForResult(activity, intent, requestCode, options);
    }

    /**
     * 启动Activity
     */
    public void startActivity(Intent intent) {
        ChannelSdkContext.startActivity(activity, intent);
    }

    /**
     * 启动Activity (带Options)
     */
    public void startActivity(Intent intent, Bundle options) {
        ChannelSdkContext.startActivity(activity, intent, options);
    }

    /**
     * 权限请求结果回调
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        ChannelSdkContext.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    /**
     * 窗口焦点改变回调
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        ChannelSdkContext.onWindowFocusChanged(activity, hasFocus);
    }
}
