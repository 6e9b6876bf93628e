/*
 * Starts the Capacitor bridge with three app plugins and replaces its web view client, so the
 * page's proxy requests are fetched by one shared ProviderProxy while every other request keeps
 * Capacitor's handling. The proxy lives as long as the activity and is closed when it is
 * destroyed.
 */
package com.rallavio.iptv;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
    private final ProviderProxy proxy = new ProviderProxy();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, because the bridge is built there and
        // MainActivityTest expects all three to be found on it.
        registerPlugin(PrivateStoragePlugin.class);
        registerPlugin(PlaylistFilesPlugin.class);
        registerPlugin(NativePlaybackPlugin.class);
        super.onCreate(savedInstanceState);
        // The page's /api/public/proxy?url= requests are answered by ProviderProxy, the rest by Capacitor.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String target = uri.getQueryParameter("url");
                if (!"/api/public/proxy".equals(uri.getPath()) || target == null) return super.shouldInterceptRequest(view, request);
                // The page's Range header is passed on, so partial media reads get the provider's
                // partial answer with its status and headers.
                ProviderProxy.Result result = proxy.get(target, request.getRequestHeaders().get("Range"));
                // The reason phrase depends only on status: below 400 it is OK and otherwise
                // Error. No charset is set, so the mime string from the proxy is used as it
                // stands.
                return new WebResourceResponse(result.mime, null, result.status, result.status < 400 ? "OK" : "Error", result.headers, result.body);
            }
        });
    }

    @Override
    public void onDestroy() {
        proxy.close();
        super.onDestroy();
    }
}
