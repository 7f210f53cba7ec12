// Stand-in for the channel SDK's functions (the real SDK is served by no registry here). Its
// sign-in, billing, support and cancellation pages are not rebuilt: plain dialogs take their place,
// and the billing stand-in always answers unpaid.
package com.shjuhe.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.widget.EditText;

import com.shjuhe.sdk.callback.ExitListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class SdkFunction {
    private static final String TAG = ChannelSdk.TAG;
    private static final Map<String, Object> loginData = new HashMap<>();

    /**
     * A sign-in dialog: an account signs in (code 0), an empty field fails (code 1), cancel is code 2.
     */
    public static void login(Activity activity) {
        final EditText account = new EditText(activity);
        account.setHint("账号");
        new AlertDialog.Builder(activity)
                .setTitle("渠道登录")
                .setView(account)
                .setPositiveButton("登录", (dialog, which) -> {
                    String uid = account.getText().toString().trim();
                    if (uid.isEmpty()) {
                        ChannelSdkContext.notifyResult(1, "账号为空");
                        return;
                    }
                    loginData.clear();
                    loginData.put("uid", uid);
                    loginData.put("token", UUID.randomUUID().toString());
                    ChannelSdkContext.notifyResult(0, "登录成功");
                })
                .setNegativeButton("取消", (dialog, which) -> ChannelSdkContext.notifyResult(2, "取消登录"))
                .setCancelable(false)
                .show();
    }

    public static Map<String, Object> getLoginData() {
        return loginData;
    }

    public static void logout() {
        loginData.clear();
        ChannelSdkContext.notifyResult(7, "登出成功");
    }

    public static boolean isSupportAccountSwitch() {
        return true;
    }

    /**
     * The billing stand-in: nothing is paid, the answer is always code 4.
     */
    public static void pay(Map params) {
        Log.i(TAG, "pay: " + new JSONObject(params));
        ChannelSdkContext.notifyResult(4, "未支付: " + params.get("order"));
    }

    public static void uploadRole(Map params) {
        Log.i(TAG, "uploadRole: " + new JSONObject(params));
    }

    public static void startChatWeb(Activity activity, String json, String uid, String roleName) {
        Log.i(TAG, "startChatWeb: " + json + " uid=" + uid + " role_name=" + roleName);
    }

    public static String getChannelName() {
        return "stand-in";
    }

    public static boolean isChannelExit() {
        return false;
    }

    /**
     * The channel's exit dialog, on the game activity.
     */
    public static void exit(ExitListener listener) {
        new AlertDialog.Builder(ChannelSdk.getInstance().getMainActivity())
                .setTitle("渠道退出")
                .setMessage("确定退出游戏？")
                .setPositiveButton("退出", (dialog, which) -> listener.onConfirm())
                .setNegativeButton("取消", (dialog, which) -> listener.onCancel())
                .setCancelable(false)
                .show();
    }

    /**
     * Asks to cancel the account data.uid; confirmed, the result is code 997.
     */
    public static void openCancellation(Activity activity, JSONObject data) {
        Log.i(TAG, "openCancellation: " + data);
        new AlertDialog.Builder(activity)
                .setTitle("注销账号")
                .setMessage("确定注销账号 " + data.optString("uid") + "？")
                .setPositiveButton("注销", (dialog, which) -> ChannelSdkContext.notifyResult(997, "注销成功"))
                .setNegativeButton("取消", null)
                .show();
    }
}
