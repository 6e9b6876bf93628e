// Stand-in for libVLC's IMedia interface (see Media).
package org.videolan.libvlc.interfaces;

public interface IMedia {
  /**
   * Only two of libVLC's statistics fields are kept here.
   */
  class Stats {
    public int decodedVideo;
    public int decodedAudio;
  }

  Stats getStats();

  void release();
}
