// Stand-in for the channel SDK's exit listener (the real SDK is served by no registry here).
package com.shjuhe.sdk.callback;

public interface ExitListener {
    void onConfirm();

    void onCancel();
}
