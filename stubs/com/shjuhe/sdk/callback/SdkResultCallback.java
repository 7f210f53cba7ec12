// Stand-in for the channel SDK's result callback (the real SDK is served by no registry here).
package com.shjuhe.sdk.callback;

/**
 * Receives every result of the SDK: sign-in 0/1/2, pay 3/4/5, sign-out 7, account cancelled 997.
 */
public interface SdkResultCallback {
    void onResult(int code, String message, String advData);
}
