/*
 * Full-screen LibVLC video player that an Intent starts with a stream URL and options, and that
 * hands back a result Intent with a reason, a position and a duration in seconds. onCreate builds
 * the overlay controls in code, creates the LibVLC instance and player, requests audio focus, then
 * calls startMedia and starts the one-second tick. Player events, the tick watchdog and
 * handleError share the flags started, buffering, streamFailed and lastProgress, and use them to
 * set the status text, reconnect, or swap a live stream's container. An optional lease is checked
 * every second and ends playback once its deadline passes. The exits shown all go through
 * finishWith, which records the first reason before finish builds the result.
 */
package com.rallavio.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * The static current field lets closeCurrent reach whichever instance is running without holding a
 * strong reference to it.
 */
public class NativePlaybackActivity extends Activity {
  /**
   * onDestroy clears this only while it still points at that instance, so a newer instance that
   * registered itself in the meantime keeps its entry.
   */
  private static WeakReference<NativePlaybackActivity> current = new WeakReference<>(null);
  private final Handler handler = new Handler(Looper.getMainLooper());
  private LibVLC vlc;
  private MediaPlayer player;
  private VLCVideoLayout video;
  private LinearLayout controls;
  private TextView status;
  private TextView time;
  private SeekBar seek;
  private Button playButton;

  private String id;
  private String url;
  /**
   * Stays "closed" when finish is called directly rather than through finishWith, so the result
   * always carries a reason.
   */
  private String reason = "closed";
  private String message = "";
  private boolean backHidesControls = true;
  private boolean live;
  private boolean fallback;
  private boolean software;
  private boolean resumed;
  private boolean pausedByUser;
  private boolean dragging;
  private boolean streamFailed;
  private boolean finished;
  private boolean backgroundPaused;
  private boolean buffering = true;
  private boolean started;
  /**
   * Wall-clock milliseconds of the last sign of progress; the tick watchdog measures stalls
   * against it.
   */
  private long lastProgress;
  private long openingAt;
  private long duration;
  private String fit = "fit";
  /**
   * Milliseconds; seeded from saved state or the "start" extra, and refreshed only from positive
   * player times, so a restart keeps the last known point.
   */
  private long position;
  private PlaybackLease lease;
  // Ends playback once the account lease expires and reports the current playback state to it.
  private final Runnable checkLease = new Runnable() { public void run() {
    if (finished || lease == null) return;
    if (SystemClock.elapsedRealtime() > lease.deadline) { message = "Account connection lost. Return to the app and retry."; finishWith("access-ended"); return; }
    // Order matters: an error outranks a pause, a pause outranks playing, and anything else,
    // including a player that does not exist yet, reports as buffering.
    lease.state = streamFailed ? "error" : (pausedByUser || backgroundPaused) ? "paused" : (player != null && player.isPlaying() && !buffering) ? "playing" : "buffering";
    handler.postDelayed(this, 1000);
  }};
  private AudioManager audio;
  private AudioFocusRequest focus;
  private final AudioManager.OnAudioFocusChangeListener focusListener = change -> {
    // Focus-loss codes are negative, so any loss pauses. Marking it as a user pause keeps the
    // stall watchdog quiet and stops onResume from restarting it; regaining focus does not resume.
    if (change < 0 && player != null) { pausedByUser = true; player.pause(); if (playButton != null) playButton.setText("Play"); }
  };
  private int controlsSeconds = 10;
  private int bufferSeconds = 6;
  private long lastDecoded = -1;
  private int recoveries = 0;
  private long lastTickPosition = -1;

  /**
   * Hides only while the player is actually playing and not failed, so paused or failed playback
   * keeps its controls on screen.
   */
  private final Runnable hide = () -> { if (player != null && player.isPlaying() && !streamFailed) controls.setVisibility(View.GONE); };
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (finished || player == null) return;
      long now = System.currentTimeMillis();
      if (player.getTime() > 0) position = player.getTime();
      duration = Math.max(0, player.getLength());
      IMedia media = player.getMedia();
      if (media != null) {
        try {
          IMedia.Stats stats = media.getStats();
          if (stats != null) {
            // Decoded audio and video counts are summed, so any change in either counts as
            // progress even when the reported time does not move.
            long decoded = (long) stats.decodedVideo + stats.decodedAudio;
            if (decoded != lastDecoded) { lastDecoded = decoded; lastProgress = now; }
          }
        } finally {
          // The media reference from getMedia is released in finally, even if getStats throws.
          media.release();
        }
      }

