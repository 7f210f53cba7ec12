/*
 * Builds and owns one WebView for an H5 game. createWebView makes the view, applies settings, and
 * installs a client that serves requests through the cachewebviewlib interceptor and a chrome
 * client that copies JavaScript console output to logcat. Responses under the asset path marker
 * get CORS headers added. Every other public method acts on the stored view and does nothing while
 * it is null, so calls made before createWebView or after destroy are skipped.
 */
package com.pritario.h5game.manager;

import android.content.Context;
import android.graphics.Color;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pritario.h5game.config.AppConfig;

import java.util.HashMap;
import java.util.Map;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

/**
 * WebView管理器
 * 负责 WebView的创建、配置和管理
 */
public class WebViewManager {
    private static final String TAG = AppConfig.TAG;
    private static final String CONSOLE_TAG = "typescript";

    /**
     * The Context is used both to construct the WebView and to find the application cache
     * directory.
     */
    private Context context;
    /**
     * This is null until createWebView runs and null again after destroy, and each public wrapper
     * checks it.
     */
    private WebView webView;

    /**
     * 构造函数
     * @param context Android上下文
     */
    public WebViewManager(Context context) {
        this.context = context;
    }

    /**
     * 创建WebView实例
     * @return 创建的WebView
     */
    public WebView createWebView() {
        Log.i(TAG, "[WebViewManager] 创建WebView");

        // The field must be assigned before configureWebView runs, because that method throws
        // while webView is null.
        webView = new WebView(context);
        configureWebView();
        setupWebViewClient();
        setupWebChromeClient();

        Log.i(TAG, "[WebViewManager] WebView创建完成");
        return webView;
    }

    /**
     * 配置WebView设置
     */
    private void configureWebView() {
        // This guard enforces the required order: createWebView assigns webView before calling
        // this method.
        if (webView == null) {
            throw new IllegalStateException("WebView must be created before configuration");
        }

        WebSettings webSettings = webView.getSettings();

        // JavaScript 相关
        webSettings.setJavaScriptEnabled(true);
        // This lets scripts call window.open without a user gesture.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // 图片加载
        webSettings.setLoadsImagesAutomatically(true);

        // 缓存和存储
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // LOAD_DEFAULT uses a cached response while it is valid and goes to the network otherwise.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);

        // 设置缓存和数据库路径
        String appCachePath = context.getApplicationContext().getCacheDir().getAbsolutePath();
        // App cache and database share the application's cache directory, taken from the
        // application context so it does not depend on which Context this manager was given.
        webSettings.setAppCachePath(appCachePath);
        webSettings.setDatabasePath(appCachePath);

        // 文件访问权限（支持本地文件加载）
        webSettings.setAllowFileAccess(AppConfig.ENABLE_FILE_ACCESS);
        webSettings.setAllowContentAccess(AppConfig.ENABLE_CONTENT_ACCESS);
        // All four flags are read from AppConfig, so file URL access is switched there. The
        // warning below is logged whatever their values are.
        webSettings.setAllowFileAccessFromFileURLs(AppConfig.ENABLE_FILE_ACCESS_FROM_FILE_URLS);
        webSettings.setAllowUniversalAccessFromFileURLs(AppConfig.ENABLE_UNIVERSAL_ACCESS_FROM_FILE_URLS);
        Log.w(TAG, "[WebViewManager] 文件URL访问已启用");

        // 混合内容模式（HTTPS页面不加载HTTP资源）
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // 背景透明
        webView.setBackgroundColor(Color.TRANSPARENT);

    }

