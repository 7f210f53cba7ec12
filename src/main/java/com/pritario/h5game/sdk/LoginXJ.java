/*
 * Bridges an H5 game running in a WebView to a channel SDK. The jsTo* methods receive requests
 * from the page and forward them to SdkFunction or GameFunction, mostly on the main thread through
 * TaskManager. Outcomes such as login success, login failure, logout and account-switch support go
 * back to the page as EventParam events on the EventBus, not as direct calls. One shared instance
 * holds the activity and WebView through weak references, so setActivity and setWebView must run
 * first; until then, methods that need them log and return. The user field keeps the uid and token
 * of the current login. commonToCallJS runs JS by loading a javascript: URL.
 */
package com.pritario.h5game.sdk;

import android.app.AlertDialog;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.pritario.h5game.activity.MainActivity;
import com.pritario.h5game.common.EventParam;
import com.pritario.h5game.config.AppConfig;
import com.pritario.h5game.manager.TaskManager;
import com.pritario.h5game.utils.Utils;
import com.shjuhe.GameFunction;
import com.shjuhe.sdk.SdkFunction;
import com.shjuhe.sdk.callback.ExitListener;
import com.shjuhe.xieyi.FirstActivityBase;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginXJ {
    private static final String TAG = AppConfig.TAG;
    /**
     * The shared instance; getInstance creates it on first use, and PurchaseXJ holds it too.
     */
    private static LoginXJ ins;

    /**
     * A single object for the life of the instance: login fills it, while logout, quitApp and
     * cleanup clear it in place, so a reference from getUserInfo always sees the current state.
     */
    private final UserInfo user = new UserInfo();
    private String deviceId;

    // 使用WeakReference避免Activity内存泄漏
    private WeakReference<MainActivity> activityRef;
    private WeakReference<WebView> webViewRef;

    /**
     * Created on the first call; every later call returns that same object.
     */
    public static LoginXJ getInstance() {
        if (ins == null) {
            ins = new LoginXJ();
        }
        return ins;
    }

    public void setActivity(MainActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public void setWebView(WebView webView) {
        webViewRef = new WeakReference<>(webView);
    }

    /**
     * Returns null if setActivity was never called, after cleanup, or once the activity has been
     * garbage collected; callers check this and log instead of acting.
     */
    private MainActivity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    private WebView getWebView() {
        return webViewRef != null ? webViewRef.get() : null;
    }

    /**
     * Calls a global JS function by name with one string argument. With funCallName onMsg and
     * param it's, the URL is javascript:onMsg('it\'s'), and a null param gives onMsg('').
     * Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
     * again: a\b'c becomes a\\b\'c. The name itself is inserted as is.
     */
    public void commonToCallJS(String funCallName, String param) {
        WebView webView = getWebView();
        if (webView == null) {
            Log.w(TAG, "[LoginXJ] WebView is null, cannot call JS: " + funCallName);
            return;
        }
        
        if (TextUtils.isEmpty(funCallName)) {
            Log.w(TAG, "[LoginXJ] Function name is empty");
            return;
        }
        
        // 参数作为JS单引号字符串传入，需先转义反斜杠
        String jsFunc = "javascript:" + funCallName + "('" +
                (param != null ? param.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") : "") + "')";
        
        // loadUrl must run on the UI thread, so it is posted there. The lambda holds the WebView
        // strongly until the task runs, and a failure is only logged, with nothing reported to the
        // caller.
        TaskManager.executeMainThread(() -> {
            try {
                webView.loadUrl(jsFunc);
            } catch (Exception e) {
                Log.e(TAG, "[LoginXJ] Failed to call JS: " + funCallName, e);
            }
        });
    }

    private void callJavaScriptFunction(String functionName, JSONObject data) {
        WebView webView = getWebView();
        if (webView == null) {
            Log.w(TAG, "[LoginXJ] WebView is null, cannot call JS: " + functionName);
            return;
        }
        
        String jsFunc = "javascript:window['" + functionName + "']('" + 
                (data != null ? data.toString() : "{}").replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "')";
        
        TaskManager.executeMainThread(() -> {
            try {
                webView.loadUrl(jsFunc);
            } catch (Exception e) {
                Log.e(TAG, "[LoginXJ] Failed to call JS: " + functionName, e);
            }
        });
    }

    /**
     * Only starts the SDK login on the main thread and returns; no result comes back here.
     * loginSucc and loginFail are what report an outcome to the page.
     */
    public void jsToLoginSDK() {
        Log.i(TAG, "[LoginXJ] 开始调用登录SDK");
        
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot login");
            return;
        }
        
        TaskManager.executeMainThread(() -> SdkFunction.login(activity));
    }
    
    public void jsToBackGameEntranceBefore() {
    }
    
    public void jsToVerifyUserInfo(JSONObject obj) throws JSONException {
    }
    
    public void jsToShowVipWindow() {
    }
    
    public void jsToGetDeviceId() {
    }
    
    public void jsToSetAntiAddictTimeLimited(final Long timestamp, final int timeline) {
    }
    
    public void jsToSwitchRoles() {
    }

    /**
     * Keys missing from roleInfo become "". The uid comes from the stored user, so it is null
     * before loginSucc or after a clear. If a put throws, the SDK is still called with the fields
     * added so far.
     */
    public void jsToOpenCancellation(JSONObject roleInfo) {
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot open cancellation");
            return;
        }
        
        // The payload is built when the main-thread task runs, so the uid is the one stored at
        // that moment, not at call time.
        TaskManager.executeMainThread(() -> {
            JSONObject data = new JSONObject();
            try {
                // JSONObject.put with a null value removes the key, so before login the payload
                // has no uid key at all.
                data.put("uid", user.getUserId());
                data.put("role_name", roleInfo.optString("role_name"));
                data.put("server_id", roleInfo.optString("server_id"));
                data.put("server_name", roleInfo.optString("server_name"));
                data.put("level", roleInfo.optString("level"));
            } catch (JSONException e) {
                Log.e(TAG, "[LoginXJ] Failed to create cancellation JSON", e);
            }
            
            SdkFunction.openCancellation(activity, data);
        });
    }
    
    public String jsToGetAgreement() {
        return "";
    }
    
    public void jsToDismissFloatView() {
    }
    
    /**
     * Runs on the caller's thread, and the page gets its answer asynchronously as a
     * ToJsIsSupportAccountSwitch event carrying {"result": true} or {"result": false}.
     */
    public void jsToIsSupportAccountSwitch() {
        boolean isSupport = SdkFunction.isSupportAccountSwitch();
        JSONObject data = new JSONObject();
        try {
            data.put("result", isSupport);
            EventBus.getDefault().post(new EventParam(EventParam.EventType.ToJsIsSupportAccountSwitch, data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Switching accounts here is only the SDK logout; nothing in this method starts a new login.
     */
    public void jsToAccountSwitch() {
        jsToLogout();
    }
    
    /**
     * Cancels privacy consent, then kills the process without finishing the activity or clearing
     * user.
     */
    public void jsToCancelPrivacy() {
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot cancel privacy");
            return;
        }
        
        // 取消隐私协议同意状态
        FirstActivityBase.cancelPrivacy(activity);
        
        // 延迟100ms后结束进程
        Handler handler = new Handler();
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread; otherwise the constructor throws after consent
        // has already been cancelled.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 100);
    }

    /**
     * Fields missing from forumJsonObj are passed as empty strings; they are read inside the
     * main-thread task, not at call time.
     */
    public void jsToOpenForum(JSONObject forumJsonObj) {
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot open forum");
            return;
        }
        
        TaskManager.executeMainThread(() -> {
            String appName = forumJsonObj.optString("appName");
            String roleId = forumJsonObj.optString("roleId");
            String roleName = forumJsonObj.optString("roleName");
            String serverName = forumJsonObj.optString("serverName");
            
            Log.i(TAG, "[LoginXJ] 打开好评有礼页面 - app_name: " + appName + ", role_id: " + roleId);
            GameFunction.INSTANCE.openForum(activity, appName, roleId, roleName, serverName);
        });
    }
    
    /**
     * Reads uid and token from SdkFunction.getLoginData, stores them in user and posts
     * ToJsLoginSucc with {"result":1,"token":...,"userId":...}. If getLoginData returns null or
     * either value is not a String, the get or cast throws before either setter runs, so user
     * keeps its previous values and no event is posted. A null uid or token is stored, but its key
     * is left out of the payload.
     */
    public void loginSucc() {
        JSONObject data = new JSONObject();
        try {
            // 从SDK获取用户信息
            String userId = (String) SdkFunction.getLoginData().get("uid");
            String token = (String) SdkFunction.getLoginData().get("token");
            user.setUserId(userId);
            user.setToken(token);
            
            data.put("result", 1);
            data.put("token", token);
            data.put("userId", userId);
            
            Log.i(TAG, "[LoginXJ] 登录成功 - UID: " + userId);
            EventBus.getDefault().post(new EventParam(EventParam.EventType.ToJsLoginSucc, data));
        } catch (JSONException e) {
            Log.e(TAG, "[LoginXJ] Failed to create login success JSON", e);
        } catch (Exception e) {
            Log.e(TAG, "[LoginXJ] Unexpected error in loginSucc", e);
        }
    }
    
    /**
     * Posts ToJsLoginFail with {"result":0}; user is left unchanged, so an earlier login's uid and
     * token remain.
     */
    public void loginFail() {
        JSONObject data = new JSONObject();
        try {
            data.put("result", 0);
            Log.i(TAG, "[LoginXJ] 登录失败");
            EventBus.getDefault().post(new EventParam(EventParam.EventType.ToJsLoginFail, data));
        } catch (JSONException e) {
            Log.e(TAG, "[LoginXJ] Failed to create login fail JSON", e);
        } catch (Exception e) {
            Log.e(TAG, "[LoginXJ] Unexpected error in loginFail", e);
        }
    }

    /**
     * Asks the SDK to log out on the main thread; it neither clears user nor tells the page, which
     * noticeGameLogout does.
     */
    public void jsToLogout() {
        TaskManager.executeMainThread(SdkFunction::logout);
    }
    
    /**
     * The ToJsLogout event is posted before user.clear so its userId is the account being logged
     * out; clearing first would make put drop the userId key.
     */
    public void noticeGameLogout() {
        TaskManager.executeMainThread(() -> {
            JSONObject data = new JSONObject();
            try {
                data.put("result", 1);
                data.put("userId", user.getUserId());
                
                Log.i(TAG, "[LoginXJ] 用户登出 - UID: " + user.getUserId());
                EventBus.getDefault().post(new EventParam(EventParam.EventType.ToJsLogout, data));
                
                // 清理用户数据
                user.clear();
            } catch (JSONException e) {
                Log.e(TAG, "[LoginXJ] Failed to create logout JSON", e);
            }
        });
    }

    public String jsToGetChannelName() {
        return SdkFunction.getChannelName();
    }
    
    /**
     * Unlike most bridge methods, this runs on the caller's thread. game_name, level, vip and
     * server_name are packed into one JSON string, while uid and role_name go as separate
     * arguments; any missing key becomes an empty string.
     */
    public void jsToStartChatWeb(JSONObject data) {
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot start chat");
            return;
        }
        
        try {
            JSONObject chatData = new JSONObject();
            chatData.put("game_name", data.optString("game_name"));
            chatData.put("level", data.optString("level"));
            chatData.put("vip", data.optString("vip"));
            chatData.put("server_name", data.optString("server_name"));
            
            SdkFunction.startChatWeb(activity, chatData.toString(), 
                data.optString("uid"), data.optString("role_name"));
        } catch (JSONException e) {
            Log.e(TAG, "[LoginXJ] Failed to start chat web", e);
        }
    }
    
    public void jsToShowTip(String msg) {
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot show tip");
            return;
        }
        
        // The Toast needs a Looper thread, so it is posted to the main thread with the activity
        // captured above.
        TaskManager.executeMainThread(() -> 
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show());
    }
    
    /**
     * Runs on the caller's thread and writes the value to the log in full.
     */
    public void jsToSaveData(String key, String value) {
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot save data");
            return;
        }
        
        Utils.saveData(activity, key, value);
        Log.i(TAG, "[LoginXJ] Saved data for key '" + key + "': " + value);
    }
    
    /**
     * Returns "0" when no activity is set; otherwise it returns whatever Utils.getData gives for
     * the key, unchanged.
     */
    public String jsToGetData(String key) {
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot get data");
            return "0";
        }
        
        String data = Utils.getData(activity, key);
        Log.d(TAG, "[LoginXJ] Retrieved data for key '" + key + "': " + data);
        return data;
    }
    
    public boolean jsToIsChannelExit() {
        return SdkFunction.isChannelExit();
    }
    
    /**
     * A type of 0 quits at once. Any other value shows the channel's exit dialog and quits only
     * from onConfirm, while onCancel leaves the game running. The activity check here only refuses
     * early; quitApp checks again when it runs.
     */
    public void jsToExitGame(int type) {
        if (getActivity() == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot exit game");
            return;
        }
        
        TaskManager.executeMainThread(() -> {
            Log.i(TAG, "[LoginXJ] 退出游戏 - 类型: " + type);
            
            if (type != 0) {
                // 显示渠道退出对话框
                Log.i(TAG, "[LoginXJ] 退出游戏 - 显示渠道退出对话框");
                SdkFunction.exit(new ExitListener() {
                    @Override
                    public void onConfirm() {
                        Log.i(TAG, "[LoginXJ] 用户确认退出");
                        quitApp();
                    }
                    
                    @Override
                    public void onCancel() {
                        Log.d(TAG, "[LoginXJ] 用户取消退出");
                    }
                });
            } else {
                Log.i(TAG, "[LoginXJ] 用户确认退出");
                quitApp();
            }
        });
    }

    public void showDefaultExitDialog() {
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot show exit dialog");
            return;
        }
        showDefaultExitDialog(activity);
    }

    /**
     * The dialog is built and shown directly, not posted, so this must be called on the UI thread.
     * Confirm calls quitApp, while cancel, back or an outside touch only closes the dialog,
     * because it is cancelable.
     */
    public void showDefaultExitDialog(MainActivity activity) {
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot show exit dialog");
            return;
        }
        
        Log.i(TAG, "[LoginXJ] 显示系统默认退出对话框");
        
        new AlertDialog.Builder(activity)
            .setTitle("退出游戏")
            .setMessage("你确定退出游戏吗？")
            .setPositiveButton("确定退出", (dialog, which) -> {
                Log.i(TAG, "[LoginXJ] 系统默认-用户确认退出");
                quitApp();
            })
            .setNegativeButton("取消", (dialog, which) -> {
                Log.d(TAG, "[LoginXJ] 系统默认-用户取消退出");
                dialog.dismiss();
            })
            .setCancelable(true)
            .show();
    }
    
    /**
     * Copies seven fields from data into a new object under the same keys, so a missing key is
     * sent as an empty string instead of being left out. The success log only means
     * channelRegister returned without throwing.
     */
    public void jsToChannelRegister(JSONObject data) {
        TaskManager.executeMainThread(() -> {
            String uid = data.optString("uid");
            String account = data.optString("account");
            String mobile = data.optString("phone");
            String realName = data.optString("real_name");
            String idCard = data.optString("idcard");
            String channel = data.optString("channel");
            String registerTime = data.optString("register_time");
            
            JSONObject gameData = new JSONObject();
            try {
                gameData.put("uid", uid);
                gameData.put("account", account);
                gameData.put("channel", channel);
                gameData.put("phone", mobile);
                gameData.put("real_name", realName);
                gameData.put("idcard", idCard);
                gameData.put("register_time", registerTime);
                
                GameFunction.INSTANCE.channelRegister(gameData);
                Log.i(TAG, "[LoginXJ] 渠道注册成功 - UID: " + uid);
            } catch (JSONException e) {
                Log.e(TAG, "[LoginXJ] Failed to create channel register JSON", e);
            }
        });
    }
    
    /**
     * Copies all seventeen role fields under their own keys into the map passed to uploadRole.
     * Every key is present, holding an empty string when data lacks it, and keys not in this list
     * are dropped. Success is logged as soon as uploadRole returns.
     */
    public void jsToSubUserInfo(JSONObject data) {
        TaskManager.executeMainThread(() -> {
            String serverId = data.optString("server_id");
            String serverName = data.optString("server_name");
            String roleId = data.optString("role_id");
            String roleName = data.optString("role_name");
            String level = data.optString("level");
            String balanceId = data.optString("balanceid");
            String balanceName = data.optString("balancename");
            String balanceNum = data.optString("balancenum");
            String vip = data.optString("vip");
            String power = data.optString("power");
            String gender = data.optString("gender");
            String professionId = data.optString("professionid");
            String profession = data.optString("profession");
            String turnLevel = data.optString("turn_level");
            String type = data.optString("type");
            String partyId = data.optString("partyid");
            String partyName = data.optString("partyname");
            
            Map params = new HashMap<>();
            params.put("server_id", serverId);
            params.put("server_name", serverName);
            params.put("role_id", roleId);
            params.put("role_name", roleName);
            params.put("level", level);
            params.put("balanceid", balanceId);
            params.put("balancename", balanceName);
            params.put("balancenum", balanceNum);
            params.put("vip", vip);
            params.put("power", power);
            params.put("gender", gender);
            params.put("professionid", professionId);
            params.put("profession", profession);
            params.put("turn_level", turnLevel);
            params.put("type", type);
            params.put("partyid", partyId);
            params.put("partyname", partyName);
            
            SdkFunction.uploadRole(params);
            
            Log.i(TAG, "[LoginXJ] 角色信息上报成功 - 类型: " + type + 
                ", 角色: " + roleName + ", 等级: " + level);
        });
    }
    
    /**
     * Both exit paths, jsToExitGame and the default dialog, end here. It clears user, asks the
     * activity to finish, then ends the process with System.exit(0) without waiting for the finish
     * to complete.
     */
    public void quitApp() {
        MainActivity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "[LoginXJ] Activity is null, cannot quit app");
            return;
        }
        
        Log.i(TAG, "[LoginXJ] 应用退出中...");
        user.clear();
        activity.finish();
        System.exit(0);
    }
    
    // 资源清理方法
    public void cleanup() {
        // Drops both weak references; after this, methods that need the activity or WebView log
        // and return until setActivity and setWebView are called again. The singleton itself
        // stays.
        user.clear();
        activityRef = null;
        webViewRef = null;
        Log.i(TAG, "[LoginXJ] 资源清理完成");
    }
    
    /**
     * Returns the live shared object, not a copy, so it is emptied whenever user is cleared.
     */
    public UserInfo getUserInfo() {
        return user;
    }
}
