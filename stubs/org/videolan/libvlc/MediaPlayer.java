// Stand-in for libVLC's MediaPlayer, whose native libraries load only on Android devices. play()
// opens the media's http(s) address on a background thread: an answer other than 2xx, or a failed
// connection, raises EncounteredError; a 2xx answer raises Buffering 100 then Playing. An HLS
// playlist gives the length (from #EXTINF, when it has #EXT-X-ENDLIST) and the audio and subtitle
// tracks (#EXT-X-MEDIA). Time runs on SystemClock.uptimeMillis() while playing. Events reach the
// listener on the main thread.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
  public static class Event {
    public static final int Buffering = 0x103, Playing = 0x104, EndReached = 0x109, EncounteredError = 0x10a;
    public final int type;
    private final float buffering;

    Event(int type, float buffering) { this.type = type; this.buffering = buffering; }

    public float getBuffering() { return buffering; }
  }

  public interface EventListener { void onEvent(Event event); }

  public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FILL }

  public static class TrackDescription {
    public final int id;
    public final String name;

    TrackDescription(int id, String name) { this.id = id; this.name = name; }
  }

  private static final Pattern MEDIA = Pattern.compile("#EXT-X-MEDIA:.*TYPE=(AUDIO|SUBTITLES).*");
  private static final Pattern NAME = Pattern.compile("NAME=\"([^\"]*)\"");
  private final Handler main = new Handler(Looper.getMainLooper());
  private final Runnable end = () -> { pause(); emit(Event.EndReached, 0); };
  private EventListener listener;
  private Media media;
  private int attempt;
  private boolean opened;
  private long length, base, played, since = -1;
  private TrackDescription[] audioTracks = {}, spuTracks = {};
  private int audioTrack = -1, spuTrack = -1;

  public MediaPlayer(LibVLC vlc) {}

  public void setEventListener(EventListener listener) { this.listener = listener; }

  public void setMedia(Media media) { this.media = media; media.player = this; }

  public IMedia getMedia() { return media; }

  public void play() {
    if (media == null || since >= 0) return;
    if (opened) { run(); emit(Event.Playing, 0); return; }
    int current = ++attempt;
    String address = media.uri;
    new Thread(() -> open(current, address)).start();
  }

  private void open(int current, String address) {
    List<TrackDescription> audio = new ArrayList<>(), subtitles = new ArrayList<>();
    double seconds = 0;
    boolean ended = false;
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      try {
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) throw new java.io.IOException("HTTP " + code);
        if (String.valueOf(connection.getContentType()).contains("mpegurl") || connection.getURL().getPath().endsWith(".m3u8")) {
          try (InputStream input = connection.getInputStream()) {
            String text = new String(input.readNBytes(1024 * 1024), StandardCharsets.UTF_8);
            for (String line : text.split("\\r?\\n")) {
              // Only the playlist first fetched is read, and variant playlists of a master list
              // are not followed, so a master list gives no length; libVLC goes on to open a
              // variant.
              if (line.startsWith("#EXTINF:")) seconds += Double.parseDouble(line.substring(8).split(",", 2)[0].trim());
              ended |= line.startsWith("#EXT-X-ENDLIST");
              Matcher media = MEDIA.matcher(line), name = NAME.matcher(line);
              if (media.matches() && name.find()) {
                List<TrackDescription> tracks = media.group(1).equals("AUDIO") ? audio : subtitles;
                // Track ids here are list positions starting at 0, with no disabling entry;
                // libVLC's lists use its own stream ids and begin with a "Disable" track whose id
                // is -1.
                tracks.add(new TrackDescription(tracks.size(), name.group(1)));
              }
            }
          }
        }
      } finally {
        connection.disconnect();
      }
    } catch (Exception error) {
      main.post(() -> { if (current == attempt) emit(Event.EncounteredError, 0); });
      return;
    }
    long known = ended ? Math.round(seconds * 1000) : 0;
    main.post(() -> {
      if (current != attempt) return;
      opened = true;
      length = known;
      audioTracks = audio.toArray(new TrackDescription[0]);
      spuTracks = subtitles.toArray(new TrackDescription[0]);
      audioTrack = audioTracks.length > 0 ? 0 : -1;
      emit(Event.Buffering, 100);
      if (current != attempt || since >= 0) return;
      run();
      emit(Event.Playing, 0);
    });
  }

  private void run() {
    since = SystemClock.uptimeMillis();
    if (length > 0) main.postDelayed(end, Math.max(0, length - base));
  }

  private void emit(int type, float buffering) { if (listener != null) listener.onEvent(new Event(type, buffering)); }

  long playedMillis() { return played + (since < 0 ? 0 : SystemClock.uptimeMillis() - since); }

  public boolean isPlaying() { return since >= 0; }

  public void pause() {
    if (since < 0) return;
    base = getTime();
    played = playedMillis();
    since = -1;
    main.removeCallbacks(end);
  }

  public void stop() {
    pause();
    attempt++;
    opened = false;
    base = played = length = 0;
  }

  public long getTime() {
    long time = since < 0 ? base : base + SystemClock.uptimeMillis() - since;
    return length > 0 ? Math.min(time, length) : time;
  }

  public void setTime(long time) {
    boolean running = since >= 0;
    pause();
    base = time;
    if (running) run();
  }

  public long getLength() { return length; }

  public TrackDescription[] getAudioTracks() { return audioTracks; }

  public TrackDescription[] getSpuTracks() { return spuTracks; }

  public int getAudioTrack() { return audioTrack; }

  public int getSpuTrack() { return spuTrack; }

  /**
   * Any id is stored without a check, and nothing is returned, unlike libVLC, which reports
   * whether the track could be selected.
   */
  public void setAudioTrack(int id) { audioTrack = id; }

  public void setSpuTrack(int id) { spuTrack = id; }

  public void setAudioDigitalOutputEnabled(boolean enabled) {}

  public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {}

  public void setVideoScale(ScaleType type) {}

  public void detachViews() {}

  public void release() { stop(); listener = null; }
}
