// Stand-in for libVLC's LibVLC: the real one loads native libraries that exist only on Android
// devices. It holds nothing; MediaPlayer does the stand-in's work.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
  /**
   * The options are ignored here; libVLC passes them to the native instance it creates.
   */
  public LibVLC(Context context, List<String> options) {}

  public void release() {}
}
