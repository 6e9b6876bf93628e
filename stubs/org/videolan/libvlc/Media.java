// Stand-in for libVLC's Media: an address for the stand-in MediaPlayer to open, and its decoding
// statistics.
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
  final String uri;
  MediaPlayer player;

  public Media(LibVLC vlc, Uri uri) { this.uri = uri.toString(); }

  /**
   * Decoder and option settings are ignored here; libVLC applies both when it opens the media.
   */
  public void setHWDecoderEnabled(boolean enabled, boolean force) {}

  public void addOption(String option) {}

  /** Frames decoded at 25 per second of time played. */
  @Override public Stats getStats() {
    Stats stats = new Stats();
    stats.decodedVideo = stats.decodedAudio = player == null ? 0 : (int) (player.playedMillis() / 40);
    return stats;
  }

  @Override public void release() {}
}
