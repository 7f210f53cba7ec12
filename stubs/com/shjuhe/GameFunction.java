// Stand-in for the channel SDK's game functions (the real SDK is served by no registry here).
package com.shjuhe;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

/**
 * Logs what it receives; the channel's register and forum services are not rebuilt.
 */
public class GameFunction {
    private static final String TAG = "ChannelSdk";
    public static final GameFunction INSTANCE = new GameFunction();

    public void channelRegister(JSONObject json) {
        Log.i(TAG, "channelRegister: " + json);
    }

    public void openForum(Activity activity, String appName, String roleId, String roleName, String serverName) {
        Log.i(TAG, "openForum: appName=" + appName + " roleId=" + roleId + " roleName=" + roleName
                + " serverName=" + serverName);
    }
}
