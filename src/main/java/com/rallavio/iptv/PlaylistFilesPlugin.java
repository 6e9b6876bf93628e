/*
 * Exports playlist text from JavaScript, either through a share sheet or by saving it to a
 * document the user picks. exportFile checks the text and filename, treats a .json name as a JSON
 * backup and any other name as M3U. With share set, it writes a timestamped copy under the cache
 * directory, removing copies older than a day, and sends a FileProvider URI. Otherwise it opens
 * the system document creator, and savedFile writes the same text once a location is chosen.
 */
package com.rallavio.iptv;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "PlaylistFiles")
public class PlaylistFilesPlugin extends Plugin {
    @PluginMethod
    public void exportFile(PluginCall call) {
        String text = call.getString("text", "");
        String name = call.getString("filename", "playlist.m3u");
        // The size cap counts UTF-16 characters, not encoded bytes. Names such as "../a.m3u",
        // "a\\b" or ".hidden" are rejected so the name cannot leave the share folder.
        if (text.isEmpty() || text.length() > 10 * 1024 * 1024 || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            call.reject("Invalid playlist file.");
            return;
        }
        boolean backup = name.endsWith(".json");
        try {
            String mimeType = backup ? "application/json" : "audio/x-mpegurl";
            if (Boolean.TRUE.equals(call.getBoolean("share", false))) {
                java.io.File directory = new java.io.File(getContext().getCacheDir(), "shared-playlists");
                if (!directory.exists() && !directory.mkdirs()) throw new java.io.IOException();
                java.io.File[] oldFiles = directory.listFiles();
                // The age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, computed in long
                // arithmetic. A failed delete is ignored.
                if (oldFiles != null) for (java.io.File oldFile : oldFiles) if (oldFile.isFile() && oldFile.lastModified() < System.currentTimeMillis() - 24L * 60L * 60L * 1000L) oldFile.delete();
                // The millisecond prefix keeps repeated shares of the same filename from writing
                // to one file.
                java.io.File file = new java.io.File(directory, System.currentTimeMillis() + "-" + name);
                try (java.io.OutputStream output = new java.io.FileOutputStream(file)) {
                    output.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
                // The authority is the package name plus ".fileprovider"; getUriForFile throws if
                // no provider matches, which lands in the outer catch.
                android.net.Uri shared = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
                Intent send = new Intent(Intent.ACTION_SEND)
                        .setType(mimeType)
                        .putExtra(Intent.EXTRA_STREAM, shared)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Setting ClipData alongside the read flag lets the URI permission reach whichever
                // app is picked from the chooser.
                send.setClipData(android.content.ClipData.newRawUri("Playlist", shared));
                getActivity().startActivity(Intent.createChooser(send, "Share playlist"));
                // Resolves once the chooser is shown, not when sharing finishes.
                call.resolve();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(mimeType)
                    .putExtra(Intent.EXTRA_TITLE, name);
            // savedFile reads "text" again from the saved call, so the text is not stored anywhere
            // else meanwhile.
            startActivityForResult(call, intent, "savedFile");
        } catch (Exception error) {
            call.reject("No file or sharing app is available. Try the other export option.");
        }
    }

    @ActivityCallback
    private void savedFile(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // Cancelling the picker resolves with cancelled: true rather than rejecting.
        if (result.getResultCode() != android.app.Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            call.resolve(new JSObject().put("cancelled", true));
            return;
        }
        try (java.io.OutputStream output = getContext().getContentResolver().openOutputStream(result.getData().getData())) {
            // openOutputStream may return null; treating that as an IOException sends it to the
            // reject below.
            if (output == null) throw new java.io.IOException();
            output.write(call.getString("text", "").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            call.resolve();
        } catch (Exception error) {
            call.reject("The playlist could not be saved to that location.");
        }
    }
}
