// Stand-in for the channel SDK's Application (the real SDK is served by no registry here).
package com.jhchannel;

import android.app.Application;

/**
 * The Application that the game's application extends; the stand-in adds nothing to it.
 */
public class SHSdkApplication extends Application {
}
