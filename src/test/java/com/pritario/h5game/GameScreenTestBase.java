/*
 * Base for tests that need a running game screen. Before each test it sets up MainActivity, takes
 * the WebView as the content view's first child, and takes the object registered under the name
 * Native. After each test it destroys the screen unless the test already did. Helpers decode what
 * the page was sent from the last URL the WebView loaded and search Robolectric's captured log.
 */
package com.pritario.h5game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pritario.h5game.activity.MainActivity;
import com.pritario.h5game.x5WebView.BaseJsObject;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game screen as the app does and reads what the page receives.
 */
public abstract class GameScreenTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected BaseJsObject page;

    @Before
    public void startGameScreen() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Assumes MainActivity places the WebView directly as the content's first child; otherwise
        // the cast throws.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow records the objects passed to addJavascriptInterface, keyed by their
        // JavaScript name.
        page = (BaseJsObject) shadowOf(webView).getJavascriptInterface("Native");
        idle();
    }

    @After
    public void destroyGameScreen() {
        // Skips a second destroy when a test has already destroyed the current screen. If the test
        // then called startGameScreen again, the new screen is destroyed here.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * The JSON text that the page's function receives from javascript:window['fn']('...').
     */
    protected JSONObject pageReceived(String function) throws JSONException {
        // For loginSDK the URL must look like javascript:window['loginSDK']('...'). The prefix and
        // the final two characters, quote and parenthesis, are cut to leave the literal's body.
        String prefix = "javascript:window['" + function + "']('";
        String url = lastUrl();
        if (!url.startsWith(prefix) || !url.endsWith("')")) {
            throw new AssertionError("page not called with " + function + ": " + url);
        }
        return new JSONObject(jsString(url.substring(prefix.length(), url.length() - 2)));
    }

    /**
     * The value of a single-quoted JS string literal's body, as the page's JS engine reads it.
     */
    protected static String jsString(String literal) {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            // A backslash is dropped and the character after it is kept as is, except n, which
            // becomes a newline. For example, backslash-quote gives a quote. Other escapes such as
            // t come out as the bare letter, and a trailing lone backslash throws
            // StringIndexOutOfBoundsException.
            if (c == '\\') {
                c = literal.charAt(++i);
                value.append(c == 'n' ? '\n' : c);
            } else {
                value.append(c);
            }
        }
        return value.toString();
    }

    protected static boolean logged(String tag, String text) {
        // True if any entry under the tag contains the text anywhere in its message.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }
}
