// Stand-in for libVLC's VLCVideoLayout: a plain FrameLayout, since the stand-in player renders no video.
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
  /**
   * No video surface or subtitle views are added here, unlike libVLC's layout, which inflates them
   * when it is built.
   */
  public VLCVideoLayout(Context context) { super(context); }
}
