/*
 * Builds MainActivity with Robolectric and speaks Capacitor's bridge protocol for the tests. post
 * sends a plugin call as a JSON message through the web view's androidBridge interface. answer
 * waits until the bridge evaluates script naming that callback id, then parses the argument. await
 * polls while running the main looper, and server and reply give each test a loopback HTTP server.
 */
package com.rallavio.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Drives MainActivity as its web page does: plugin calls posted to Capacitor's bridge, answers read back. */
final class Page {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final WebView webView = activity.getBridge().getWebView();
    /**
     * Callback ids count up from 1 for each Page, so they are unique only within one Page.
     */
    private int calls;

    /** Posts a call and returns its callback id. */
    String post(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++calls);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        return id;
    }

    /** Waits for the bridge's answer to the call with this callback id. */
    JSONObject answer(String id) throws Exception {
        String script = await(() -> {
            String last = shadowOf(webView).getLastEvaluatedJavascript();
            // The quotes are part of the match, so id 1 does not match a script for id 12.
            return last != null && last.contains("\"callbackId\":\"" + id + "\"") ? last : null;
        });
        // The answer is the JSON between the first '(' and the last ')' of the evaluated script.
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    /** Runs the main looper until the check gives a value; plugins and players answer from other threads. */
    static <T> T await(Callable<T> check) throws Exception {
        // 1000 rounds of about 10 ms give roughly 10 seconds of real time before timing out.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.call();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("Timed out");
    }

    JSONObject call(String plugin, String method, String options) throws Exception {
        return answer(post(plugin, method, options));
    }

    /** A loopback HTTP server for the test, answering every path with the handler. */
    static HttpServer server(HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