      if (position != lastTickPosition) {
        lastTickPosition = position;
        lastProgress = now;
      }
      // A pause refreshes lastProgress, so pausing is never counted as a stall.
      if (pausedByUser || backgroundPaused) lastProgress = now;
      // Per-mille progress: position 90000 and duration 3600000 give 90000*1000/3600000 = 25.
      if (!dragging && duration > 0) seek.setProgress((int) (position * 1000 / duration));
      time.setText(live ? "LIVE" : clock(position) + " / " + clock(duration));
      // Stalled for 30 seconds while opening or playing: reconnect up to twice, then report an error.
      if (!streamFailed && !pausedByUser && !backgroundPaused && ((!started && now - openingAt > 30000) || (started && lastTickPosition > 0 && now - lastProgress > 30000))) {
        if (started && recoveries < 2) {
          recoveries += 1;
          startMedia(url);
          status.setText("Reconnecting… " + recoveries + "/2");
        } else {
          handleError();
        }
      }
      handler.postDelayed(this, 1000);
    }
  };

  public static void closeCurrent(String playbackId) {
    NativePlaybackActivity activity = current.get();
    // A null playbackId closes whatever instance is current; otherwise only a matching id closes
    // it.
    if (activity != null && (playbackId == null || playbackId.equals(activity.id))) activity.finishWith("closed");
  }

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // From API 33 back gestures arrive through this callback; older versions reach handleBack
      // through onBackPressed and dispatchKeyEvent.
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
    }
    backHidesControls = getIntent().getBooleanExtra("backHidesControls", true);
    current = new WeakReference<>(this);
    // A null or unknown value is not "zoom", so applyFit falls back to best fit.
    fit = getIntent().getStringExtra("fit");
    if (getIntent().hasExtra("accountSession")) {
      // The lease callback may fire off the main thread, so the message and finish are posted to
      // the UI thread.
      lease = new PlaybackLease(getIntent().getStringExtra("accountServer"), getIntent().getStringExtra("accountToken"), getIntent().getStringExtra("accountSession"), () -> runOnUiThread(() -> { message = "Playback access ended. Check your RallaVio subscription."; finishWith("access-ended"); }));
      handler.post(checkLease);
    }
    id = getIntent().getStringExtra("id");
    url = getIntent().getStringExtra("url");
    live = getIntent().getBooleanExtra("live", false);
    software = getIntent().getBooleanExtra("software", false);
    // Clamped to 0..30 seconds, so 45 becomes 30; 0 means showControls never schedules the
    // auto-hide.
    controlsSeconds = Math.max(0, Math.min(30, getIntent().getIntExtra("controlsSeconds", 10)));
    // Clamped to 3..15 seconds, so 2 becomes 3, which gives 3000 ms of network caching below.
    bufferSeconds = Math.max(3, Math.min(15, getIntent().getIntExtra("bufferSeconds", 6)));
    // Saved state wins over the intent; a "start" of 12.5 seconds becomes 12500 ms.
    position = saved != null ? saved.getLong("position") : Math.max(0, (long) (getIntent().getDoubleExtra("start", 0) * 1000));
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    setContentView(root);
    video = new VLCVideoLayout(this);
    root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

    controls = new LinearLayout(this);
    controls.setOrientation(LinearLayout.VERTICAL);
    controls.setPadding(20, 12, 20, 12);
    controls.setBackgroundColor(0xE6111E2C);
    root.addView(controls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

    TextView title = new TextView(this);
    title.setText(getIntent().getStringExtra("title"));
    title.setTextColor(Color.WHITE);
    title.setTextSize(18);
    controls.addView(title);

    status = new TextView(this);
    status.setTextColor(0xFF8EE8DE);
    controls.addView(status);

    time = new TextView(this);
    time.setTextColor(0xFFCCCCCC);
    controls.addView(time);

    seek = new SeekBar(this);
    seek.setMax(1000);
    seek.setVisibility(live ? View.GONE : View.VISIBLE);
    controls.addView(seek);
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
        // During a touch drag the seek waits for onStopTrackingTouch; other user changes, such as
        // key presses, seek at once. Value 500 with duration 600000 seeks to 300000 ms.
        if (fromUser && !dragging && player != null && duration > 0) player.setTime(duration * value / 1000);
      }
      public void onStartTrackingTouch(SeekBar bar) { dragging = true; }
      public void onStopTrackingTouch(SeekBar bar) {
        if (player != null && duration > 0) player.setTime(duration * bar.getProgress() / 1000);
        dragging = false;
      }
    });

    HorizontalScrollView scroll = new HorizontalScrollView(this);
    scroll.setFillViewport(true);
    LinearLayout row = new LinearLayout(this);
    scroll.addView(row);
    controls.addView(scroll);

    button(row, "Close stream", () -> finishWith("closed"));
    // button returns the view so it can be disabled when the caller allows no neighbour.
    button(row, live ? "Channel −" : "Previous", () -> finishWith("previous")).setEnabled(getIntent().getBooleanExtra("canPrevious", false));
    playButton = button(row, "Pause", () -> {
      if (player == null) return;
      if (player.isPlaying()) { pausedByUser = true; player.pause(); playButton.setText("Play"); }
      else { pausedByUser = false; lastProgress = System.currentTimeMillis(); player.play(); playButton.setText("Pause"); }
    });
    button(row, live ? "Channel +" : "Next", () -> finishWith("next")).setEnabled(getIntent().getBooleanExtra("canNext", false));
    button(row, "Audio", () -> chooseTrack(false));
    button(row, "Subtitles", () -> chooseTrack(true));
    button(row, "Fit / Zoom", () -> { fit = "zoom".equals(fit) ? "fit" : "zoom"; applyFit(); });
    button(row, "−10 sec", () -> { if (player != null && !live) player.setTime(Math.max(0, player.getTime() - 10000)); }).setEnabled(!live);
    // The jump is capped one second short of the known duration instead of landing past the end.
    button(row, "+10 sec", () -> { if (player != null && !live) player.setTime(Math.min(Math.max(0, duration - 1000), player.getTime() + 10000)); }).setEnabled(!live);
    // Clearing fallback lets a live stream try the other container again after this manual retry.
    button(row, "Retry", () -> { fallback = false; recoveries = 0; startMedia(url); });
    button(row, "Decoder", () -> new AlertDialog.Builder(this).setTitle("Video decoder")
      .setSingleChoiceItems(new String[] {"Hardware (efficient)", "Software (compatibility)"}, software ? 1 : 0, (dialog, index) -> {
        // startMedia saves the current position and resets resumed, so the Playing event seeks
        // back after the decoder switch.
        software = index == 1; dialog.dismiss(); startMedia(url); }).show());

    // Returning true consumes every touch; only a finger lift shows the controls.
    root.setOnTouchListener((view, event) -> { if (event.getAction() == MotionEvent.ACTION_UP) showControls(); return true; });
    try {
      ArrayList<String> options = new ArrayList<>(Arrays.asList("--quiet", "--no-video-title-show",
        "--no-metadata-network-access", "--network-caching=" + (bufferSeconds * 1000), "--http-reconnect",
        "--http-user-agent=VLC/3.0.24 LibVLC/3.0.24",
        "--aout=opensles", "--stereo-mode=1"));
      // The options apply to the whole LibVLC instance; startMedia repeats caching and reconnect
      // per media.
      vlc = new LibVLC(this, options);
      player = new MediaPlayer(vlc);
      player.setAudioDigitalOutputEnabled(false);
      player.attachViews(video, null, true, false);
      applyFit();
      player.setEventListener(event -> {
        if (finished) return;
        if (event.type == MediaPlayer.Event.Buffering) {
          // Events report a percentage, and anything under 100 is still buffering. A rebuffer while
          // started ends without a new Playing event, so its end restores the status and the hide.
          boolean wasBuffering = buffering;
          buffering = event.getBuffering() < 100;
          if (buffering) { status.setText("Buffering… " + (int) event.getBuffering() + "%"); controls.setVisibility(View.VISIBLE); }
          else if (wasBuffering && started) { status.setText(software ? "Software decoding · Stereo audio" : "Hardware decoding · Stereo audio"); showControls(); }
        } else if (event.type == MediaPlayer.Event.Playing) {
          buffering = false; started = true; lastProgress = System.currentTimeMillis();
          status.setText(software ? "Software decoding · Stereo audio" : "Hardware decoding · Stereo audio");
          playButton.setText("Pause");
          // resumed makes this seek happen once after each startMedia, which resets it; live
          // streams never seek.
          if (!resumed && !live && position > 0) { resumed = true; player.setTime(position); }
          showControls();
        } else if (event.type == MediaPlayer.Event.EncounteredError) {
          handleError();
        } else if (event.type == MediaPlayer.Event.EndReached) {
          finishWith("ended");
        }
      });
      audio = (AudioManager) getSystemService(AUDIO_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
            .setOnAudioFocusChangeListener(focusListener).build();
        audio.requestAudioFocus(focus);
      } else audio.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
      startMedia(url);
      handler.post(tick);
      playButton.requestFocus();
    } catch (Exception | UnsatisfiedLinkError error) {
      status.setText("Native playback is unavailable. Go Back and try the browser player.");
    }
  }

  private void applyFit() { if (player != null) player.setVideoScale("zoom".equals(fit) ? MediaPlayer.ScaleType.SURFACE_FILL : MediaPlayer.ScaleType.SURFACE_BEST_FIT); }

  private Button button(LinearLayout row, String label, Runnable action) {
    Button button = new Button(this); button.setText(label); button.setTextSize(12);
    // 44 density-independent pixels converted to pixels for this screen.
    button.setMinHeight((int) (getResources().getDisplayMetrics().density * 44));
    // Every button press restarts the auto-hide countdown.
    button.setOnClickListener(view -> { action.run(); showControls(); });
    row.addView(button); return button;
  }

  private void startMedia(String mediaUrl) {
    if (player == null) return;
    if (player.getTime() > 0) position = player.getTime();
    // The old media is stopped before the flags and both stall clocks are reset, so the watchdog
    // treats the new media as a fresh opening.
    player.stop(); started = false; resumed = false; pausedByUser = false; streamFailed = false; openingAt = lastProgress = System.currentTimeMillis(); lastTickPosition = -1; lastDecoded = -1;
    Media media = new Media(vlc, Uri.parse(mediaUrl));
    media.setHWDecoderEnabled(!software, false);
    media.addOption(":network-caching=" + (bufferSeconds * 1000));
    media.addOption(":http-reconnect");
    player.setMedia(media);
    // The player keeps its own reference after setMedia, so this local one is released.
    media.release();
    player.play();
    status.setText("Opening stream…");
    showControls();
  }

  private void handleError() {
    // For live streams, try once more with the other container (.m3u8 <-> .ts) before giving up.
    if (live && !fallback && url.matches("(?i).*?/live/.*\\.(m3u8|ts)(\\?.*)?")) {
      fallback = true;
      Uri uri = Uri.parse(url);
      String path = uri.getPath();
      String swapped = path.replaceFirst("(?i)\\.(m3u8|ts)$", path.toLowerCase().endsWith(".ts") ? ".m3u8" : ".ts");
      startMedia(uri.buildUpon().path(swapped).build().toString());
      return;
    }
    // streamFailed stops the stall watchdog and the auto-hide, and the lease then reports "error".
    streamFailed = true;
    player.pause();
    status.setText("Stream failed. Try Retry, Software decoding, or another channel. Check provider access if other streams also fail.");
    controls.setVisibility(View.VISIBLE);
    handler.removeCallbacks(hide);
  }

  private void chooseTrack(boolean subtitle) {
    if (player == null) return;
    MediaPlayer.TrackDescription[] tracks = subtitle ? player.getSpuTracks() : player.getAudioTracks();
    if (tracks == null || tracks.length == 0) {
      new AlertDialog.Builder(this).setMessage("No " + (subtitle ? "subtitle" : "audio") + " tracks were found yet.").setPositiveButton("OK", null).show();
      return;
    }
    // selected stays -1 when no track matches the current id, so the dialog preselects nothing.
    String[] labels = new String[tracks.length]; int selected = -1;
    for (int i = 0; i < tracks.length; i++) {
      labels[i] = tracks[i].name;
      if (tracks[i].id == (subtitle ? player.getSpuTrack() : player.getAudioTrack())) selected = i;
    }
    new AlertDialog.Builder(this)
      .setTitle(subtitle ? "Subtitles" : "Audio track")
      .setSingleChoiceItems(labels, selected, (dialog, index) -> {
        if (subtitle) player.setSpuTrack(tracks[index].id); else player.setAudioTrack(tracks[index].id);
        dialog.dismiss(); showControls(); })
      .setNegativeButton("Cancel", null).show();
  }

  /**
   * controlsSeconds 10 schedules hide after 10000 ms; an earlier pending hide is removed first.
   */
  private void showControls() { if (finished) return; controls.setVisibility(View.VISIBLE); handler.removeCallbacks(hide); if (controlsSeconds > 0) handler.postDelayed(hide, controlsSeconds * 1000L); }
  /**
   * Minutes are not folded into hours: 3725000 ms is 3725 s, shown as "62:05".
   */
  private String clock(long ms) { long seconds = Math.max(0, ms / 1000); return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60); }
  /**
   * The first reason wins; later calls after finished is set do nothing.
   */
  private void finishWith(String value) { if (finished) return; reason = value; finish(); }
  @Override public void finish() {
    if (!finished) {
      finished = true;
      if (player != null) {
        if (player.getTime() > 0) position = player.getTime();
        duration = Math.max(duration, player.getLength());
      }
      // Milliseconds become seconds as doubles, so 90500 ms is returned as 90.5.
      setResult(RESULT_OK, new Intent().putExtra("reason", reason).putExtra("position", position / 1000.0).putExtra("duration", duration / 1000.0).putExtra("message", message));
    }
    super.finish();
  }
  private void handleBack() {
    // With backHidesControls, a first back hides visible controls and only a second one closes.
    if (backHidesControls && controls != null && controls.getVisibility() == View.VISIBLE) {
      handler.removeCallbacks(hide); controls.setVisibility(View.GONE); return;
    }
    finishWith("closed");
  }
  @Override public void onBackPressed() { handleBack(); }
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    int code = event.getKeyCode();
    if (code == KeyEvent.KEYCODE_BACK) {
      // Back is consumed on key-down and acted on at key-up, so one press acts once and a
      // cancelled press does nothing.
      if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) handleBack();
      return true;
    }
    boolean wake = code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN || code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT || code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER;
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      if (code == KeyEvent.KEYCODE_CHANNEL_UP && getIntent().getBooleanExtra("canNext", false)) { finishWith("next"); return true; }
      if (code == KeyEvent.KEYCODE_CHANNEL_DOWN && getIntent().getBooleanExtra("canPrevious", false)) { finishWith("previous"); return true; }
      // Only the first down event toggles, so holding the key does not flip play and pause
      // repeatedly.
      if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { if (event.getRepeatCount() == 0) playButton.performClick(); return true; }
      // When the controls were hidden, the first wake key only reveals them and focuses
      // Pause/Play, and is consumed; when they are visible, the key passes on to navigate or
      // click.
      if (wake) { boolean hidden = controls.getVisibility() != View.VISIBLE; showControls(); if (hidden) { playButton.requestFocus(); return true; } }
    }
    return super.dispatchKeyEvent(event);
  }
  @Override protected void onSaveInstanceState(Bundle out) { out.putLong("position", position); super.onSaveInstanceState(out); }
  @Override protected void onPause() {
    super.onPause(); handler.removeCallbacks(tick);
    // Set only when the lifecycle interrupted active playback, so onResume never restarts
    // something the user or focus loss paused.
    backgroundPaused = player != null && player.isPlaying() && !pausedByUser;
    if (player != null) { player.pause(); if (playButton != null) playButton.setText("Play"); }
  }
  @Override protected void onResume() {
    // Removing before posting keeps a single tick chain instead of two ticking in parallel.
    super.onResume(); handler.removeCallbacks(tick);
    if (player != null && !finished) { lastProgress = System.currentTimeMillis(); handler.post(tick); }
    if (backgroundPaused && player != null && !finished) { backgroundPaused = false; lastProgress = System.currentTimeMillis(); player.play(); }
  }
  @Override protected void onDestroy() {
    if (lease != null) lease.close();
    handler.removeCallbacksAndMessages(null);
    // The listener is cleared before stop, so no events reach callbacks during teardown.
    if (player != null) { player.setEventListener(null); player.stop(); player.detachViews(); player.release(); }
    if (vlc != null) vlc.release();
    if (audio != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focus != null) audio.abandonAudioFocusRequest(focus);
      else audio.abandonAudioFocus(focusListener);
    }
    if (current.get() == this) current.clear();
    super.onDestroy();
  }
}
