/*
 * Keeps string values in AES-GCM encrypted files in the no-backup directory, under a fixed list of
 * root keys, with the key held in Android Keystore. Reads, writes and the startup cleanup all run
 * on one single-thread executor, so they run one at a time in submission order, and cachedKey is
 * only touched from that thread. write gzips mid-sized values when that makes them smaller,
 * encrypts them, and commits through AtomicFile; readValue reverses those steps. A key may also
 * name a numbered part of a root. A root whose value begins with RALLAVIO_CHUNKS_V1: names the
 * current part set, and the cleanup deletes part files outside it.
 */
package com.rallavio.iptv;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

@CapacitorPlugin(name = "PrivateStorage")
public class PrivateStoragePlugin extends Plugin {
    /**
     * Only these roots, or part keys derived from them, can be read or written.
     */
    private static final List<String> ROOTS = Arrays.asList("iptv-items", "iptv-lists", "iptv-favorites", "iptv-history", "iptv-profiles", "iptv-active", "iptv-epg", "iptv-xt", "rallavio-player-settings", "rallavio-party-quality", "iptv-player-mode", "rallavio-account-library");
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private SecretKey cachedKey;

    @Override
    public void load() {
        // Queued first, so the cleanup finishes before any read or write submitted afterwards.
        executor.execute(this::removeUnfinishedSaves);
    }

    private AtomicFile file(String key) throws Exception {
        // For example, "iptv-lists.part.<36 hex-or-dash chars>.12" reduces to "iptv-lists". A
        // malformed suffix is left in place, and the key is then rejected. Part indexes have 1 to
        // 4 digits.
        String root = key.replaceFirst("\\.part\\.[a-f0-9-]{36}\\.[0-9]{1,4}$", "");
        if (!ROOTS.contains(root)) throw new java.io.IOException("Invalid storage key");
        return new AtomicFile(new File(getContext().getNoBackupFilesDir(), key + ".vault"));
    }

