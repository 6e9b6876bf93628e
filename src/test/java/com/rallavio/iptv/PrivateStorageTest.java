/*
 * Tests PrivateStorage write and read through the bridge. Each allowed key is sealed into its own
 * key.vault file in the no-backup files dir, and a null write deletes that file. Keys outside the
 * allowed set are refused and leave no file. A record that fails authenticated decryption is
 * reported and kept on disk. A fresh start removes chunk records that the lists descriptor does
 * not name.
 */
package com.rallavio.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivateStorageTest {
    /**
     * 36 hex characters serve as a chunk set id, used in keys of the form base.part.ID.index.
     */
    private static final String ID = "0123456789abcdef0123456789abcdef0123";
    private final Page page = new Page();

    private JSONObject write(String key, String value) throws Exception {
        // null is sent as JSON null, which deletes the record.
        return page.call("PrivateStorage", "write", new JSONObject().put("key", key).put("value", value == null ? JSONObject.NULL : value).toString());
    }

    private Object read(String key) throws Exception {
        JSONObject answer = page.call("PrivateStorage", "read", new JSONObject().put("key", key).toString());
        // The helper returns the value on success and the error message otherwise, so one
        // assertEquals covers both cases.
        return answer.getBoolean("success") ? answer.getJSONObject("data").get("value") : answer.getJSONObject("error").getString("message");
    }

    private File vault(String key) { return new File(page.activity.getNoBackupFilesDir(), key + ".vault"); }

    @Test
    public void writesReadsAndDeletesSealedRecords() throws Exception {
        assertEquals(JSONObject.NULL, read("iptv-history"));
        assertTrue(write("iptv-history", "short").getBoolean("success"));
        assertEquals("short", read("iptv-history"));
        // 400 copies of a 19-character line make 7600 characters. The sealed file being smaller
        // shows the record is compressed before sealing.
        String large = "#EXTINF:-1,Channel\n".repeat(400);
        assertTrue(write("iptv-lists", large).getBoolean("success"));
        assertEquals(large, read("iptv-lists"));
        assertTrue(vault("iptv-lists").length() < large.length());
        assertTrue(write("iptv-lists", null).getBoolean("success"));
        assertEquals(JSONObject.NULL, read("iptv-lists"));
        assertFalse(vault("iptv-lists").exists());
        assertFalse(write("other", "x").getBoolean("success"));
        assertFalse(vault("other").exists());
        // A chunk key built from an allowed base, a 36-character id and an index is accepted.
        assertTrue(write("iptv-lists.part." + ID + ".3", "chunk").getBoolean("success"));
    }

    @Test
    public void rejectsAnAlteredRecordAndKeepsIt() throws Exception {
        write("iptv-favorites", "favourites");
        byte[] sealed = Files.readAllBytes(vault("iptv-favorites").toPath());
        // Flipping one bit makes the authentication tag check fail on the next read.
        sealed[20] ^= 1;
        Files.write(vault("iptv-favorites").toPath(), sealed);
        assertEquals("Private storage could not be read (AEADBadTagException). Saved files have been kept.", read("iptv-favorites"));
        assertTrue(vault("iptv-favorites").exists());
    }

    @Test
    public void startUpDeletesChunksThatNoDescriptorNames() throws Exception {
        String other = ID.replace('0', 'f');
        // The descriptor names ID with a count of 2, so chunks 0 and 1 must stay. Chunk 2, a chunk
        // of another id and an epg chunk with no descriptor must go.
        write("iptv-lists", "RALLAVIO_CHUNKS_V1:{\"id\": \"" + ID + "\", \"count\": 2}");
        for (String chunk : new String[] {ID + ".0", ID + ".1", ID + ".2", other + ".0"}) write("iptv-lists.part." + chunk, "chunk");
        write("iptv-epg.part." + ID + ".0", "chunk");
        // A second Page builds a new MainActivity, and its read answer is awaited before the files
        // are checked.
        new Page().call("PrivateStorage", "read", "{\"key\": \"iptv-lists\"}");
        assertTrue(vault("iptv-lists.part." + ID + ".0").exists());
        assertTrue(vault("iptv-lists.part." + ID + ".1").exists());
        assertFalse(vault("iptv-lists.part." + ID + ".2").exists());
        assertFalse(vault("iptv-lists.part." + other + ".0").exists());
        assertFalse(vault("iptv-epg.part." + ID + ".0").exists());
    }
}
