/*
 * Shares two volatile fields between the heartbeat thread, which the constructor starts, and the
 * code that owns the lease. The owner writes state and reads deadline; each heartbeat sends the
 * latest state and may move deadline. Heartbeats stop when close or a refusal quits the thread's
 * looper.
 */
package com.rallavio.iptv;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Keeps the account's playback lease: one background thread posts the player's state to the
 * account server at once and every 15 seconds. Each accepted heartbeat moves the deadline to 45
 * seconds later; a refusal runs onRefused once and stops the heartbeats. Other answers and network
 * errors change nothing, so the deadline runs out.
 */
final class PlaybackLease {
  /**
   * The first 45 seconds are granted before any answer arrives. elapsedRealtime keeps counting
   * during sleep and ignores wall-clock changes.
   */
  volatile long deadline = SystemClock.elapsedRealtime() + 45000;
  /**
   * The value is read when each beat is sent, so a change shows up in the next beat and not
   * before.
   */
  volatile String state = "buffering";
  private final HandlerThread thread = new HandlerThread("playback-lease");

  PlaybackLease(String server, String token, String session, Runnable onRefused) {
    thread.start();
    Handler handler = new Handler(thread.getLooper());
    handler.post(new Runnable() { public void run() {
      HttpURLConnection conn = null;
      try {
        conn = (HttpURLConnection) ProviderProxy.httpUrl(server + "/api/playback/lease").openConnection();
        conn.setConnectTimeout(10000); conn.setReadTimeout(10000); conn.setRequestMethod("POST"); conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream output = conn.getOutputStream()) { output.write(new JSONObject().put("id", session).put("state", state).toString().getBytes(StandardCharsets.UTF_8)); }
        int code = conn.getResponseCode();
        if (code >= 200 && code < 300) deadline = SystemClock.elapsedRealtime() + 45000;
        // The thread quits before onRefused runs, and the return skips rescheduling, so no beat
        // follows the callback.
        if (code == 401 || code == 403 || code == 404 || code == 410) { thread.quit(); onRefused.run(); return; }
      } catch (Exception ignored) {
      } finally {
        if (conn != null) conn.disconnect();
      }
      // This line is reached after accepted beats, other statuses and exceptions alike, so the
      // loop ends only on a refusal or on close.
      handler.postDelayed(this, 15000);
    }});
  }

  /**
   * Quitting drops the pending delayed beat; a request already running still finishes.
   */
  void close() { thread.quit(); }
}
