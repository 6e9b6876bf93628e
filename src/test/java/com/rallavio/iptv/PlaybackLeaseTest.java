/*
 * Tests the playback lease through a real player screen. play opens a live stream from a loopback
 * server and, when given an account server, adds a lease with a token and a session id. The same
 * loopback server also takes lease heartbeats, answers each with 204 and records its Authorization
 * header and body. Tests can then check the content of the beats and how many were sent. The clock
 * moves only through Player.run.
 */
package com.rallavio.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import accountserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackLeaseTest {
    private final Page page = new Page();
    private final List<String> beats = new CopyOnWriteArrayList<>();
    private final HttpServer streams = Page.server(exchange -> {
        if (exchange.getRequestURI().getPath().equals("/api/playback/lease")) {
            // Each beat is stored as the header, a space and the raw JSON body, the form the
            // format string below expects.
            beats.add(exchange.getRequestHeaders().getFirst("Authorization") + " " + new String(exchange.getRequestBody().readAllBytes()));
            // 204 is in the 2xx range, so every recorded beat is accepted.
            Page.reply(exchange, 204, null, new byte[0]);
        } else {
            Page.reply(exchange, 200, "video/mp2t", new byte[188]);
        }
    });

    public PlaybackLeaseTest() throws Exception {}

    @After
    public void stop() { streams.stop(0); }

    /**
     * A null server leaves out the lease, so the screen plays with no heartbeats.
     */
    private Player play(String server) throws Exception {
        String lease = server == null ? "" : ", \"lease\": {\"server\": \"" + server + "\", \"token\": \"secret\", \"id\": \"session-1\"}";
        return new Player(page, "{\"url\": \"http://127.0.0.1:" + streams.getAddress().getPort() + "/live/1/1.ts\", \"id\": \"a\", \"live\": true" + lease + "}");
    }

    /** Lets the clock run until the account server has had count heartbeats. */
    private void awaitBeats(int count) throws Exception {
        Page.await(() -> {
            if (beats.size() >= count) return count;
            // Beats come 15 s apart, so each poll moves the clock 500 ms until enough have
            // arrived.
            Player.run(500);
            return null;
        });
    }

    @Test
    public void theAccountServerStandInEndsPlayback() throws Exception {
        HttpServer account = AccountServer.start(0);
        try {
            Player player = play("http://127.0.0.1:" + account.getAddress().getPort());
            // Whatever this account server answers, the screen is expected to finish by itself
            // with access-ended and the subscription message.
            Page.await(() -> player.activity.isFinishing() ? true : null);
            JSONObject result = player.result();
            assertEquals("access-ended", result.getString("reason"));
            assertEquals("Playback access ended. Check your RallaVio subscription.", result.getString("message"));
        } finally {
            account.stop(0);
        }
    }

    @Test
    public void aLostConnectionEndsPlaybackAtTheDeadline() throws Exception {
        int closed;
        // The port is freed when the socket closes, so connections to it are refused and every
        // heartbeat fails with an exception.
        try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
        Player player = play("http://127.0.0.1:" + closed).awaitStatus("Hardware");
        // No beat is accepted, so the 45-second deadline set at the start never moves. At 44 s it
        // still holds, and 2 s later it has passed.
        Player.run(44000);
        assertFalse(player.activity.isFinishing());
        Player.run(2000);
        JSONObject result = player.result();
        assertEquals("access-ended", result.getString("reason"));
        assertEquals("Account connection lost. Return to the app and retry.", result.getString("message"));
    }

    @Test
    public void acceptedHeartbeatsReportTheStateAndKeepPlaybackGoing() throws Exception {
        // Here the stream server also acts as the account server, so its beats are recorded.
        Player player = play("http://127.0.0.1:" + streams.getAddress().getPort());
        awaitBeats(1);
        player.awaitStatus("Hardware");
        awaitBeats(2);
        player.click("Pause");
        awaitBeats(5);
        assertFalse(player.activity.isFinishing());
        String beat = "Bearer secret {\"id\":\"session-1\",\"state\":\"%s\"}";
        // The first three beats show the state going from buffering through playing to paused,
        // each value read when its beat is sent.
        assertEquals(List.of(String.format(beat, "buffering"), String.format(beat, "playing"), String.format(beat, "paused")), beats.subList(0, 3));
        player.click("Close stream");
        player.controller.pause().stop().destroy();
        int sent = beats.size();
        play(null).awaitStatus("Hardware");
        // After the first screen is destroyed, a screen with no lease runs for 30 s, two beat
        // intervals, and the beat count must not grow.
        Player.run(30000);
        assertEquals(sent, beats.size());
    }
}