    private SecretKey key() throws Exception {
        // The Keystore lookup happens once; later calls reuse the cached key.
        if (cachedKey != null) return cachedKey;
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The key is generated only when the alias is missing, so earlier records stay readable
        // across launches.
        if (!store.containsAlias("rallavio-library")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("rallavio-library", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return cachedKey = (SecretKey) store.getKey("rallavio-library", null);
    }

    private String readValue(String key) throws Exception {
        AtomicFile store = file(key);
        // Returns null when neither the file nor its AtomicFile .bak backup exists; readFully can
        // recover from the backup.
        if (!store.getBaseFile().exists() && !new File(store.getBaseFile() + ".bak").exists()) return null;
        byte[] sealed = store.readFully();
        // Record layout: 12-byte IV followed by the GCM ciphertext and 16-byte tag
        if (sealed.length < 28) throw new java.io.IOException("Incomplete encrypted record");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 28 bytes is the 12-byte IV plus the 16-byte tag. doFinal checks the tag and throws if
        // the record or key does not match.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOf(sealed, 12)));
        byte[] bytes = cipher.doFinal(sealed, 12, sealed.length - 12);
        // Gzip magic bytes mark a record that was compressed before encryption
        boolean compressed = bytes.length > 2 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b;
        if (compressed) {
            try (java.util.zip.GZIPInputStream input = new java.util.zip.GZIPInputStream(new ByteArrayInputStream(bytes)); java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // The 256 KiB cap equals write's upper bound for compression. Output that
                    // inflates past 262,144 bytes is refused.
                    if (output.size() + count > 256 * 1024) throw new java.io.IOException("Invalid compressed record size");
                    output.write(buffer, 0, count);
                }
                bytes = output.toByteArray();
            }
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private void removeUnfinishedSaves() {
        File[] entries = getContext().getNoBackupFilesDir().listFiles();
        if (entries == null) return;
        for (String root : ROOTS) {
            // A failure for one root, such as a descriptor that cannot be decrypted, is swallowed
            // so the other roots are still cleaned.
            try {
                String descriptor = readValue(root);
                String activeId = null;
                int activeCount = 0;
                // With no chunk descriptor, activeId stays null, so every part file of this root
                // gets deleted.
                if (descriptor != null && descriptor.startsWith("RALLAVIO_CHUNKS_V1:")) {
                    org.json.JSONObject info = new org.json.JSONObject(descriptor.substring("RALLAVIO_CHUNKS_V1:".length()));
                    activeId = info.getString("id");
                    activeCount = info.getInt("count");
                    // A descriptor with a bad id or count skips this root, leaving all its parts
                    // in place.
                    if (!activeId.matches("[a-f0-9-]{36}") || activeCount < 1 || activeCount > 8192) continue;
                }
                // Matches the part file and its .bak or .new companion, for example
                // "iptv-epg.part.<id>.3.vault.bak".
                Pattern chunk = Pattern.compile(Pattern.quote(root) + "\\.part\\.([a-f0-9-]{36})\\.([0-9]{1,4})\\.vault(?:\\.bak|\\.new)?");
                for (File temporary : entries) {
                    Matcher matcher = chunk.matcher(temporary.getName());
                    if (!matcher.matches()) continue;
                    // With count 3, parts 0, 1 and 2 of the active id are kept and part 3 is
                    // removed. Parts of any other id are removed too.
                    if (!matcher.group(1).equals(activeId) || Integer.parseInt(matcher.group(2)) >= activeCount) temporary.delete();
                }
            } catch (Exception ignored) {
            }
        }
    }

    @PluginMethod
    public void read(PluginCall call) {
        executor.execute(() -> {
            try {
                // A missing key becomes "", which file() rejects as invalid.
                String value = readValue(call.getString("key", ""));
                JSObject result = new JSObject();
                // JSONObject.NULL sends JavaScript a real null when nothing is stored.
                result.put("value", value == null ? JSONObject.NULL : value);
                call.resolve(result);
            } catch (Exception error) {
                call.reject("Private storage could not be read (" + error.getClass().getSimpleName() + "). Saved files have been kept.");
            }
        });
    }

    @PluginMethod
    public void write(PluginCall call) {
        executor.execute(() -> {
            try {
                AtomicFile store = file(call.getString("key", ""));
                String encoded = call.getString("value", null);
                // A null value deletes the record instead of writing one.
                if (encoded == null) {
                    store.delete();
                    call.resolve();
                    return;
                }
                byte[] input = encoded.getBytes(StandardCharsets.UTF_8);
                // Only values from 4,097 to 262,144 bytes are compressed, and the result is kept
                // only if smaller. A 10,000-byte value that gzips to 2,000 bytes is stored
                // compressed; a 300,000-byte value is stored raw.
                if (input.length > 4096 && input.length <= 256 * 1024) {
                    java.io.ByteArrayOutputStream compressed = new java.io.ByteArrayOutputStream();
                    try (java.util.zip.GZIPOutputStream output = new java.util.zip.GZIPOutputStream(compressed)) {
                        output.write(input);
                    }
                    if (compressed.size() < input.length) input = compressed.toByteArray();
                }
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // No IV is passed, so the cipher creates one. It is written first, matching
                // readValue's layout.
                cipher.init(Cipher.ENCRYPT_MODE, key());
                byte[] sealed = cipher.doFinal(input);
                // failWrite discards the partial write so the previous committed record stays in
                // place.
                java.io.FileOutputStream output = store.startWrite();
                try {
                    output.write(cipher.getIV());
                    output.write(sealed);
                    store.finishWrite(output);
                } catch (Exception error) {
                    store.failWrite(output);
                    throw error;
                }
                call.resolve();
            } catch (Exception error) {
                boolean storageFull = false;
                // ENOSPC can be wrapped inside other exceptions, so the whole cause chain is
                // searched.
                for (Throwable current = error; current != null; current = current.getCause()) {
                    if (current instanceof android.system.ErrnoException && ((android.system.ErrnoException) current).errno == android.system.OsConstants.ENOSPC) storageFull = true;
                }
                call.reject(storageFull ? "Device storage is full. Free some storage, then retry. Your last completed playlist is kept." : "Could not save private storage (" + error.getClass().getSimpleName() + ").");
            }
        });
    }
}
