/*
 * Passes a recharge request from the page straight to the channel SDK. jsToShowRecharge copies
 * eleven fields from the page's JSON into a map under the same keys and calls SdkFunction.pay on
 * the caller's thread. getInstance creates one shared instance on first use, and setActivity keeps
 * a strong reference to the activity.
 */
package com.pritario.h5game.sdk;

import android.app.Activity;
import android.widget.Toast;

import com.pritario.h5game.activity.MainActivity;
import com.shjuhe.sdk.SdkFunction;

import java.util.HashMap;

import org.json.JSONObject;

public class PurchaseXJ {
    static PurchaseXJ ins;
    Activity activity = null;
    private final LoginXJ login = LoginXJ.getInstance();

    public static PurchaseXJ getInstance() {
        if (ins == null) {
            ins = new PurchaseXJ();
        }
        return ins;
    }

    public void setActivity(MainActivity act) {
        activity = act;
    }

    /**
     * Every value is read with optString, so a missing key is sent as an empty string and a number
     * such as 600 as "600"; nothing is checked before pay.
     */
    public void jsToShowRecharge(JSONObject data) {
        final String roleId = data.optString("role_id");
        final String roleName = data.optString("role_name");
        final String serverId = data.optString("server_id");
        final String serverName = data.optString("server_name");
        final String level = data.optString("level");
        final String cpOrder = data.optString("order");
        final String amount = data.optString("amount");
        final String productId = data.optString("product_id");
        final String productName = data.optString("product_name");
        final String extStr = data.optString("extend");
        final String cpNotifyUrl = data.optString("notify_url");

        HashMap payParam = new HashMap<>();
        payParam.put("role_id", roleId);
        payParam.put("role_name", roleName);
        payParam.put("server_id", serverId);
        payParam.put("server_name", serverName);
        payParam.put("level", level);
        payParam.put("order", cpOrder);
        payParam.put("amount", amount);
        payParam.put("product_id", productId);
        payParam.put("product_name", productName);
        payParam.put("extend", extStr);
        payParam.put("notify_url", cpNotifyUrl);

        SdkFunction.pay(payParam);
    }

    private void showTip(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
    }
}
