package com.rallavio.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderProxyTest {
    private final Page page = new Page();
    private final HttpServer server = Page.server(exchange -> {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (path.startsWith("/r/")) {
            int left = Integer.parseInt(path.substring(3));
            // /r/N points to /r/(N-1) and /r/0 points to /file, so /r/4 reaches the file after
            // five redirects and /r/5 after six.
            exchange.getResponseHeaders().set("Location", left == 0 ? "/file" : "/r/" + (left - 1));
            Page.reply(exchange, 302, null, new byte[0]);
        } else if (path.equals("/ftp")) {
            // A redirect to a scheme other than HTTP, which the proxy must refuse with 502.
            exchange.getResponseHeaders().set("Location", "ftp://127.0.0.1/file");
            Page.reply(exchange, 302, null, new byte[0]);
        } else if (path.equals("/file") && range != null) {
            // The Range value is never read: any Range header gets the fixed bytes 1-2 of "hello"
            // with 206, which is enough to see the proxy forward both the header and the partial
            // reply.
            exchange.getResponseHeaders().set("Content-Range", "bytes 1-2/5");
            Page.reply(exchange, 206, "text/plain", "el".getBytes());
        } else if (path.equals("/file")) {
            Page.reply(exchange, 200, "text/plain", "hello".getBytes());
        } else if (path.equals("/gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            // Closing the GZIPOutputStream before toByteArray writes the gzip trailer; the body
            // goes out compressed under Content-Encoding, so the proxy has to inflate it.
            try (GZIPOutputStream output = new GZIPOutputStream(zipped)) { output.write("unzipped".getBytes()); }
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            Page.reply(exchange, 200, "text/plain", zipped.toByteArray());
        } else if (path.equals("/hls/list.m3u8")) {
            // Holds a relative key URI, a data: map URI and a relative segment, so the test can
            // tell which references get rewritten.
            Page.reply(exchange, 200, "application/x-mpegURL", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\n#EXT-X-MAP:URI=\"data:text/plain,x\"\n#EXTINF:10,\nseg1.ts\n".getBytes());
        } else if (path.equals("/big.m3u8")) {
            // Three MiB of zero bytes under a playlist type; the proxy must answer it with 502.
            Page.reply(exchange, 200, "application/vnd.apple.mpegurl", new byte[3 * 1024 * 1024]);
        } else {
            Page.reply(exchange, 404, "text/plain", "gone".getBytes());
        }
    });

    /**
     * Exists only to declare Exception: field initializers run inside the constructor, so any
     * checked exception from Page or Page.server must be declared here.
     */
    public ProviderProxyTest() throws Exception {}

    @After
    public void stop() { server.stop(0); }

    private String address(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    /**
     * Puts the target, URL-encoded, into the url query value, wraps the result in a minimal GET
     * request and calls shouldInterceptRequest directly; a null result means the client left the
     * request to the WebView.
     */
    private WebResourceResponse request(String path, String target, Map<String, String> headers) throws Exception {
        Uri url = Uri.parse("https://localhost" + path + "?url=" + URLEncoder.encode(target, "UTF-8"));
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
        return shadowOf(page.webView).getWebViewClient().shouldInterceptRequest(page.webView, request);
    }

    private WebResourceResponse proxy(String target) throws Exception { return request("/api/public/proxy", target, Map.of()); }

    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void answersFilesRangesAndGzip() throws Exception {
        WebResourceResponse file = proxy(address("/file"));
        assertEquals(200, file.getStatusCode());
        assertEquals("text/plain", file.getMimeType());
        assertEquals("hello", body(file));
        // The 206 status and the Content-Range header must come back unchanged.
        WebResourceResponse part = request("/api/public/proxy", address("/file"), Map.of("Range", "bytes=1-2"));
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 1-2/5", part.getResponseHeaders().get("Content-Range"));
        assertEquals("el", body(part));
        WebResourceResponse gzip = proxy(address("/gzip"));
        assertEquals("unzipped", body(gzip));
        // A Content-Length would give the compressed size, which no longer matches the inflated
        // body.
        assertFalse(gzip.getResponseHeaders().containsKey("Content-Length"));
    }

    @Test
    public void followsAtMostFiveRedirectsToHttpOnly() throws Exception {
        // /r/4 takes five hops and still returns the file; /r/5 needs a sixth hop and gets 502.
        assertEquals("hello", body(proxy(address("/r/4"))));
        WebResourceResponse tooMany = proxy(address("/r/5"));
        assertEquals(502, tooMany.getStatusCode());
        assertEquals("The provider redirected too many times.", body(tooMany));
        assertEquals(502, proxy(address("/ftp")).getStatusCode());
    }

    @Test
    public void rewritesManifestsThroughTheProxy() throws Exception {
        WebResourceResponse manifest = proxy(address("/hls/list.m3u8"));
        assertEquals("application/vnd.apple.mpegurl", manifest.getMimeType());
        String text = body(manifest);
        // key.bin is resolved against the playlist's folder /hls/ and routed back through the
        // proxy as an encoded absolute address; seg1.ts is handled the same way on its own line.
        assertTrue(text, text.contains("URI=\"/api/public/proxy?url=" + URLEncoder.encode(address("/hls/key.bin"), "UTF-8") + "\""));
        assertTrue(text, text.contains("\n/api/public/proxy?url=" + URLEncoder.encode(address("/hls/seg1.ts"), "UTF-8") + "\n"));
        assertTrue(text, text.contains("URI=\"data:text/plain,x\""));
        assertEquals(502, proxy(address("/big.m3u8")).getStatusCode());
    }

    @Test
    public void reportsProviderFailures() throws Exception {
        String message = "Unable to connect to the provider. Check the server address, internet connection, and any required VPN.";
        // A file: target gets the same body as a refused connection; only the body is checked
        // here.
        assertEquals(message, body(proxy("file:///etc/hosts")));
        int closed;
        // Binding port 0 and then closing the socket leaves a loopback port with no listener.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) { closed = socket.getLocalPort(); }
        WebResourceResponse refused = proxy("http://127.0.0.1:" + closed + "/file");
        assertEquals(502, refused.getStatusCode());
        assertEquals(message, body(refused));
        // A provider's error status passes through with its own body instead of becoming 502.
        WebResourceResponse missing = proxy(address("/missing"));
        assertEquals(404, missing.getStatusCode());
        assertEquals("gone", body(missing));
        WebResourceResponse other = request("/api/public/other", address("/file"), Map.of());
        assertNull(other);
    }
}
