/*
 * Tests the game WebView client's request interception against a local HttpServer. The server
 * answers every path with the text body of followed by the path, or with 404 when the path
 * contains missing. Requests are built by hand and passed straight to shouldInterceptRequest; a
 * null result leaves the fetch to the WebView. Each test first waits for MainAplication's
 * background task, which initialises the web cache.
 */
package com.pritario.h5game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The page's static files through the game WebView's client, against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class WebCacheTest extends GameScreenTestBase {
    private HttpServer server;
    private String origin;
    private WebViewClient client;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port; the chosen port is read back into origin.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("body of " + path).getBytes(StandardCharsets.UTF_8);
            // Any path containing missing gets 404, which the client must neither keep nor serve.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        // The client that MainActivity installed on the WebView.
        client = shadowOf(webView).getWebViewClient();
        AppStartTest.awaitAppBackgroundTask();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private WebResourceResponse get(String path) {
        return client.shouldInterceptRequest(webView, request("GET", origin + path));
    }

    private static WebResourceRequest request(String method, String url) {
        // Supplies the URL and method, with fixed answers for the rest: not the main frame, no
        // redirect, no gesture and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return method;
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private static byte[] body(WebResourceResponse response) throws IOException {
        // Fails unless the status is 200, then reads the whole body stream.
        assertEquals(200, response.getStatusCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    @Test
    public void filesAreFetchedKeptAndServedAgainWithCorsUnderH32() throws Exception {
        byte[] png = "body of /h32/img/hero.png".getBytes(StandardCharsets.UTF_8);
        WebResourceResponse first = get("/h32/img/hero.png");
        assertArrayEquals(png, body(first));
        // Files under /h32 are served with CORS origin *.
        assertEquals("*", first.getResponseHeaders().get("Access-Control-Allow-Origin"));

        // Uses the older overload that takes a plain URL string, which implies GET. A file outside
        // /h32 gets no CORS header.
        WebResourceResponse sound = client.shouldInterceptRequest(webView, origin + "/sound/bgm.mp3");
        assertArrayEquals("body of /sound/bgm.mp3".getBytes(StandardCharsets.UTF_8), body(sound));
        assertNull(sound.getResponseHeaders().get("Access-Control-Allow-Origin"));

        // With the server stopped, the same file can only come from the cache. It must keep its
        // CORS header and report the MIME type image/png.
        server.stop(0);
        WebResourceResponse again = get("/h32/img/hero.png");
        assertArrayEquals(png, body(again));
        assertEquals("*", again.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertEquals("image/png", again.getMimeType());
    }

    @Test
    public void whatIsNotCachedPassesThrough() {
        // HTML, the login page, an .mp4 file, a 404 response and a POST all return null, so the
        // WebView fetches them itself.
        assertNull(get("/h32/index.html"));
        assertNull(get("/login/login"));
        assertNull(get("/h32/intro.mp4"));
        assertNull(get("/h32/missing.png"));
        assertNull(client.shouldInterceptRequest(webView, request("POST", origin + "/h32/img/hero.png")));
    }
}
