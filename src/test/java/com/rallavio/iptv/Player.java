/*
 * Pairs a NativePlayback.open call with the player activity it launches. The constructor posts the
 * call, takes the started intent and builds NativePlaybackActivity from it. result hands that
 * screen's result back to MainActivity and reads the open call's answer. Views are found by their
 * position in the screen's layout, so status, time and button depend on the current child order.
 */
package com.rallavio.iptv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.videolan.libvlc.MediaPlayer;

/** A NativePlayback.open call from the page, and the player screen that it starts, run as Android would. */
final class Player {
    final Page page;
    final String call;
    final Intent intent;
    final ActivityController<NativePlaybackActivity> controller;
    final NativePlaybackActivity activity;
    final LinearLayout controls;

    Player(Page page, String options) throws Exception {
        this.page = page;
        call = page.post("NativePlayback", "open", options);
        intent = Page.await(() -> shadowOf(page.activity).getNextStartedActivityForResult()).intent;
        // setup runs create, start, post-create, resume and visible, so the screen starts as it
        // would on a device.
        controller = Robolectric.buildActivity(NativePlaybackActivity.class, intent).setup();
        activity = controller.get();
        // controls is the second child of the screen's root view. Inside it, child 1 is the status
        // line, child 2 the time, and child 4 holds the button row.
        controls = (LinearLayout) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }

    String status() { return ((TextView) controls.getChildAt(1)).getText().toString(); }

    String time() { return ((TextView) controls.getChildAt(2)).getText().toString(); }

    Player awaitStatus(String start) throws Exception {
        Page.await(() -> status().startsWith(start) ? start : null);
        return this;
    }

    TextView button(String label) {
        ViewGroup row = (ViewGroup) ((ViewGroup) controls.getChildAt(4)).getChildAt(0);
        // Buttons are matched by their exact text, so a toggle such as Play or Pause is found by
        // its current label.
        for (int i = 0; i < row.getChildCount(); i++) if (((TextView) row.getChildAt(i)).getText().toString().equals(label)) return (TextView) row.getChildAt(i);
        throw new AssertionError("No button " + label);
    }

    void click(String label) { button(label).performClick(); }

    /** Raises a libVLC event on the screen's player, as the native player does when a stream rebuffers. */
    void event(int type, float buffering) throws Exception {
        // The player field and MediaPlayer's emit method are reached by reflection, with access
        // checks turned off.
        Field vlc = NativePlaybackActivity.class.getDeclaredField("player");
        Method emit = MediaPlayer.class.getDeclaredMethod("emit", int.class, float.class);
        vlc.setAccessible(true);
        emit.setAccessible(true);
        emit.invoke(vlc.get(activity), type, buffering);
    }

    /** Lets the clock run, as the player's time and its timers do. */
    static void run(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** Hands the finished screen's result back to the app and returns what the page's open call resolves. */
    JSONObject result() throws Exception {
        assertTrue(activity.isFinishing());
        // receiveResult delivers the code and data to MainActivity as onActivityResult would,
        // which resolves the pending open call.
        shadowOf(page.activity).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        return page.answer(call).getJSONObject("data");
    }
}