    /**
     * 设置WebViewClient
     */
    private void setupWebViewClient() {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The interceptor returns either a response or null. Null lets the WebView fetch
                // the request itself, and CORS headers are added only to non-null responses.
                WebResourceResponse response = WebViewCacheInterceptorInst.getInstance().interceptRequest(request);

                // 为h32目录下的资源添加CORS头
                if (response != null && request.getUrl() != null) {
                    String url = request.getUrl().toString();
                    // A URL matches if /h32/ appears anywhere in it, including the query string: a
                    // URL ending in ?p=/h32/x also matches.
                    if (url.contains(AppConfig.ASSETS_RESOURCE_PATH)) {
                        addCorsHeadersIfNeeded(response, url);
                    }
                }

                return response;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // This older overload gets only the URL string, and it applies the same
                // interception and the same header rule as the request-based one.
                WebResourceResponse response = WebViewCacheInterceptorInst.getInstance().interceptRequest(url);

                // 为h32目录下的资源添加CORS头
                if (response != null && url != null && url.contains(AppConfig.ASSETS_RESOURCE_PATH)) {
                    addCorsHeadersIfNeeded(response, url);
                }

                return response;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // If image loading was switched off, it is turned back on once a page finishes
                // loading.
                if (!view.getSettings().getLoadsImagesAutomatically()) {
                    view.getSettings().setLoadsImagesAutomatically(true);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are only logged, and no retry or fallback page is loaded.
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(TAG, "[WebViewManager] WebView加载错误: " + errorCode + " - " + description + " URL: " + failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 记录SSL错误，取消加载以保持安全
                Log.e(TAG, "[WebViewManager] SSL错误: " + error.toString());
                // Cancelling the handler aborts the load on any certificate error, so the page is
                // never shown.
                handler.cancel();
            }
        });
    }

    /**
     * 设置WebChromeClient
     */
    private void setupWebChromeClient() {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                // Both console overloads log under the app tag with a typescript: prefix, and the
                // line number and source are dropped.
                Log.d(TAG, CONSOLE_TAG + ":" + message);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d(TAG, CONSOLE_TAG + ":" + consoleMessage.message());
                // Returning the superclass value keeps WebView's default handling of the message
                // as well.
                return super.onConsoleMessage(consoleMessage);
            }
        });
    }

    /**
     * 加载URL
     * @param url 要加载的URL
     */
    public void loadUrl(String url) {
        if (webView != null) {
            Log.i(TAG, "[WebViewManager] 加载URL: " + url);
            webView.loadUrl(url);
        } else {
            Log.w(TAG, "[WebViewManager] WebView未初始化");
        }
    }

    /**
     * 添加JavaScript接口
     * @param object JavaScript接口对象
     * @param name 接口名称
     */
    public void addJavaScriptInterface(Object object, String name) {
        if (webView != null) {
            // This does nothing before createWebView. The object is available to pages loaded
            // after this call, so it should be added before loadUrl.
            webView.addJavascriptInterface(object, name);
        }
    }

    /**
     * 销毁WebView
     */
    public void destroy() {
        if (webView != null) {
            try {
                Log.i(TAG, "[WebViewManager] 开始销毁WebView");

                // 停止加载
                webView.stopLoading();

                // 清除缓存和历史记录
                webView.clearCache(true);
                webView.clearHistory();

                // 移除子视图
                webView.removeAllViews();

                // 最后销毁WebView实例
                webView.destroy();
                // Clearing the field turns every later wrapper call into a no-op and makes a
                // second destroy skip this block.
                webView = null;

                Log.i(TAG, "[WebViewManager] WebView销毁完成");
            } catch (Exception e) {
                // The exception is logged and swallowed. webView is set to null only if every step
                // succeeded, so a failure partway leaves the field set.
                Log.e(TAG, "[WebViewManager] WebView销毁失败", e);
            }
        }
    }

    /**
     * 获取WebView实例
     * @return WebView实例
     */
    public WebView getWebView() {
        return webView;
    }

    /**
     * 处理暂停事件
     */
    public void onPause() {
        if (webView != null) {
            // This pauses processing such as animations and geolocation, but it does not pause
            // JavaScript.
            webView.onPause();
        }
    }

    /**
     * 处理恢复事件
     */
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * 设置触摸监听器
     * @param listener 触摸监听器
     */
    public void setOnTouchListener(View.OnTouchListener listener) {
        if (webView != null) {
            webView.setOnTouchListener(listener);
        }
    }

    /**
     * 设置下载监听器
     * @param listener 下载监听器
     */
    public void setDownloadListener(DownloadListener listener) {
        if (webView != null) {
            webView.setDownloadListener(listener);
        }
    }

    /**
     * 为WebResourceResponse添加CORS头
     */
    private void addCorsHeadersIfNeeded(WebResourceResponse response, String url) {
        if (response == null) {
            return;
        }

        Map<String, String> headers = response.getResponseHeaders();
        if (headers == null) {
            // 如果没有响应头，创建新的响应头Map
            headers = new HashMap<>();
            // With no header map from the interceptor, a new one gets all four CORS headers: any
            // origin, GET, POST and OPTIONS, any header, and a preflight cache of 86400 seconds,
            // which is one day.
            headers.put("Access-Control-Allow-Origin", "*");
            headers.put("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
            headers.put("Access-Control-Allow-Headers", "*");
            headers.put("Access-Control-Max-Age", "86400");
            response.setResponseHeaders(headers);
        } else {
            // 检查是否已经有CORS头，如果没有则添加
            if (!headers.containsKey("Access-Control-Allow-Origin") &&
                !headers.containsKey("access-control-allow-origin")) {
                // An existing map is extended only when neither exact spelling of
                // Access-Control-Allow-Origin is present, so any other casing counts as missing.
                // If the origin header already exists, the other three headers are never added.
                headers.put("Access-Control-Allow-Origin", "*");
                headers.put("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
                headers.put("Access-Control-Allow-Headers", "*");
                headers.put("Access-Control-Max-Age", "86400");
                response.setResponseHeaders(headers);
            }
        }
    }
}
