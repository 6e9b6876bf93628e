package com.rallavio.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithThePluginsAndAnswersThePage() throws Exception {
        Page page = new Page();
        for (String plugin : new String[] {"PrivateStorage", "PlaylistFiles", "NativePlayback"}) assertNotNull(page.activity.getBridge().getPlugin(plugin));
        assertEquals("https://localhost", shadowOf(page.webView).getLastLoadedUrl());
        JSONObject read = page.call("PrivateStorage", "read", "{\"key\": \"iptv-lists\"}");
        assertTrue(read.getBoolean("success"));
        assertTrue(read.getJSONObject("data").isNull("value"));
        JSONObject rejected = page.call("PrivateStorage", "read", "{\"key\": \"other\"}");
        // The refusal reports an IOException by name and says that saved files were kept.
        assertEquals("Private storage could not be read (IOException). Saved files have been kept.", rejected.getJSONObject("error").getString("message"));
    }
}
