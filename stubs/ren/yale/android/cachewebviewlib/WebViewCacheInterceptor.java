// Stand-in for the web cache library's interceptor (the library is served by no registry here): a
// small working replacement that serves cacheable files from the assets, a cache folder or the
// network.
package ren.yale.android.cachewebviewlib;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

public class WebViewCacheInterceptor {
    private static final String TAG = "WebViewCache";

    private final Context context;
    private final File cacheDir;
    private final long cacheSize;
    private final String assetsDir;
    private final CacheExtensionConfig config;

    WebViewCacheInterceptor(Builder builder) {
        context = builder.context;
        cacheDir = new File(builder.cachePath, "webview_cache");
        cacheSize = builder.cacheSize;
        assetsDir = builder.assetsDir;
        config = builder.config;
        Log.i(TAG, "init: " + cacheDir);
    }

    /**
     * A GET of a cacheable, non-media http(s) file: from the assets, then (forced) the cache
     * folder, then the network, whose body is kept. Anything else: null.
     */
    WebResourceResponse intercept(String url, boolean force) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String path = uri.getPath();
        if (path == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return null;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (!config.canCache(ext)) {
            return null;
        }
        try {
            return response(ext, context.getAssets().open(assetsDir + path));
        } catch (IOException notInAssets) {
            // not shipped with the app
        }
        File file = new File(cacheDir, key(url));
        try {
            if (force && file.isFile()) {
                return response(ext, new FileInputStream(file));
            }
            byte[] body = fetch(url);
            if (body == null) {
                return null;
            }
            store(file, body);
            return response(ext, new ByteArrayInputStream(body));
        } catch (IOException e) {
            Log.w(TAG, "fetch failed: " + url, e);
            return null;
        }
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Keeps the body, then removes the oldest files while the folder is larger than the cache size.
     */
    private synchronized void store(File file, byte[] body) throws IOException {
        cacheDir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(body);
        }
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File each : files) {
            total += each.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && total > cacheSize; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private static String key(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static WebResourceResponse response(String ext, InputStream data) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mime == null) {
            mime = URLConnection.guessContentTypeFromName("file." + ext);
        }
        return new WebResourceResponse(mime != null ? mime : "application/octet-stream", null, 200, "OK",
                new HashMap<>(), data);
    }

    public static class Builder {
        private final Context context;
        private File cachePath;
        private long cacheSize;
        private String assetsDir = "";
        private CacheExtensionConfig config = new CacheExtensionConfig();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setCachePath(File cachePath) {
            this.cachePath = cachePath;
            return this;
        }

        public Builder setCacheSize(long cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }

        public Builder setAssetsDir(String assetsDir) {
            this.assetsDir = assetsDir;
            return this;
        }

        public Builder setCacheExtensionConfig(CacheExtensionConfig config) {
            this.config = config;
            return this;
        }
    }
}

