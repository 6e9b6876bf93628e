/*
 * Exposes a Capacitor plugin that launches NativePlaybackActivity from JavaScript and reports how
 * playback ended. open checks the address and id, then on the UI thread copies the call options
 * into Intent extras and starts the activity for a result. finished turns that result into the
 * open call's response. close passes the caller's id to NativePlaybackActivity.closeCurrent and
 * resolves straight away.
 */
package com.rallavio.iptv;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URI;

@CapacitorPlugin(name = "NativePlayback")
public class NativePlaybackPlugin extends Plugin {
    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url", "");
        String id = call.getString("id", "");
        try {
            URI uri = new URI(url);
            if (!("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) || uri.getHost() == null || !id.matches("[\\w-]{1,80}")) throw new Exception();
        } catch (Exception ignored) {
            call.reject("Invalid stream address.");
            return;
        }
        // Activity work runs on the main thread; open does not resolve here, because finished
        // resolves it later with the activity's result.
        getActivity().runOnUiThread(() -> {
            NativePlaybackActivity.closeCurrent(null);
            Intent intent = new Intent(getContext(), NativePlaybackActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("id", id);
            intent.putExtra("title", call.getString("title", "RallaVio"));
            intent.putExtra("live", call.getBoolean("live", false));
            intent.putExtra("software", call.getBoolean("software", false));
            intent.putExtra("controlsSeconds", call.getInt("controlsSeconds", 10));
            intent.putExtra("bufferSeconds", call.getInt("bufferSeconds", 6));
            intent.putExtra("backHidesControls", call.getBoolean("backHidesControls", true));
            intent.putExtra("fit", call.getString("fit", "fit"));
            // Account extras are only added when a lease object is present; optString turns a
            // missing field into an empty string.
            JSObject lease = call.getObject("lease");
            if (lease != null) {
                intent.putExtra("accountServer", lease.optString("server"));
                intent.putExtra("accountToken", lease.optString("token"));
                intent.putExtra("accountSession", lease.optString("id"));
            }
            intent.putExtra("start", call.getDouble("start", 0D));
            intent.putExtra("canNext", call.getBoolean("canNext", false));
            intent.putExtra("canPrevious", call.getBoolean("canPrevious", false));
            // "finished" must match the name of the @ActivityCallback method below, or the result
            // never reaches the call.
            startActivityForResult(call, intent, "finished");
        });
    }

    @PluginMethod
    public void close(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            NativePlaybackActivity.closeCurrent(call.getString("id", ""));
            call.resolve();
        });
    }

    @ActivityCallback
    private void finished(PluginCall call, ActivityResult result) {
        if (call == null) return;
        Intent data = result.getData();
        JSObject response = new JSObject();
        // A result with no data Intent reports reason "closed" and carries no position, duration
        // or message.
        response.put("reason", data == null ? "closed" : data.getStringExtra("reason"));
        if (data != null) {
            response.put("position", data.getDoubleExtra("position", 0));
            response.put("duration", data.getDoubleExtra("duration", 0));
            response.put("message", data.getStringExtra("message"));
        }
        call.resolve(response);
    }
}
