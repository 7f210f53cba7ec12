/*
 * Each JavaScript-callable method looks up the LoginXJ singleton (PurchaseXJ for recharge) on
 * every call and passes its arguments straight through. Methods that take JSON text parse it first
 * through withJson. If parsing fails, the error is logged with the method name and the raw text,
 * and the target is not called. Return values reach the page synchronously as the result of its
 * call. WebView runs these methods on its own bridge thread, not on the main thread.
 */
package com.pritario.h5game.x5WebView;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.pritario.h5game.config.AppConfig;
import com.pritario.h5game.sdk.LoginXJ;
import com.pritario.h5game.sdk.PurchaseXJ;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面中的 window.Native：每个方法交给 LoginXJ 或 PurchaseXJ 的同名方法，JSON 参数以文本传入
 */
public class BaseJsObject {
    private static final String TAG = AppConfig.TAG;

    private final Context context;
    private final WebView webView;

    public BaseJsObject(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * Lets a target that declares JSONException be passed as a method reference.
     */
    private interface JsonCall {
        void call(JSONObject data) throws JSONException;
    }

    /**
     * The target runs inside the try, so a JSONException it throws while reading fields is logged
     * and swallowed just like a parse failure. JavaScript never sees either one. Other exceptions
     * propagate.
     */
    private static void withJson(String name, String json, JsonCall call) {
        try {
            call.call(new JSONObject(json));
        } catch (JSONException e) {
            Log.e(TAG, "[BaseJsObject] " + name + " 参数解析失败: " + json, e);
        }
    }

    /**
     * Looked up on each call rather than cached, so the call goes to whatever instance getInstance
     * returns at that moment.
     */
    private static LoginXJ login() {
        return LoginXJ.getInstance();
    }

    @JavascriptInterface
    public void jsToLoginSDK() {
        login().jsToLoginSDK();
    }

    @JavascriptInterface
    public void jsToBackGameEntranceBefore() {
        login().jsToBackGameEntranceBefore();
    }

    @JavascriptInterface
    public void jsToVerifyUserInfo(String json) {
        // login() is evaluated when the method reference is built, which happens before the JSON
        // is parsed.
        withJson("jsToVerifyUserInfo", json, login()::jsToVerifyUserInfo);
    }

    @JavascriptInterface
    public void jsToShowVipWindow() {
        login().jsToShowVipWindow();
    }

    @JavascriptInterface
    public void jsToGetDeviceId() {
        login().jsToGetDeviceId();
    }

    @JavascriptInterface
    public void jsToSetAntiAddictTimeLimited(long timestamp, int timeline) {
        // The bridge converts the JavaScript numbers to long and int before this call.
        login().jsToSetAntiAddictTimeLimited(timestamp, timeline);
    }

    @JavascriptInterface
    public void jsToSwitchRoles() {
        login().jsToSwitchRoles();
    }

    @JavascriptInterface
    public void jsToOpenCancellation(String json) {
        withJson("jsToOpenCancellation", json, login()::jsToOpenCancellation);
    }

    @JavascriptInterface
    public String jsToGetAgreement() {
        // The String returned here is what the page's call evaluates to.
        return login().jsToGetAgreement();
    }

    @JavascriptInterface
    public void jsToDismissFloatView() {
        login().jsToDismissFloatView();
    }

    @JavascriptInterface
    public void jsToIsSupportAccountSwitch() {
        login().jsToIsSupportAccountSwitch();
    }

    @JavascriptInterface
    public void jsToAccountSwitch() {
        login().jsToAccountSwitch();
    }

    @JavascriptInterface
    public void jsToCancelPrivacy() {
        login().jsToCancelPrivacy();
    }

    @JavascriptInterface
    public void jsToOpenForum(String json) {
        withJson("jsToOpenForum", json, login()::jsToOpenForum);
    }

    @JavascriptInterface
    public void jsToLogout() {
        login().jsToLogout();
    }

    @JavascriptInterface
    public String jsToGetChannelName() {
        return login().jsToGetChannelName();
    }

    @JavascriptInterface
    public void jsToStartChatWeb(String json) {
        withJson("jsToStartChatWeb", json, login()::jsToStartChatWeb);
    }

    @JavascriptInterface
    public void jsToShowTip(String msg) {
        login().jsToShowTip(msg);
    }

    @JavascriptInterface
    public void jsToSaveData(String key, String value) {
        login().jsToSaveData(key, value);
    }

    @JavascriptInterface
    public String jsToGetData(String key) {
        // Returns whatever LoginXJ reads for the key; the page gets it directly as the call's
        // value.
        return login().jsToGetData(key);
    }

    @JavascriptInterface
    public boolean jsToIsChannelExit() {
        return login().jsToIsChannelExit();
    }

    @JavascriptInterface
    public void jsToExitGame(int type) {
        login().jsToExitGame(type);
    }

    @JavascriptInterface
    public void jsToChannelRegister(String json) {
        withJson("jsToChannelRegister", json, login()::jsToChannelRegister);
    }

    @JavascriptInterface
    public void jsToSubUserInfo(String json) {
        withJson("jsToSubUserInfo", json, login()::jsToSubUserInfo);
    }

    @JavascriptInterface
    public void jsToShowRecharge(String json) {
        // Only this method targets PurchaseXJ; its instance is also looked up per call.
        withJson("jsToShowRecharge", json, PurchaseXJ.getInstance()::jsToShowRecharge);
    }
}
