/*
 * Tests the NativePlayback plugin and its player screen against a loopback HTTP server. An open
 * call starts a player activity whose intent carries the call's values. The screen's buttons, keys
 * and timers drive the player, and the screen's result resolves the page's call with a reason, a
 * position and a duration. The server logs each path it is asked for. It answers a three-segment
 * VOD playlist, zero bytes for paths under /live/ok/, and 404 for everything else. Time moves only
 * through Player.run.
 */
package com.rallavio.iptv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class NativePlaybackTest {
    /**
     * Three 10-second segments give a duration of 30 seconds. The two audio entries become the
     * Audio dialog's items, in this order.
     */
    static final String VOD = "#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",URI=\"en.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Deutsch\",URI=\"de.m3u8\"\n"
            + "#EXTINF:10,\n1.ts\n#EXTINF:10,\n2.ts\n#EXTINF:10,\n3.ts\n#EXT-X-ENDLIST\n";
    private final Page page = new Page();
    /**
     * The server's handler threads add entries while the test reads them, hence a copy-on-write
     * list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server = Page.server(exchange -> {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        if (path.equals("/vod.m3u8")) Page.reply(exchange, 200, "application/vnd.apple.mpegurl", VOD.getBytes());
        else if (path.startsWith("/live/ok/")) Page.reply(exchange, 200, "video/mp2t", new byte[188]);
        else Page.reply(exchange, 404, "text/plain", "gone".getBytes());
    });

    /**
     * The field initializers can throw, so the constructor must declare Exception.
     */
    public NativePlaybackTest() throws Exception {}

    @After
    public void stop() { server.stop(0); }

    /**
     * The fixed id channel-1 is the one closeEndsOnlyThePlayerWithThatId closes. more is appended
     * as extra JSON members and must begin with a comma.
     */
    private String open(String path, String more) {
        return "{\"url\": \"http://127.0.0.1:" + server.getAddress().getPort() + path + "\", \"id\": \"channel-1\"" + more + "}";
    }

    @Test
    public void rejectsBadAddressesAndStartsThePlayerWithTheCallsValues() throws Exception {
        // Each of these is refused: a non-http scheme, an http address with no host, and an id
        // that contains a space.
        for (String bad : new String[] {"{\"url\": \"ftp://host/a.ts\", \"id\": \"a\"}", "{\"url\": \"http:///a.ts\", \"id\": \"a\"}", "{\"url\": \"http://host/a.ts\", \"id\": \"a b\"}"}) {
            assertEquals("Invalid stream address.", page.call("NativePlayback", "open", bad).getJSONObject("error").getString("message"));
        }
        assertNull(shadowOf(page.activity).getNextStartedActivityForResult());
        // post is used rather than call, because open answers only when the player screen
        // finishes.
        page.post("NativePlayback", "open", "{\"url\": \"http://host/a.ts\", \"id\": \"a\", \"title\": \"News\", \"live\": true, \"start\": 12.5, \"lease\": {\"server\": \"http://host\", \"token\": \"t\", \"id\": \"s\"}}");
        Intent intent = Page.await(() -> shadowOf(page.activity).getNextStartedActivityForResult()).intent;
        assertEquals("News", intent.getStringExtra("title"));
        assertTrue(intent.getBooleanExtra("live", false));
        assertEquals(12.5, intent.getDoubleExtra("start", 0), 0);
        assertEquals("http://host", intent.getStringExtra("accountServer"));
        assertEquals("t", intent.getStringExtra("accountToken"));
        assertEquals("s", intent.getStringExtra("accountSession"));
        // With no lease object, none of the account extras are put on the intent.
        page.post("NativePlayback", "open", "{\"url\": \"http://host/a.ts\", \"id\": \"a\"}");
        assertFalse(Page.await(() -> shadowOf(page.activity).getNextStartedActivityForResult()).intent.hasExtra("accountSession"));
    }

    @Test
    public void playsSeeksPausesAndClosesAVideo() throws Exception {
        // Playback starts at 12.5 s. After 5 s of play and a pause, the position is 17.5, shown as
        // 0:17.
        Player player = new Player(page, open("/vod.m3u8", ", \"start\": 12.5")).awaitStatus("Hardware decoding · Stereo audio");
        Player.run(5000);
        player.click("Pause");
        assertEquals("Play", player.button("Play").getText());
        Player.run(3000);
        assertEquals("0:17 / 0:30", player.time());
        player.click("+10 sec");
        // Two forward jumps from 17.5 would pass the 30-second end, so the position stops just
        // short of it.
        player.click("+10 sec");
        Player.run(1000);
        assertEquals("0:29 / 0:30", player.time());
        // From 0:29, the backward jump and 2 s of play give about 21 s, the position the result
        // reports.
        player.click("−10 sec");
        player.click("Play");
        assertEquals("Pause", player.button("Pause").getText());
        Player.run(2000);
        player.click("Pause");
        Player.run(1000);
        assertEquals("0:21 / 0:30", player.time());
        player.click("Audio");
        ShadowAlertDialog tracks = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[] {"English", "Deutsch"}, tracks.getItems());
        tracks.clickOnItem(1);
        player.click("Audio");
        // Reopening the dialog shows Deutsch checked, so the chosen track is kept.
        assertEquals(1, ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getCheckedItemPosition());
        player.click("Close stream");
        JSONObject result = player.result();
        assertEquals("closed", result.getString("reason"));
        assertEquals(21.0, result.getDouble("position"), 0.1);
        assertEquals(30.0, result.getDouble("duration"), 0);
    }

    @Test
    public void rebufferingShowsItsProgressUntilDoneThenHidesTheControls() throws Exception {
        Player player = new Player(page, open("/vod.m3u8", "")).awaitStatus("Hardware");
        Player.run(10000);
        // The buffering event is raised by reflection, and the status follows its percentage.
        player.event(MediaPlayer.Event.Buffering, 40);
        assertEquals("Buffering… 40%", player.status());
        assertEquals(View.VISIBLE, player.controls.getVisibility());
        player.event(MediaPlayer.Event.Buffering, 100);
        assertEquals("Hardware decoding · Stereo audio", player.status());
        Player.run(10000);
        assertEquals(View.GONE, player.controls.getVisibility());
    }

    @Test
    public void endsAndMovesOnlyWhereTheCallAllows() throws Exception {
        // software true selects software decoding. Without canPrevious the Previous button is
        // disabled and channel-down does nothing.
        Player ending = new Player(page, open("/vod.m3u8", ", \"software\": true, \"canNext\": true")).awaitStatus("Software decoding · Stereo audio");
        assertFalse(ending.button("Previous").isEnabled());
        ending.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        assertFalse(ending.activity.isFinishing());
        // 31 s passes the 30-second duration, so the screen finishes with the reason ended.
        Player.run(31000);
        assertEquals("ended", ending.result().getString("reason"));
        Player next = new Player(page, open("/vod.m3u8", ", \"canNext\": true"));
        next.click("Next");
        assertEquals("next", next.result().getString("reason"));
        // On a live channel with canPrevious, channel-down finishes the screen with the reason
        // previous.
        Player channel = new Player(page, open("/live/ok/1.ts", ", \"live\": true, \"canPrevious\": true"));
        channel.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN));
        assertEquals("previous", channel.result().getString("reason"));
    }

    @Test
    public void backHidesTheControlsThenCloses() throws Exception {
        // By default, the first back hides visible controls and the second one closes. With
        // backHidesControls false, back closes at once.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        Player player = new Player(page, open("/vod.m3u8", "")).awaitStatus("Hardware");
        player.activity.dispatchKeyEvent(back);
        assertEquals(View.GONE, player.controls.getVisibility());
        assertFalse(player.activity.isFinishing());
        player.activity.dispatchKeyEvent(back);
        assertEquals("closed", player.result().getString("reason"));
        Player closing = new Player(page, open("/vod.m3u8", ", \"backHidesControls\": false")).awaitStatus("Hardware");
        closing.activity.dispatchKeyEvent(back);
        assertEquals("closed", closing.result().getString("reason"));
    }

    @Test
    public void triesTheOtherLiveContainerOnceThenFails() throws Exception {
        // The .ts address gets a 404, so the same path with .m3u8 is tried once. Retry repeats
        // exactly that pair, so each attempt makes two requests.
        Player player = new Player(page, open("/live/x/1.ts", ", \"live\": true")).awaitStatus("Stream failed");
        assertEquals(List.of("/live/x/1.ts", "/live/x/1.m3u8"), requests);
        player.click("Retry");
        player.awaitStatus("Stream failed");
        assertEquals(List.of("/live/x/1.ts", "/live/x/1.m3u8", "/live/x/1.ts", "/live/x/1.m3u8"), requests);
    }

    @Test
    public void closeEndsOnlyThePlayerWithThatId() throws Exception {
        Player player = new Player(page, open("/live/ok/1.ts", ", \"live\": true")).awaitStatus("Hardware");
        // call can be used here because close answers at once. A close for another id leaves this
        // screen running.
        page.call("NativePlayback", "close", "{\"id\": \"other\"}");
        assertFalse(player.activity.isFinishing());
        page.call("NativePlayback", "close", "{\"id\": \"channel-1\"}");
        assertEquals("closed", player.result().getString("reason"));
    }

    @Test
    public void pausesOnFocusLossAndInTheBackground() throws Exception {
        Player player = new Player(page, open("/vod.m3u8", "")).awaitStatus("Hardware");
        // Pausing and resuming the activity pause and resume playback. After a lasting loss of
        // audio focus, however, resuming leaves the player paused.
        player.controller.pause();
        assertEquals("Play", player.button("Play").getText());
        player.controller.resume();
        assertEquals("Pause", player.button("Pause").getText());
        AudioManager audio = (AudioManager) player.activity.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("Play", player.button("Play").getText());
        player.controller.pause();
        player.controller.resume();
        assertEquals("Play", player.button("Play").getText());
    }

    /** Instrumented, the activity's System.currentTimeMillis() runs on Robolectric's clock. */
    @Test
    @Config(instrumentedPackages = "com.rallavio.iptv")
    public void failsWhenOpeningStallsFor30Seconds() throws Exception {
        // The socket is bound but never accepts or answers, so opening neither fails nor makes
        // progress until the time limit.
        try (ServerSocket silent = new ServerSocket(0)) {
            Player player = new Player(page, "{\"url\": \"http://127.0.0.1:" + silent.getLocalPort() + "/a.ts\", \"id\": \"a\"}");
            // 29 s is inside the 30-second limit, and 2 more seconds pass it.
            Player.run(29000);
            assertEquals("Opening stream…", player.status());
            Player.run(2000);
            assertTrue(player.status().startsWith("Stream failed"));
        }
    }
}
