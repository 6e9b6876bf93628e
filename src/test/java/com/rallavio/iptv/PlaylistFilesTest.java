/*
 * Tests PlaylistFiles.exportFile. With share, the text goes to a cache file, a chooser wraps a
 * send intent whose stream is a FileProvider URI, and old shared files are pruned. Without share,
 * a create-document request lets the user pick a place; the text is written there, or the call
 * resolves as cancelled. Empty text and unsafe file names are refused before any activity starts.
 */
package com.rallavio.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFilesTest {
    private final Page page = new Page();

    private JSONObject export(String text, String filename, boolean share) throws Exception {
        return page.call("PlaylistFiles", "exportFile", new JSONObject().put("text", text).put("filename", filename).put("share", share).toString());
    }

    @Test
    public void sharesThroughTheFileProviderAndDeletesOldShares() throws Exception {
        // Two share files are planted beforehand. old is backdated and recent keeps its current
        // time.
        File directory = new File(page.activity.getCacheDir(), "shared-playlists");
        directory.mkdirs();
        File old = new File(directory, "1-old.m3u"), recent = new File(directory, "2-recent.m3u");
        old.createNewFile();
        recent.createNewFile();
        // 25 × 60 × 60 × 1000 = 90,000,000 ms, or 25 hours back. Only this file is expected to be
        // deleted by the export.
        old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        assertTrue(export("#EXTM3U\n", "list.m3u", true).getBoolean("success"));
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A .m3u name gives audio/x-mpegurl, and a .json name gives application/json further down.
        assertEquals("audio/x-mpegurl", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.rallavio.iptv.fileprovider", shared.getAuthority());
        // Reading through the content resolver shows the provider serves exactly the written text.
        assertEquals("#EXTM3U\n", new String(page.activity.getContentResolver().openInputStream(shared).readAllBytes()));
        assertFalse(old.exists());
        assertTrue(recent.exists());
        export("{}", "backup.json", true);
        Intent json = shadowOf(page.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/json", json.getType());
    }

    @Test
    public void savesToTheChosenDocumentOrCancels() throws Exception {
        // post is used because the call answers only after the document picker returns.
        String call = page.post("PlaylistFiles", "exportFile", "{\"text\": \"#EXTM3U\\n\", \"filename\": \"list.m3u\"}");
        ShadowActivity.IntentForResult create = Page.await(() -> shadowOf(page.activity).getNextStartedActivityForResult());
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("list.m3u", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        File chosen = new File(page.activity.getFilesDir(), "chosen.m3u");
        // The chosen place is a plain file URI under the app's files dir, so the written text can
        // be read back from disk.
        shadowOf(page.activity).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertTrue(page.answer(call).getBoolean("success"));
        assertEquals("#EXTM3U\n", Files.readString(chosen.toPath()));
        // share false acts like leaving share out and requests a document. Cancelling resolves as
        // success with cancelled true, not as an error.
        call = page.post("PlaylistFiles", "exportFile", "{\"text\": \"#EXTM3U\\n\", \"filename\": \"list.m3u\", \"share\": false}");
        shadowOf(page.activity).receiveResult(Page.await(() -> shadowOf(page.activity).getNextStartedActivityForResult()).intent, Activity.RESULT_CANCELED, null);
        assertTrue(page.answer(call).getJSONObject("data").getBoolean("cancelled"));
    }

    @Test
    public void rejectsEmptyTextAndBadNames() throws Exception {
        // Each of these is refused: empty text, a name with a slash, and a name that starts with a
        // dot.
        for (String[] bad : new String[][] {{"", "list.m3u"}, {"#EXTM3U", "a/list.m3u"}, {"#EXTM3U", ".list.m3u"}}) {
            assertEquals("Invalid playlist file.", export(bad[0], bad[1], true).getJSONObject("error").getString("message"));
        }
        // No activity may start for any of the refused calls.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }
}
