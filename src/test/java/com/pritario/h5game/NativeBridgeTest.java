/*
 * Calls window.Native methods as the page would, then drains the main looper and checks the effect
 * in one of three places. The first is the javascript: URL the WebView last loaded, read with
 * pageReceived. The second is the JSON the channel SDK logged under tag ChannelSdk, read with
 * sdkReceived. The third is dialogs, toasts and process state recorded by Robolectric shadows.
 * Tests that need a user sign in first through signIn, which fills in and confirms the SDK's
 * account dialog.
 */
package com.pritario.h5game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.EditText;

import com.pritario.h5game.activity.XieYiActivity;
import com.pritario.h5game.sdk.LoginXJ;
import com.shjuhe.sdk.SdkFunction;

import java.time.Duration;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The game screen, then the page's calls on window.Native in it.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeBridgeTest extends GameScreenTestBase {

    /**
     * The most recent dialog shown in this test, or null if there was none.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clicks the button, then drains the looper so effects posted by its handler, such as a page
     * call, are visible.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Opens the sign-in dialog, types the account into its custom view, and confirms. This assumes
     * that custom view is the EditText itself.
     */
    private void signIn(String account) {
        page.jsToLoginSDK();
        idle();
        ((EditText) shadowOf(dialog()).getView()).setText(account);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * The JSON that the channel SDK stand-in logged after the given prefix, last one first.
     */
    private static JSONObject sdkReceived(String prefix) throws JSONException {
        // Scans from the newest entry backward, so the latest payload wins when a call repeats.
        // The JSON must follow the prefix directly.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ChannelSdk");
        for (int i = logs.size() - 1; i >= 0; i--) {
            if (logs.get(i).msg.startsWith(prefix)) {
                return new JSONObject(logs.get(i).msg.substring(prefix.length()));
            }
        }
        throw new AssertionError("the SDK got no " + prefix);
    }

    private static JSONObject fields(String... keys) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : keys) {
            // Each value is the key followed by -值, a single quote and a double quote. A non-ASCII
            // character and both quote kinds must survive every hop unchanged.
            json.put(key, key + "-值'\"");
        }
        return json;
    }

    private static void assertForwarded(JSONObject sent, JSONObject received) throws JSONException {
        // Equal key counts plus equal string values per key mean that an added or dropped field
        // fails the check; key order is not compared.
        assertEquals(sent.length(), received.length());
        for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(key, sent.getString(key), received.getString(key));
        }
    }

    @Test
    public void gameScreenAddsTheBridgeAndLoadsTheGame() {
        assertNotNull(page);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // At start-up, the game's login page is the last URL loaded.
        assertEquals("https://game.example/login/login", lastUrl());
    }

    @Test
    public void signInReachesThePageAsLoginSdk() throws Exception {
        // An account containing a double quote, a single quote and a backslash checks that the
        // JSON text sent to the page is escaped and reads back unchanged.
        signIn("a\"b'c\\d");
        JSONObject success = pageReceived("loginSDK");
        assertEquals(1, success.getInt("result"));
        assertEquals("a\"b'c\\d", success.getString("userId"));
        assertFalse(success.getString("token").isEmpty());
        assertEquals(LoginXJ.getInstance().getUserInfo().getToken(), success.getString("token"));

        // An empty account gives a failure reply that holds only result 0, without userId or
        // token.
        signIn("");
        JSONObject failure = pageReceived("loginSDK");
        assertEquals(0, failure.getInt("result"));
        assertEquals(1, failure.length());

        // Cancelling the dialog must send nothing to the page, so the last URL stays as it was.
        String before = lastUrl();
        page.jsToLoginSDK();
        idle();
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(before, lastUrl());
    }

    @Test
    public void signOutAndAccountSwitchTellThePageAndClearTheUser() throws Exception {
        // Both calls get the same check: sign in, call, expect receiveLogout carrying the old
        // userId, and expect LoginXJ's user id to be cleared to null.
        for (Runnable call : new Runnable[] {page::jsToLogout, page::jsToAccountSwitch}) {
            signIn("player1");
            call.run();
            idle();
            JSONObject answer = pageReceived("receiveLogout");
            assertEquals(1, answer.getInt("result"));
            assertEquals("player1", answer.getString("userId"));
            assertNull(LoginXJ.getInstance().getUserInfo().getUserId());
        }
    }

    @Test
    public void accountSwitchSupportReachesThePage() throws Exception {
        page.jsToIsSupportAccountSwitch();
        idle();
        // Compared with what the SDK itself reports, so the test holds whichever answer the SDK
        // gives.
        assertEquals(SdkFunction.isSupportAccountSwitch(), pageReceived("isSupportAccountSwitch").getBoolean("result"));
    }

    @Test
    public void payHandsTheElevenFieldsToTheSdkWhichAnswersUnpaid() throws Exception {
        // Ten fields from the page; the SDK receives eleven because notify_url is added as an
        // empty string.
        JSONObject order = fields("role_id", "role_name", "server_id", "server_name", "level", "order",
                "amount", "product_id", "product_name", "extend");
        page.jsToShowRecharge(order.toString());
        idle();
        JSONObject received = sdkReceived("pay: ");
        // remove returns the value and drops the key, so the remaining ten are then compared
        // exactly.
        assertEquals("", received.remove("notify_url"));
        assertForwarded(order, received);
        // The payment attempt ends in a logged failure under tag JSDK.
        assertTrue(logged("JSDK", "[SdkInitializer] 支付失败"));
    }

    @Test
    public void roleReportRegisterForumAndChatReachTheSdk() throws Exception {
        JSONObject role = fields("server_id", "server_name", "role_id", "role_name", "level", "balanceid",
                "balancename", "balancenum", "vip", "power", "gender", "professionid", "profession", "turn_level",
                "type", "partyid", "partyname");
        page.jsToSubUserInfo(role.toString());
        idle();
        assertForwarded(role, sdkReceived("uploadRole: "));

        JSONObject register = fields("uid", "account", "phone", "real_name", "idcard", "channel", "register_time");
        page.jsToChannelRegister(register.toString());
        idle();
        assertForwarded(register, sdkReceived("channelRegister: "));

        page.jsToOpenForum("{\"appName\":\"g\",\"roleId\":\"7\",\"roleName\":\"n\",\"serverName\":\"s\"}");
        idle();
        // Forum fields reach the SDK as flattened key=value pairs in a fixed order, not as JSON.
        assertTrue(logged("ChannelSdk", "openForum: appName=g roleId=7 roleName=n serverName=s"));

        JSONObject chat = fields("game_name", "level", "vip", "server_name");
        // uid and role_name are logged separately after the JSON of the other four fields. There
        // is no idle before the assert, so the forwarding happens during the call itself.
        page.jsToStartChatWeb(new JSONObject(chat.toString()).put("uid", "u1").put("role_name", "n").toString());
        assertTrue(logged("ChannelSdk", "startChatWeb: " + chat + " uid=u1 role_name=n"));
    }

    @Test
    public void accountCancellationNamesTheSignedInUserAndCancelKeepsTheGame() throws Exception {
        signIn("player1");
        JSONObject role = fields("role_name", "server_id", "server_name", "level");
        page.jsToOpenCancellation(role.toString());
        idle();
        JSONObject received = sdkReceived("openCancellation: ");
        // uid comes from the signed-in user, not from the page's fields.
        assertEquals("player1", received.remove("uid"));
        assertForwarded(role, received);
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("player1"));

        // Cancelling the confirmation keeps both the screen and the signed-in user.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertEquals("player1", LoginXJ.getInstance().getUserInfo().getUserId());
    }

    @Test
    public void withdrawingConsentEndsTheProcessAndTheNextStartAsksAgain() {
        ActivityController<XieYiActivity> privacy = Robolectric.buildActivity(XieYiActivity.class).setup();
        // Consent is given first so that the withdrawal has something to undo.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        page.jsToCancelPrivacy();
        // The process is killed after a 100 ms delay: at 99 ms it is still alive, and one more
        // millisecond kills it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        ShadowAlertDialog.reset();
        // A fresh XieYiActivity must show the consent dialog again, which proves the stored
        // consent was cleared.
        ActivityController<XieYiActivity> next = Robolectric.buildActivity(XieYiActivity.class).setup();
        assertTrue(dialog().isShowing());
        // These controllers are not managed by the base class, so they are torn down here.
        privacy.pause().stop().destroy();
        next.pause().stop().destroy();
    }

    @Test
    public void tipShowsAToast() {
        page.jsToShowTip("体力不足");
        idle();
        assertEquals("体力不足", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedDataIsReadBackAlsoByANewGameScreen() {
        page.jsToSaveData("level", "12");
        assertEquals("12", page.jsToGetData("level"));
        // A key that was never saved reads as "0", not null.
        assertEquals("0", page.jsToGetData("never-saved"));

        // Rebuilding the screen, including a new bridge object, shows the value lives in storage
        // rather than in the object.
        controller.pause().stop().destroy();
        startGameScreen();
        assertEquals("12", page.jsToGetData("level"));
    }

    @Test
    public void channelFactsAreReturnedToThePage() {
        assertEquals(SdkFunction.getChannelName(), page.jsToGetChannelName());
        assertEquals(SdkFunction.isChannelExit(), page.jsToIsChannelExit());
    }

    @Test
    public void exitDialogsCancelledLeaveTheGameRunning() {
        // The page's exit request with type 1 opens a dialog; cancelling it logs the cancel and
        // leaves the activity running.
        page.jsToExitGame(1);
        idle();
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(logged("JSDK", "[LoginXJ] 用户取消退出"));
        assertFalse(activity.isFinishing());

        ShadowAlertDialog.reset();
        // Back is consumed (onKeyDown returns true) and shows MainActivity's own exit confirmation
        // instead of finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog own = dialog();
        assertEquals("你确定退出游戏吗？", shadowOf(own).getMessage().toString());
        press(own, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(own.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void downloadOpensTheUrl() {
        String url = "https://game.example/client.apk";
        // Starting a download must hand the URL to another app through an ACTION_VIEW intent.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", "", "application/octet-stream", 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(url), intent.getData());
    }

    @Test
    public void commonToCallJsEscapesTheParameter() {
        // A quote becomes backslash-quote, a backslash is doubled, and a newline becomes
        // backslash-n, so the argument stays a single-quoted JavaScript literal.
        LoginXJ.getInstance().commonToCallJS("onTip", "it's C:\\dir\nnext");
        idle();
        assertEquals("javascript:onTip('it\\'s C:\\\\dir\\nnext')", lastUrl());
    }

    @Test
    public void lifecycleAndLaunchesReachTheChannelSdk() {
        controller.saveInstanceState(new Bundle());
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        // The orientation is flipped from whatever it currently is, so the configuration really
        // changes.
        turned.orientation = turned.orientation == Configuration.ORIENTATION_PORTRAIT
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(turned);
        controller.newIntent(new Intent());
        activity.startActivity(new Intent(Intent.ACTION_VIEW));
        activity.startActivity(new Intent(Intent.ACTION_VIEW), null);
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW), 1);
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW), 1, null);
        shadowOf(activity).receiveResult(new Intent(Intent.ACTION_VIEW), Activity.RESULT_OK, new Intent());
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        controller.windowFocusChanged(true);
        // Restarting and resuming produces onRestart and a second onStart and onResume before the
        // final teardown.
        controller.pause().stop().restart().resume().pause().stop().destroy();
        for (String hook : new String[] {"onStart", "onResume", "onSaveInstanceState", "onConfigurationChanged",
                "onNewIntent", "startActivity", "startActivity options", "startActivityForResult",
                "startActivityForResult options", "onActivityResult", "onRequestPermissionsResult",
                "onWindowFocusChanged", "onPause", "onStop", "onRestart", "onDestroy"}) {
            // Each hook must appear as an exact message of the form hook: followed by its name.
            assertTrue(hook, ShadowLog.getLogsForTag("ChannelSdk").stream().anyMatch(item -> item.msg.equals("hook: " + hook)));
        }
    }

    @Test
    public void keyboardFocusOnTouchAndImmersiveMode() {
        Display display = ShadowDisplay.getDefaultDisplay();
        int full = webView.getRootView().getHeight();
        // Halving the display height shrinks the visible frame by full/2, which is more than
        // full/4, so the WebView's height becomes full/2. Restoring the display makes the
        // difference 0, so MATCH_PARENT, the height recorded at setup, comes back.
        shadowOf(display).setHeight(full / 2);
        // Layout listeners run only when a layout is dispatched, so the test triggers one.
        webView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full / 2, webView.getLayoutParams().height);
        shadowOf(display).setHeight(full);
        webView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().height);

        View touched = new View(activity);
        touched.setFocusableInTouchMode(true);
        View.OnTouchListener listener = shadowOf(webView).getOnTouchListener();
        // The touch listener returns false, so the event still reaches its view. Focus is
        // requested on ACTION_UP, not on ACTION_DOWN.
        assertFalse(listener.onTouch(touched, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        assertFalse(touched.hasFocus());
        assertFalse(listener.onTouch(touched, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0)));
        assertTrue(touched.hasFocus());

        controller.windowFocusChanged(true);
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Gaining window focus sets the immersive-sticky full-screen flags; only those bits are
        // compared.
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);
    }
}
