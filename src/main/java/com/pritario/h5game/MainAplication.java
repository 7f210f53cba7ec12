/*
 * Application subclass that prepares process-wide state before any activity runs. It stores the
 * application context in a static field, starts a background task that configures and enables a
 * WebView cache interceptor, then initialises the channel SDK on the main thread. Cache setup and
 * SDK init run at the same time, so nothing here waits for the interceptor to be ready.
 */
package com.pritario.h5game;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.jhchannel.SHSdkApplication;
import com.shjuhe.sdk.ChannelSdk;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;
import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

public class MainAplication extends SHSdkApplication {

    /**
     * Set in onCreate and read through getContextObject; it stays null until Application.onCreate
     * has run.
     */
    static Context context;
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // AsyncTask runs doInBackground on a worker thread, so initSDK below starts without
        // waiting for the cache to be configured.
        new InitAsyncTask().execute();
        initSDK();
    }

    private void initSDK() {
        ChannelSdk.getInstance().init(this);
    }
    public static Context getContextObject() {
        return context;
    }
    private class InitAsyncTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String[] strings) {
            WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(MainAplication.this);
            // The cache lives in the app's internal files directory and is capped at 1024 * 1024 *
            // 1000 = 1,048,576,000 bytes.
            builder.setCachePath(getFilesDir()).setCacheSize(1024 * 1024 * 1000);
            builder.setAssetsDir("static");
            // mp3 files are cached but not treated as media
            CacheExtensionConfig config = new CacheExtensionConfig() {
                @Override
                public boolean isMedia(String ext) {
                    // The match trims and lowercases, so " MP3 " also counts; null or empty
                    // extensions fall through to the default rule.
                    if (!TextUtils.isEmpty(ext) && ext.toLowerCase().trim().equals("mp3")) {
                        return false;
                    }
                    return super.isMedia(ext);
                }
            };
            // 增加json后缀的默认缓存
            config.addExtension("json");
            config.addExtension("fnt");
            config.addExtension("cfg");
            config.addExtension("data");
            config.addExtension("mp3");
            config.addExtension("png");
            config.addExtension("jpg");
            builder.setCacheExtensionConfig(config);
            // 初始化缓存拦截器
            WebViewCacheInterceptorInst.getInstance().init(builder);
            //强制模式，不管有没有网络都读缓存
            WebViewCacheInterceptorInst.getInstance().enableForce(true);
            return null;
        }
    }
}
