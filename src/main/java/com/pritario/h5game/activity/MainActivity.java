/*
 * Hosts the H5 game in a single WebView and bridges it to the channel SDK. onCreate runs in a
 * fixed order: SDK setup and EventBus registration, window flags, WebView creation and wiring,
 * then a delayed load of the game URL. Native-to-page messages arrive as EventParam events, which
 * are mapped to global JavaScript function names and run through loadUrl. The page calls back
 * through the object exposed as Native. Lifecycle, result, permission and launch callbacks go to
 * SdkInitializer after super, and onDestroy tears down the SDK, the subscription and the WebView
 * in that order.
 */
package com.pritario.h5game.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.pritario.h5game.common.BaseActivity;
import com.pritario.h5game.common.EventParam;
import com.pritario.h5game.config.AppConfig;
import com.pritario.h5game.manager.SdkInitializer;
import com.pritario.h5game.manager.TaskManager;
import com.pritario.h5game.manager.WebViewManager;
import com.pritario.h5game.sdk.DevInfo;
import com.pritario.h5game.utils.InputManagerUtils;
import com.pritario.h5game.x5WebView.AndroidBug5497Workaround;
import com.pritario.h5game.x5WebView.BaseJsObject;
import com.shjuhe.sdk.SdkFunction;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements DownloadListener {

    private static final String TAG = AppConfig.TAG;
    
    /**
     * Routes an event type to the name of a global function on the page. Login success and failure
     * share loginSDK, so the page must tell them apart from the arguments. Types not in this map
     * are only logged.
     */
    private static final Map<Integer, String> EVENT_TO_JS_FUNCTION = new HashMap<>();
    
    static {
        EVENT_TO_JS_FUNCTION.put(EventParam.EventType.ToJsLoginSucc, "loginSDK");
        EVENT_TO_JS_FUNCTION.put(EventParam.EventType.ToJsLoginFail, "loginSDK");
        EVENT_TO_JS_FUNCTION.put(EventParam.EventType.ToJsLogout, "receiveLogout");
        EVENT_TO_JS_FUNCTION.put(EventParam.EventType.ToJsIdentification, "onIdentification");
        EVENT_TO_JS_FUNCTION.put(EventParam.EventType.ToJsPayResult, "onPayResult");
        EVENT_TO_JS_FUNCTION.put(EventParam.EventType.ToJsExitGame, "onExitGame");
        EVENT_TO_JS_FUNCTION.put(EventParam.EventType.ToJsExitInGame, "exitInGame");
        EVENT_TO_JS_FUNCTION.put(EventParam.EventType.ToJsIsSupportAccountSwitch, "isSupportAccountSwitch");
    }

    /**
     * MAIN thread mode delivers on the UI thread, which loadUrl on a WebView requires, whatever
     * thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final EventParam event) {
        if (event == null) {
            Log.w(TAG, "[MainActivity] Received null event");
            return;
        }

        String functionName = EVENT_TO_JS_FUNCTION.get(event.getType());
        if (functionName != null) {
            // Mapped events must carry a JSONObject or null as args; null is sent to the page as
            // {}.
            callJavaScriptFunction(functionName, (JSONObject) event.getArgs());
        } else {
            Log.w(TAG, "[MainActivity] Unhandled event type: " + event.getType());
        }
    }

    private void callJavaScriptFunction(String functionName, JSONObject args) {
        // Events delivered after EventBus registration in initializeSDK but before
        // initializeWebView find no WebView and are dropped with a log line.
        if (webView == null) {
            Log.e(TAG, "[MainActivity] WebView is null, cannot call JS: " + functionName);
            return;
        }
        
        try {
            // escape the JSON argument so it fits inside a single-quoted JS string, backslashes first
            String jsCode = "javascript:window['" + functionName + "']('" +
                    (args != null ? args.toString() : "{}").replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "')";
            // For loginSDK with args {"a":"it's"}, this loads
            // javascript:window['loginSDK']('{"a":"it\'s"}'), so the page receives the JSON as a
            // string it has to parse.
            webView.loadUrl(jsCode);
            Log.d(TAG, "[MainActivity] Called JS function: " + functionName);
        } catch (Exception e) {
            Log.e(TAG, "[MainActivity] Failed to call JS: " + functionName, e);
        }
    }

    private WebView webView;
    /**
     * One-shot flag read in onResume: when true, the soft keyboard is hidden on the next resume
     * and the flag is cleared.
     */
    private boolean shouldHideSoftKeyboard = false;
    
    /**
     * Both helpers receive this activity during construction, before onCreate has run and before
     * the activity has a window.
     */
    private final WebViewManager webViewManager = new WebViewManager(this);
    private final SdkInitializer sdkInitializer = new SdkInitializer(this);

    /**
     * Static handle to the most recently created MainActivity, assigned in onCreate.
     */
    public static MainActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.i(TAG, "[MainActivity] onCreate - 开始初始化");

        instance = this;
        
        initializeSDK();
        
        initializeUI();
        
        initializeWebView();
        
        // loadGame loads into the WebView that initializeWebView creates, so it must run last.
        loadGame();
        
        Log.i(TAG, "[MainActivity] onCreate - 初始化完成");
    }

    private void initializeSDK() {
        sdkInitializer.initialize();
        
        EventBus.getDefault().register(this);
        
        DevInfo.getInstance().setActivity(this);
        
        Log.d(TAG, "[MainActivity] SDK 初始化完成");
    }

    private void initializeUI() {
        // SENSOR_LANDSCAPE allows either landscape direction, following the device sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // From API 28 the layout may extend into a display cutout on the short edges, so the game
        // can use the full landscape width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        
        Log.d(TAG, "[MainActivity] UI 配置完成");
    }

    private void initializeWebView() {
        webView = webViewManager.createWebView();
        
        webView.setBackgroundColor(Color.TRANSPARENT);
        
        setContentView(webView);
        
        AndroidBug5497Workaround.assistActivity(this);
        
        sdkInitializer.getLoginSdk().setWebView(webView);
        
        // Page scripts reach native code through window.Native.
        webViewManager.addJavaScriptInterface(new BaseJsObject(getApplicationContext(), webView), "Native");
        
        // When the finger lifts, an unfocused WebView requests focus so its page can take key and
        // text input. Returning false leaves the touch to the WebView's normal handling.
        webViewManager.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (!view.hasFocus()) {
                    view.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
                }
            }
            return false;
        });
        
        webViewManager.setDownloadListener(this);
        
        Log.d(TAG, "[MainActivity] WebView 初始化完成");
    }

    private void loadGame() {
        // The game URL is loaded on the main thread after AppConfig.GAME_LOAD_DELAY_MS, not
        // directly from onCreate.
        TaskManager.executeMainThreadDelayed(() -> {
            final String url = "https://game.example/login/login";
            Log.i(TAG, "[MainActivity] 加载游戏URL: " + url);
            webViewManager.loadUrl(url);
        }, AppConfig.GAME_LOAD_DELAY_MS);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
        // The app does not store downloads itself. The URL is handed, in a new task, to whatever
        // activity handles ACTION_VIEW, and this goes through the startActivity override so the
        // SDK is told as well.
        Uri targetUri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, targetUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here and never finishes the activity directly. Exit goes either
        // through the channel's own flow via jsToExitGame(1) or through the SDK's default exit
        // dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (SdkFunction.isChannelExit()) {
                Log.i(TAG, "[MainActivity] 渠道退出");
                sdkInitializer.getLoginSdk().jsToExitGame(1);
            } else {
                Log.i(TAG, "[MainActivity] 系统默认退出");
                sdkInitializer.getLoginSdk().showDefaultExitDialog();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        sdkInitializer.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        sdkInitializer.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        sdkInitializer.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        sdkInitializer.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdkInitializer.onResume();
        
        if (shouldHideSoftKeyboard) {
            InputManagerUtils.hideSoftKeyboard(this);
            shouldHideSoftKeyboard = false;
        }
        
        webViewManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The WebView is paused before the SDK here but resumed after it in onResume.
        webViewManager.onPause();
        sdkInitializer.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        sdkInitializer.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        Log.i(TAG, "[MainActivity] onDestroy - 开始清理资源");
        
        sdkInitializer.onDestroy();
        
        sdkInitializer.getLoginSdk().cleanup();
        
        // Unsubscribing before the WebView is destroyed keeps a late event from calling loadUrl on
        // a destroyed WebView.
        EventBus.getDefault().unregister(this);
        
        webViewManager.destroy();
        
        Log.i(TAG, "[MainActivity] onDestroy - 资源清理完成");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdkInitializer.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sdkInitializer.onNewIntent(intent);
    }

    /**
     * Each launch override calls super first, then informs the SDK; both overloads must stay
     * forwarded. The overloads without options call super's options form, so a launch does not
     * reach the SDK through both overloads.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode, null);
        sdkInitializer.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        sdkInitializer.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent, null);
        sdkInitializer.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        sdkInitializer.startActivity(intent, options);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        sdkInitializer.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        sdkInitializer.onWindowFocusChanged(hasFocus);
        // Immersive sticky fullscreen is reapplied on every focus gain, because dialogs and other
        // windows can reset the system UI flags.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
