/*
 * Bridges the web layer to Android storage, media and sharing through a Capacitor plugin. A render
 * is exported in three steps: begin opens a temporary file, append writes base64 chunks into it,
 * and finish closes it, optionally re-wraps it as a fresh MP4, and publishes it to the public
 * gallery. Publishing returns a FileProvider URI that the share methods take as input. Document
 * save and open go through system picker activities whose results come back in callback methods.
 * Open exports and open documents live in two maps keyed by random UUIDs that the web layer holds
 * between calls. Paths from the web layer must pass allowed or inExportDir before they are used.
 */
package com.garleria.vfxeditor;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Native export path: copies a finished render into the phone's public
 * Movies/Kroma folder (visible in the Gallery) and exposes a FileProvider URI
 * so social apps can pick the video from a "Share" intent.
 */
@CapacitorPlugin(
    name = "MediaSaver",
    permissions = {
        @Permission(alias = "storage", strings = {Manifest.permission.WRITE_EXTERNAL_STORAGE})
    }
)
public class MediaSaverPlugin extends Plugin {

    /** Partially written exports, keyed by an opaque id the web layer holds. */
    private static class Pending {
        /**
         * Every write goes through this handle; finish, close or discard closes it once the entry
         * is removed from the map.
         */
        RandomAccessFile out;
        /**
         * Without a caller folder this is exportDir()/"raw_" + name; with one it is that folder
         * plus the plain sanitized name.
         */
        File file;
        /**
         * Sanitized name, without the "raw_" prefix, that finish uses as the final file name.
         */
        String name;
        /**
         * Unchecked MIME string; prepare re-muxes only when it contains "mp4", and publishFile
         * picks the audio or video collection from its prefix.
         */
        String mime;
    }

    // Keyed by the UUID that begin returns. append reads an entry without removing it, while
    // finish, close and discard remove it, so an id stops working after any one of those three.
    private final java.util.Map<String, Pending> pending = new java.util.HashMap<>();

    /** share target -> app package names, tried in order */
    private static final java.util.Map<String, String[]> PACKAGES = new java.util.HashMap<>();
    /** web fallback when the app is missing */
    private static final java.util.Map<String, String> WEB = new java.util.HashMap<>();

    static {
        // Each share target key maps to candidate packages. share tries them in array order, so
        // the first installed variant that starts wins.
        PACKAGES.put("tiktok", new String[] {
                "com.zhiliaoapp.musically",
                "com.ss.android.ugc.trill",
                "com.zhiliaoapp.musically.go",
                "com.ss.android.ugc.aweme"
        });
        PACKAGES.put("instagram", new String[] {
                "com.instagram.android",
                "com.instagram.lite"
        });
        PACKAGES.put("youtube", new String[] { "com.google.android.youtube" });

        // share uses these pages only after every package for the same key failed to resolve or
        // start.
        WEB.put("tiktok", "https://www.tiktok.com/upload");
        WEB.put("instagram", "https://www.instagram.com/");
        WEB.put("youtube", "https://www.youtube.com/upload");
    }

    /** Begin streaming a render to a temporary file. */
    @PluginMethod
    public void begin(PluginCall call) {
        // Both values are optional; a missing name gives the default file name and a missing mime
        // gives an MP4 type.
        String name = call.getString("name", "kroma.mp4");
        String mime = call.getString("mime", "video/mp4");
        try {
            // `dir` streams straight into a folder inside the app's storage
            // instead of the export cache.
            String dir = call.getString("dir", null);
            File target;
            // With a caller folder the export is written in place and the export cache is left
            // alone.
            if (dir != null) {
                target = new File(dir);
                // The folder must resolve inside one of the app's own roots; any other path is
                // rejected before anything is created.
                if (!allowed(target)) { call.reject("Folder not allowed"); return; }
                // mkdirs also builds missing parents; when it fails and the folder still does not
                // exist, the call stops here.
                if (!target.exists() && !target.mkdirs()) { call.reject("Cannot create the folder"); return; }
            } else {
                // exportDir() creates cache/exports if needed, so target always exists on this
                // branch unless creation failed silently.
                target = exportDir();
                // Drop stale temporaries, keeping only the newest export.
                purge(target, true);
                // Everything under cache/updates is removed, including subfolders, but the updates
                // folder itself stays.
                purge(new File(getContext().getCacheDir(), "updates"), false);
            }
            Pending p = new Pending();
            // Any character outside letters, digits, dot, underscore, space and hyphen becomes
            // "_"; for example "my/clip:1.mp4" becomes "my_clip_1.mp4", so the name cannot leave
            // the target folder.
            p.name = name.replaceAll("[^A-Za-z0-9._ -]", "_");
            p.mime = mime;
            // The "raw_" prefix keeps the streamed file apart from the final p.name in the same
            // export folder, so prepare can write dest while still reading this file. For example
            // "clip.mp4" streams into "raw_clip.mp4".
            p.file = new File(target, dir != null ? p.name : "raw_" + p.name);
            p.out = new RandomAccessFile(p.file, "rw");
            // Truncates a file left from an earlier export with the same name, so a shorter new
            // stream leaves no old bytes at the end.
            p.out.setLength(0);
            // A random UUID that the web layer must send back with every append, finish, close or
            // discard.
            String id = java.util.UUID.randomUUID().toString();
            pending.put(id, p);
            com.getcapacitor.JSObject res = new com.getcapacitor.JSObject();
            res.put("id", id);
            call.resolve(res);
        } catch (IOException e) {
            call.reject("Could not start saving: " + e.getMessage());
        }
    }

    /** Append one base64 chunk to a pending file, optionally at a fixed offset. */
    @PluginMethod
    public void append(PluginCall call) {
        // The "" default never matches a stored UUID, so a missing id rejects the same way as an
        // unknown one.
        Pending p = pending.get(call.getString("id", ""));
        if (p == null) { call.reject("Unknown export"); return; }
        try {
            // Malformed base64 throws, and the catch-all below turns that into a rejected call
            // instead of a crash.
            byte[] data = android.util.Base64.decode(call.getString("data", ""), android.util.Base64.DEFAULT);
            // JavaScript numbers arrive as Double; longValue drops any fraction.
            Double at = call.getDouble("position");
            // Without a position the chunk goes to the current end; with one it overwrites from
            // that offset. For example, chunks of 4 and 6 bytes followed by {position: 2} with 3
            // bytes give a 10-byte file whose bytes 2 to 4 are replaced.
            p.out.seek(at != null ? at.longValue() : p.out.length());
            p.out.write(data);
            call.resolve();
        } catch (Exception e) {
            call.reject("Write failed: " + e.getMessage());
        }
    }

    /** Close a pending file, optionally re-mux it, then publish it. */
    @PluginMethod
    public void finish(PluginCall call) {
        String id = call.getString("id", "");
        // Removing first makes the id invalid even when remux or publishing later fails.
        Pending p = pending.remove(id);
        if (p == null) { call.reject("Unknown export"); return; }
        // A failed close is ignored; the file still goes on to prepare or rename.
        try { p.out.close(); } catch (IOException ignored) {}
        // Re-muxing is the default; remux:false only moves the raw file to its final name.
        boolean remux = call.getBoolean("remux", true);
        // Both paths return the raw file itself when they cannot produce the final file, so there
        // is always a file to publish.
        File out = remux ? prepare(p) : rename(p);
        publishOrAsk(call, out, p.name, p.mime);
    }

    /** Close a pending file and return its path without publishing. */
    @PluginMethod
    public void close(PluginCall call) {
        // The file stays on disk under its raw name; a path inside the export folder can later be
        // passed to encodeMux or publish, which accept only such paths.
        Pending p = pending.remove(call.getString("id", ""));
        if (p == null) { call.reject("Unknown export"); return; }
        try { p.out.close(); } catch (IOException ignored) {}
        com.getcapacitor.JSObject res = new com.getcapacitor.JSObject();
        res.put("file", p.file.getAbsolutePath());
        call.resolve(res);
    }

    /** Drop a pending file without publishing it. */
    @PluginMethod
    public void discard(PluginCall call) {
        // An unknown id still resolves, so repeated discards do not fail.
        Pending p = pending.remove(call.getString("id", ""));
        if (p != null) {
            try { p.out.close(); } catch (IOException ignored) {}
            // The delete result is ignored; a file that cannot be deleted stays behind silently.
            p.file.delete();
        }
        call.resolve();
    }

    // Moves the raw file to exportDir()/name and deletes any existing file there first, so an
    // older export with the same name is replaced. If the move fails, the raw file is returned
    // instead.
    private File rename(Pending p) {
        File dest = new File(exportDir(), p.name);
        if (dest.exists()) dest.delete();
        return p.file.renameTo(dest) ? dest : p.file;
    }

    /** Encode the PCM the renderer produced and mux it with the streamed
     *  video. */
    @PluginMethod
    public void encodeMux(PluginCall call) {
        // With no video path, AacMux gets null as its video input.
        String video = call.getString("video", null);
        File pcm = new File(call.getString("pcm", ""));
        // Defaults are 48000 Hz, 2 channels and 192000 for the bitrate, used when the caller omits
        // them.
        int sampleRate = call.getInt("sampleRate", 48000);
        int channels = call.getInt("channels", 2);
        int bitrate = call.getInt("bitrate", 192000);
        String name = call.getString("name", "kroma.mp4").replaceAll("[^A-Za-z0-9._ -]", "_");
        String mime = call.getString("mime", "video/mp4");
        // The PCM file must exist and resolve inside the export folder.
        if (!pcm.exists() || !inExportDir(pcm)) {
            call.reject("Audio data is missing");
            return;
        }
        File videoFile = video != null ? new File(video) : null;
        // The video may sit in an app root or in the export folder. The second check is needed
        // because the export folder lives under the cache directory, which is not one of roots().
        if (videoFile != null && !allowed(videoFile) && !inExportDir(videoFile)) {
            call.reject("The video is missing");
            return;
        }
        // The muxed result is named after the sanitized name inside the export folder.
        File dest = new File(exportDir(), name);
        try {
            AacMux.run(videoFile, pcm, sampleRate, channels, bitrate, dest);
            // Inputs are deleted only after a successful mux; on failure the catch returns early
            // and both files stay for a retry.
            pcm.delete();
            if (videoFile != null) videoFile.delete();
        } catch (Exception e) {
            call.reject("Audio encoding failed: " + e.getMessage());
            return;
        }
        publishOrAsk(call, dest, name, mime);
    }

    /** Publish a file that is already in the export folder. */
    @PluginMethod
    public void publish(PluginCall call) {
        // Only a file that still exists inside the export folder can be published again.
        File file = new File(call.getString("file", ""));
        if (!file.exists() || !inExportDir(file)) {
            call.reject("The exported file is no longer available — export again");
            return;
        }
        // The on-disk name is used, so a raw file such as "raw_clip.mp4" is published as
        // "clip.mp4" after publishFile strips the prefix.
        publishOrAsk(call, file, file.getName(), call.getString("mime", "video/mp4"));
    }

    // ---- Document export (Save As) --------------------------------------

    /** Ask the user for a file inside a folder they choose. The save itself
     *  is streamed afterwards, one chunk at a time. */
    @PluginMethod
    public void createDocument(PluginCall call) {
        // The picker result comes back to documentCreated, chosen by the name string passed to
        // startActivityForResult, which must match that method.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(call.getString("mime", "application/octet-stream"));
        intent.putExtra(Intent.EXTRA_TITLE, call.getString("name", "project.kroma"));
        startActivityForResult(call, intent, "documentCreated");
    }

    // Open save targets keyed by UUID; an entry lives from documentCreated until closeDocument
    // removes it.
    private final java.util.Map<String, Doc> docs = new java.util.HashMap<>();

    // Keeps the descriptor next to the stream built on it, because the stream writes through the
    // descriptor and both must be closed.
    private static class Doc {
        ParcelFileDescriptor pfd;
        java.io.FileOutputStream out;
        String name;
    }

    @com.getcapacitor.annotation.ActivityCallback
    private void documentCreated(PluginCall call, androidx.activity.result.ActivityResult result) {
        // Capacitor can hand over a null call if the saved call was lost, and then there is nobody
        // to answer.
        if (call == null) return;
        // Any result other than RESULT_OK, or a result with no URI, counts as cancelled.
        if (result.getResultCode() != android.app.Activity.RESULT_OK
                || result.getData() == null || result.getData().getData() == null) {
            call.reject("cancelled");
            return;
        }
        Uri uri = result.getData().getData();
        try {
            Doc d = new Doc();
            // "wt" opens for writing with truncation, so saving over a longer existing document
            // leaves no old tail.
            d.pfd = getContext().getContentResolver().openFileDescriptor(uri, "wt");
            if (d.pfd == null) throw new java.io.IOException("no descriptor");
            d.out = new java.io.FileOutputStream(d.pfd.getFileDescriptor());
            // The last path segment of the document URI is not necessarily the name the user
            // typed.
            d.name = uri.getLastPathSegment();
            String id = java.util.UUID.randomUUID().toString();
            docs.put(id, d);
            com.getcapacitor.JSObject res = new com.getcapacitor.JSObject();
            res.put("id", id);
            res.put("name", d.name);
            call.resolve(res);
        } catch (Exception e) {
            call.reject("Could not open the file: " + e.getMessage());
        }
    }

    /** Append one base64 chunk to the open document, sequentially. */
    @PluginMethod
    public void writeDocument(PluginCall call) {
        // No seek is done, so bytes land in exactly the order the calls arrive.
        Doc d = docs.get(call.getString("id", ""));
        if (d == null) { call.reject("Unknown document"); return; }
        try {
            // Bad base64 throws and is reported as a write failure; the document stays open for
            // further calls.
            d.out.write(android.util.Base64.decode(call.getString("data", ""), android.util.Base64.DEFAULT));
            call.resolve();
        } catch (Exception e) {
            call.reject("Write failed: " + e.getMessage());
        }
    }

    // An unknown or already closed id resolves without error, because error stays null.
    @PluginMethod
    public void closeDocument(PluginCall call) {
        Doc d = docs.remove(call.getString("id", ""));
        Exception error = null;
        if (d != null) {
            // Flush and sync come first so the data reaches storage before close. Each step
            // runs even when an earlier one failed, and the first error rejects the call.
            try { d.out.flush(); d.out.getFD().sync(); } catch (java.io.SyncFailedException e) {
                // A pipe or proxy descriptor cannot be synced (EINVAL); its data is not lost by that.
                if (!(e.getCause() instanceof android.system.ErrnoException)
                        || ((android.system.ErrnoException) e.getCause()).errno != android.system.OsConstants.EINVAL) error = e;
            } catch (Exception e) { error = e; }
            try { d.out.close(); } catch (Exception e) { if (error == null) error = e; }
            // The descriptor is closed last, since the stream writes through it.
            try { d.pfd.close(); } catch (Exception e) { if (error == null) error = e; }
        }
        if (error != null) { call.reject("Save failed: " + error.getMessage()); return; }
        call.resolve();
    }

    /** Stream a cache file into a user-chosen folder. */
    @PluginMethod
    public void exportDocument(PluginCall call) {
        File file = new File(call.getString("file", ""));
        // The source must resolve inside an app root; a path elsewhere is reported as missing.
        if (!allowed(file) || !file.exists()) { call.reject("The project file is missing"); return; }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(call.getString("mime", "application/octet-stream"));
        // The suggested title defaults to the source file's own name.
        intent.putExtra(Intent.EXTRA_TITLE, call.getString("name", file.getName()));
        // The "file" argument stays in the call and is read again by documentExported.
        startActivityForResult(call, intent, "documentExported");
    }

    @com.getcapacitor.annotation.ActivityCallback
    private void documentExported(PluginCall call, androidx.activity.result.ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != android.app.Activity.RESULT_OK
                || result.getData() == null || result.getData().getData() == null) {
            call.reject("cancelled");
            return;
        }
        Uri uri = result.getData().getData();
        File file = new File(call.getString("file", ""));
        // Checked again because the file may have been removed while the picker was open.
        if (!allowed(file) || !file.exists()) { call.reject("The project file is missing"); return; }
        // The copy and the check run off the thread that delivered the activity result, and the
        // call is resolved from the worker.
        new Thread(() -> {
            // Stream the copy, then read back the first bytes of what landed
            // and compare them to the source before claiming success.
            try {
                android.content.ContentResolver resolver = getContext().getContentResolver();
                try (java.io.InputStream in = new java.io.FileInputStream(file);
                     java.io.OutputStream out = openForWrite(resolver, uri)) {
                    // openForWrite can return null when the provider gives no stream.
                    if (out == null) throw new java.io.IOException("the folder refused the file");
                    // The buffer is 1 << 18 bytes, 256 KiB, per read.
                    byte[] buf = new byte[1 << 18];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    out.flush();
                }
                // head closes this inline stream itself.
                byte[] want = head(new java.io.FileInputStream(file), 16);
                byte[] got;
                try (java.io.InputStream check = resolver.openInputStream(uri)) {
                    got = head(check, 16);
                }
                // Only the first 16 bytes are compared. An empty source gives two empty arrays,
                // which match, and a 10-byte source compares 10 bytes with 10 bytes.
                if (!java.util.Arrays.equals(want, got)) {
                    throw new java.io.IOException("the saved copy is not complete");
                }
                com.getcapacitor.JSObject res = new com.getcapacitor.JSObject();
                res.put("name", displayName(uri));
                // The size reported is the source file's length, not a size read back from the
                // provider.
                res.put("size", file.length());
                call.resolve(res);
            } catch (Exception e) {
                call.reject("Could not save: " + e.getMessage());
            }
        }).start();
    }

    /** Prefer the truncating mode "wt"; fall back to "w" where the provider
     *  rejects it. */
    private static java.io.OutputStream openForWrite(android.content.ContentResolver resolver, Uri uri)
            throws java.io.IOException {
        // If opening with "wt" throws for any reason, plain "w" is tried once; an exception from
        // that second attempt goes to the caller.
        try {
            return resolver.openOutputStream(uri, "wt");
        } catch (Exception e) {
            return resolver.openOutputStream(uri, "w");
        }
    }

    // Reads until n bytes are collected or the stream ends, then returns only what was read. For n
    // = 16 on a 10-byte stream it returns 10 bytes. The finally block closes the stream in every
    // case, including the streams callers open inline.
    private static byte[] head(java.io.InputStream in, int n) throws java.io.IOException {
        try {
            byte[] buf = new byte[n];
            int off = 0;
            while (off < n) {
                int r = in.read(buf, off, n - off);
                if (r < 0) break;
                off += r;
            }
            return java.util.Arrays.copyOf(buf, off);
        } finally {
            in.close();
        }
    }

    // ---- Document import (Open) -----------------------------------------
    /** Ask the OS for a file to open. */
    @PluginMethod
    public void openDocument(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(call, intent, "documentPicked");
    }

    @com.getcapacitor.annotation.ActivityCallback
    private void documentPicked(PluginCall call, androidx.activity.result.ActivityResult result) {
        if (call == null) return;
        if (result.getResultCode() != android.app.Activity.RESULT_OK
                || result.getData() == null || result.getData().getData() == null) {
            call.reject("cancelled");
            return;
        }
        // The picked URI goes through the same copy path as a file the app was woken to open.
        importUri(call, result.getData().getData());
    }

    /** Did the app wake to open a file from the OS? */
    @PluginMethod
    public void pendingDocument(PluginCall call) {
        // A null result means nothing is pending, and the call then resolves with an empty object.
        Uri uri = MainActivity.takePendingUri();
        if (uri == null) { call.resolve(new com.getcapacitor.JSObject()); return; }
        importUri(call, uri);
    }

    /** Copy a content: uri into app storage and hand the web layer a plain
     *  path. */
    private void importUri(PluginCall call, Uri uri) {
        // The copy runs on a new thread and the call is resolved or rejected from that thread.
        new Thread(() -> {
            try {
                // Unlike the export sanitizer, parentheses are kept here. For example "Trip
                // (2)/a.kroma" becomes "Trip (2)_a.kroma", so a slash can never form a path.
                String name = displayName(uri).replaceAll("[^A-Za-z0-9._ ()-]", "_");
                File dir = new File(getContext().getFilesDir(), "kroma-open");
                // Earlier imports are deleted first, so only the latest import stays, and any path
                // handed out before becomes invalid.
                purge(dir, false);
                if (!dir.exists()) dir.mkdirs();
                File out = new File(dir, name);
                try (java.io.InputStream in = getContext().getContentResolver().openInputStream(uri);
                     java.io.FileOutputStream fos = new java.io.FileOutputStream(out)) {
                    // openInputStream can return null, and a null resource in try-with-resources
                    // is skipped on close, so this check turns it into an error.
                    if (in == null) throw new java.io.IOException("the file could not be read");
                    byte[] buf = new byte[1 << 18];
                    int n;
                    while ((n = in.read(buf)) > 0) fos.write(buf, 0, n);
                }
                // Return the first bytes so the caller can check the file type.
                byte[] sig = head(new java.io.FileInputStream(out), 8);
                com.getcapacitor.JSObject res = new com.getcapacitor.JSObject();
                res.put("path", out.getAbsolutePath());
                res.put("name", name);
                res.put("size", out.length());
                // ISO-8859-1 maps each byte to one character from 0 to 255, so the web layer can
                // read exact byte values with charCodeAt.
                res.put("head", new String(sig, java.nio.charset.StandardCharsets.ISO_8859_1));
                call.resolve(res);
            } catch (Exception e) {
                call.reject("Could not open the file: " + e.getMessage());
            }
        }).start();
    }

    // Tries the provider's DISPLAY_NAME first and ignores query errors, then falls back to the
    // URI's last path segment, then to a fixed default name.
    private String displayName(Uri uri) {
        String name = null;
        try (android.database.Cursor c = getContext().getContentResolver().query(
                uri, new String[] { android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        } catch (Exception ignored) {}
        if (name == null) name = uri.getLastPathSegment();
        return name != null ? name : "project.kroma";
    }

    /** Scratch folder for large intermediate files. */
    @PluginMethod
    public void workDir(PluginCall call) {
        // Created on first request under the app's internal files directory; the path returned is
        // absolute.
        File dir = new File(getContext().getFilesDir(), "kroma-work");
        if (!dir.exists()) dir.mkdirs();
        com.getcapacitor.JSObject res = new com.getcapacitor.JSObject();
        res.put("path", dir.getAbsolutePath());
        call.resolve(res);
    }

    // ---- Storage --------------------------------------------------------

    private File[] roots() {
        // getExternalFilesDirs can hold null entries for volumes that are not mounted; callers
        // skip them.
        File[] ext = getContext().getExternalFilesDirs(null);
        // One slot more than the external list. With primary storage and one SD card this gives 3
        // roots: internal files, phone, SD.
        File[] out = new File[(ext == null ? 0 : ext.length) + 1];
        out[0] = getContext().getFilesDir();
        if (ext != null) System.arraycopy(ext, 0, out, 1, ext.length);
        return out;
    }

    /** Only paths inside the app's own directories are accepted. */
    private boolean allowed(File file) {
        try {
            // Canonical paths resolve ".." and symbolic links, so a path like root/../other cannot
            // pass the prefix test below.
            String path = file.getCanonicalPath();
            for (File root : roots()) {
                if (root == null) continue;
                String base = root.getCanonicalPath();
                // The separator is appended so that a root named "files" does not match a sibling
                // "files2"; the root itself is accepted through equality.
                if (path.equals(base) || path.startsWith(base + File.separator)) return true;
            }
        } catch (IOException ignored) {}
        return false;
    }

    /** Only paths inside the export folder are accepted. */
    private boolean inExportDir(File file) {
        try {
            // Because base ends with a separator, the export folder itself is rejected and only
            // paths below it pass.
            String base = exportDir().getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /** Each location with its free space and current proxy usage. */
    @PluginMethod
    public void storageLocations(PluginCall call) {
        com.getcapacitor.JSArray arr = new com.getcapacitor.JSArray();
        File[] roots = roots();
        for (int i = 0; i < roots.length; i++) {
            if (roots[i] == null) continue;
            com.getcapacitor.JSObject l = new com.getcapacitor.JSObject();
            // Index 0 is internal storage, 1 the primary external volume, and 2 or higher a
            // removable volume.
            String kind = i == 0 ? "app" : (i == 1 ? "phone" : "sd");
            // Index gets a suffix only from 3 on: ids run "app", "phone", "sd", "sd3" and so on.
            l.put("id", kind + (i > 2 ? i : ""));
            l.put("kind", kind);
            // The proxies folder may not exist yet; size() then reports 0 for used.
            l.put("path", new File(roots[i], "kroma-proxies").getAbsolutePath());
            // Free space is read from the root, not from the proxies subfolder.
            l.put("free", roots[i].getUsableSpace());
            l.put("used", size(new File(roots[i], "kroma-proxies")));
            arr.put(l);
        }
        com.getcapacitor.JSObject res = new com.getcapacitor.JSObject();
        res.put("locations", arr);
        call.resolve(res);
    }

    /** Delete a file or folder inside the app's directories and report the
     *  bytes freed. */
    @PluginMethod
    public void deleteFile(PluginCall call) {
        // Rejected unless the path resolves inside an app root, which may be a root itself.
        File f = new File(call.getString("path", ""));
        if (!allowed(f)) { call.reject("Not allowed"); return; }
        // Measured before deletion, because nothing is left to measure afterwards.
        long before = size(f);
        boolean ok = true;
        // File.delete fails on a non-empty directory, so the contents are removed first.
        if (f.isDirectory()) purge(f, false);
        if (f.exists()) ok = f.delete();
        com.getcapacitor.JSObject res = new com.getcapacitor.JSObject();
        // Reports the full earlier size only when the final delete succeeds. If it fails, 0 is
        // reported even when some children were already removed, and a missing path reports 0.
        res.put("freed", ok ? before : 0);
        call.resolve(res);
    }

    /** Existence and size of one file inside the app's directories. */
    @PluginMethod
    public void fileInfo(PluginCall call) {
        File f = new File(call.getString("path", ""));
        com.getcapacitor.JSObject res = new com.getcapacitor.JSObject();
        // A path outside the app roots is reported as not existing rather than rejected.
        boolean ok = allowed(f) && f.exists();
        res.put("exists", ok);
        res.put("size", ok ? f.length() : 0);
        call.resolve(res);
    }

    /** What the app is using, for the settings screen. */
    @PluginMethod
    public void storage(PluginCall call) {
        com.getcapacitor.JSObject res = new com.getcapacitor.JSObject();
        File cache = getContext().getCacheDir();
        File internal = getContext().getFilesDir();
        res.put("exports", size(new File(cache, "exports")));
        res.put("updates", size(new File(cache, "updates")));
        // cache already contains exports and updates, so the three values overlap and must not be
        // summed.
        res.put("cache", size(cache));
        long proxies = 0;
        for (File root : roots()) {
            if (root != null) proxies += size(new File(root, "kroma-proxies"));
        }
        res.put("proxies", proxies);
        // The internal files directory is counted here in full, so proxies stored under roots()[0]
        // also appear in proxies.
        res.put("data", size(internal)
                + size(new File(internal.getParentFile(), "app_webview"))
                + size(new File(internal.getParentFile(), "databases")));
        // free and total describe the whole data partition, not just this app.
        File data = Environment.getDataDirectory();
        res.put("free", data.getUsableSpace());
        res.put("total", data.getTotalSpace());
        call.resolve(res);
    }

    /** Drop downloaded updates and cached exports. {keepLast} keeps the
     *  newest export. */
    @PluginMethod
    public void clearCache(PluginCall call) {
        // By default every cached export is removed too.
        boolean keepLast = call.getBoolean("keepLast", false);
        long freed = 0;
        // Each purge returns only the bytes of entries whose delete succeeded.
        freed += purge(new File(getContext().getCacheDir(), "updates"), false);
        freed += purge(new File(getContext().getCacheDir(), "exports"), keepLast);
        com.getcapacitor.JSObject res = new com.getcapacitor.JSObject();
        res.put("freed", freed);
        call.resolve(res);
    }

    // Recursive total; null, missing and unreadable folders, where listFiles returns null, count
    // as 0.
    private static long size(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long total = 0;
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) total += size(child);
        }
        return total;
    }

    // Empties dir but keeps dir itself. With keepNewest, the entry with the largest lastModified
    // survives, and on a tie the first one listed wins. For example, files modified at 10, 30 and
    // 20 keep the one at 30 and free the other two.
    private static long purge(File dir, boolean keepNewest) {
        File[] files = dir.listFiles();
        if (files == null) return 0;
        File newest = null;
        if (keepNewest) {
            for (File f : files) {
                if (newest == null || f.lastModified() > newest.lastModified()) newest = f;
            }
        }
        long freed = 0;
        for (File f : files) {
            if (f == newest) continue;
            long s = size(f);
            // Subfolders are emptied first so their own delete can succeed; size s was taken
            // before.
            if (f.isDirectory()) purge(f, false);
            if (f.delete()) freed += s;
        }
        return freed;
    }

    // Created on demand, so callers can rely on it existing unless mkdirs failed.
    private File exportDir() {
        File dir = new File(getContext().getCacheDir(), "exports");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** For mp4, re-wrap the raw file into a fresh container; if that fails
     *  or yields a tiny file, move the raw file into place instead. */
    private File prepare(Pending p) {
        // The final name in the export folder, without the "raw_" prefix.
        File dest = new File(exportDir(), p.name);
        if (p.mime != null && p.mime.contains("mp4")) {
            try {
                remux(p.file, dest);
                // An output of 1024 bytes or less is treated as a failed remux and falls through
                // to moving the raw file.
                if (dest.length() > 1024) {
                    p.file.delete();
                    return dest;
                }
            } catch (Exception ignored) {
                // fall through to the raw file
            }
        }
        // The fallback for non-MP4 types, for a failed remux and for a tiny output.
        return p.file.renameTo(dest) ? dest : p.file;
    }

    /** Copy the video and audio tracks into a new MP4 container.
     *  No codec involved. */
    private static void remux(File src, File dest) throws IOException {
        // Track samples are copied unchanged; this returns normally only after mux.stop().
        MediaExtractor ex = new MediaExtractor();
        MediaMuxer mux = null;
        try {
            ex.setDataSource(src.getAbsolutePath());
            mux = new MediaMuxer(dest.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int tracks = ex.getTrackCount();
            // Maps each extractor track index to its muxer track, or -1 for a dropped track.
            int[] map = new int[tracks];
            // Starts at 2 MiB and grows to the largest KEY_MAX_INPUT_SIZE among kept tracks, so
            // any sample fits.
            int bufSize = 1 << 21;
            int kept = 0;
            for (int i = 0; i < tracks; i++) {
                MediaFormat fmt = ex.getTrackFormat(i);
                String mime = fmt.getString(MediaFormat.KEY_MIME);
                // Only audio and video tracks are copied; any other MIME type, or none, is
                // dropped.
                boolean use = mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"));
                if (use) {
                    map[i] = mux.addTrack(fmt);
                    ex.selectTrack(i);
                    kept++;
                    if (fmt.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufSize = Math.max(bufSize, fmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                } else {
                    map[i] = -1;
                }
            }
            // MediaMuxer cannot start without tracks; prepare catches this and falls back.
            if (kept == 0) throw new IOException("no tracks");
            // Every addTrack must come before start, which is why the track loop finishes first.
            mux.start();
            ByteBuffer buf = ByteBuffer.allocate(bufSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                // The extractor returns samples from the selected tracks interleaved in file
                // order; -1 means the end.
                int track = ex.getSampleTrackIndex();
                if (track < 0) break;
                info.offset = 0;
                info.size = ex.readSampleData(buf, 0);
                if (info.size < 0) break;
                info.presentationTimeUs = ex.getSampleTime();
                // Only the sync flag is carried over, as the muxer's key-frame flag.
                info.flags = (ex.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                // Samples with negative timestamps are skipped.
                if (map[track] >= 0 && info.presentationTimeUs >= 0) {
                    mux.writeSampleData(map[track], buf, info);
                }
                ex.advance();
            }
            // stop writes the container's index; both objects are released in finally even on
            // failure.
            mux.stop();
        } finally {
            try {
                if (mux != null) mux.release();
            } catch (Exception ignored) {}
            ex.release();
        }
    }

    /** Publish the file to the public gallery folder, asking for storage
     *  permission first on Android 9 and older. */
    private void publishOrAsk(PluginCall call, File out, String name, String mime) {
        // Below Android 10, writing to the public folder needs WRITE_EXTERNAL_STORAGE. The
        // arguments are kept in the call's data because the permission callback receives only the
        // call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && getPermissionState("storage") != PermissionState.GRANTED) {
            call.getData().put("_file", out.getAbsolutePath());
            call.getData().put("_name", name);
            call.getData().put("_mime", mime);
            // The result comes back to storageGranted, chosen by this name string.
            requestPermissionForAlias("storage", call, "storageGranted");
            return;
        }
        call.resolve(publishFile(out, name, mime));
    }

    @PermissionCallback
    private void storageGranted(PluginCall call) {
        // Reads back the values publishOrAsk stored under the underscore keys.
        File out = new File(call.getString("_file", ""));
        String name = call.getString("_name", out.getName());
        String mime = call.getString("_mime", "video/mp4");
        // A denial still resolves, with gallery false and the share URI, so the web layer can
        // share the private copy.
        if (getPermissionState("storage") != PermissionState.GRANTED) {
            // Still return the FileProvider URI so the file can be shared.
            JSObject res = describe(out, mime, null, null);
            res.put("gallery", false);
            res.put("error", "Storage permission was denied");
            call.resolve(res);
            return;
        }
        call.resolve(publishFile(out, name, mime));
    }

    /** Audio exports go to Music/Kroma, video to Movies/Kroma. */
    private JSObject publishFile(File out, String name, String mime) {
        // "raw_clip.mp4" becomes "clip.mp4"; any other name is kept.
        String displayName = name.startsWith("raw_") ? name.substring(4) : name;
        long now = System.currentTimeMillis();
        // Milliseconds from the file's metadata, or 0 when unknown.
        long durationMs = duration(out);
        try {
            // An audio/ type selects the Music collection and the audio table; everything else,
            // including a null mime, is treated as video.
            boolean audio = mime != null && mime.startsWith("audio/");
            String collection = audio ? Environment.DIRECTORY_MUSIC : Environment.DIRECTORY_MOVIES;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver cr = getContext().getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, collection + "/Kroma");
                // DATE_TAKEN is set only for video.
                if (!audio) values.put(MediaStore.Video.Media.DATE_TAKEN, now);
                // DATE_ADDED and DATE_MODIFIED are in seconds, unlike DATE_TAKEN; 1700000000123 ms
                // becomes 1700000000.
                values.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
                values.put(MediaStore.MediaColumns.DATE_MODIFIED, now / 1000);
                if (durationMs > 0) values.put(MediaStore.Video.Media.DURATION, durationMs);
                // IS_PENDING 1 keeps the row hidden while its bytes are written; the update below
                // clears it.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = cr.insert(audio
                        ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                // insert returns null when the MediaStore refuses the row.
                if (uri == null) throw new IOException("The gallery refused the new video");
                try (InputStream in = new FileInputStream(out);
                     OutputStream os = cr.openOutputStream(uri)) {
                    if (os == null) throw new IOException("Could not open the gallery file");
                    copy(in, os);
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                // The row is made visible only after the copy finished without an exception.
                cr.update(uri, done, null, null);

                // On Android 10 and later the reported path is relative to shared storage, for
                // example Movies/<subfolder>/clip.mp4.
                JSObject res = describe(out, mime, uri, collection + "/Kroma/" + displayName);
                res.put("gallery", true);
                res.put("duration", durationMs);
                return res;
            }
            // The older path writes directly into the public directory on external storage.
            File dir = new File(
                    Environment.getExternalStoragePublicDirectory(collection),
                    "Kroma");
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("Cannot create " + collection + "/Kroma");
            File dest = new File(dir, displayName);
            try (InputStream in = new FileInputStream(out); OutputStream os = new FileOutputStream(dest)) {
                copy(in, os);
            }
            dest.setLastModified(now);
            // Asks the media scanner to index the new file so it shows in the gallery.
            MediaScannerConnection.scanFile(getContext(), new String[] {dest.getAbsolutePath()},
                    new String[] {mime}, null);
            // Android 9 and older: the public file path is reported directly.
            JSObject res = describe(out, mime, Uri.fromFile(dest), dest.getAbsolutePath());
            res.put("gallery", true);
            res.put("duration", durationMs);
            return res;
        } catch (Exception e) {
            // Any failure still returns the share URI of the private copy, with gallery false.
            JSObject res = describe(out, mime, null, null);
            res.put("gallery", false);
            // The exception's simple class name is prefixed to the message.
            res.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
            return res;
        }
    }

    // uri and file always describe the private copy in the export folder; mediaUri and path
    // describe the gallery copy when there is one.
    private JSObject describe(File out, String mime, Uri media, String path) {
        JSObject res = new JSObject();
        Uri share = shareUri(out);
        res.put("uri", share.toString());
        res.put("file", out.getAbsolutePath());
        // Only a content:// URI is reported as the media URI.
        res.put("mediaUri", media != null && "content".equals(media.getScheme())
                ? media.toString() : null);
        res.put("path", path);
        res.put("mime", mime);
        // The size of the private copy, which the gallery copy matches after a full copy.
        res.put("size", out.length());
        return res;
    }

    // The authority must match the app's declared FileProvider, and the file must lie under one of
    // its configured paths, or getUriForFile throws.
    private Uri shareUri(File out) {
        return FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", out);
    }

    // Parses the duration metadata string as milliseconds; missing metadata or any error gives 0.
    private static long duration(File video) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(video.getAbsolutePath());
            String d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return d != null ? Long.parseLong(d) : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            try { r.release(); } catch (Exception ignored) {}
        }
    }

    // Copies until read returns 0 or less, and closes neither stream; callers use
    // try-with-resources.
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1 << 18];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /** Open the exported video in the system gallery / video player. */
    @PluginMethod
    public void openVideo(PluginCall call) {
        String mediaUri = call.getString("mediaUri", null);
        // A non-empty mediaUri, the gallery copy, wins; otherwise the FileProvider share URI is
        // opened.
        String uri = mediaUri != null && !mediaUri.isEmpty() ? mediaUri : call.getString("uri", "");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(uri), call.getString("mime", "video/*"));
        // The read grant lets the viewer open a FileProvider URI; NEW_TASK starts it in its own
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("No gallery app could open the video");
        }
    }

    // ---- App-specific Share Intent -------------------------------------

    private android.content.Intent sendIntent(android.net.Uri uri, String mime) {
        // Each call builds a new intent, so setPackage or setComponent on one candidate does not
        // carry over to the next.
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
        intent.setType(mime);
        intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
        // Recipients need read access to the FileProvider URI.
        intent.setClipData(android.content.ClipData.newRawUri("", uri));
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                | android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Open the video directly in TikTok / Instagram / YouTube (chosen from the
     * in-app share sheet), with the file pre-attached. Instagram is further
     * narrowed to the Reels/Clips composer. If the app isn't installed, fall
     * back to its web upload page; if there's no browser, the call fails.
     * Unknown targets go to the system chooser.
     */
    @PluginMethod
    public void share(PluginCall call) {
        android.net.Uri uri = android.net.Uri.parse(call.getString("uri", ""));
        String mime = call.getString("mime", "video/mp4");
        String target = call.getString("target", "");

        android.content.pm.PackageManager pm = getContext().getPackageManager();
        // A null value means an unknown target, which goes straight to shareSystem.
        String[] packages = PACKAGES.get(target);
        com.getcapacitor.JSObject res = new com.getcapacitor.JSObject();

        if (packages != null) {
            for (String pkg : packages) {
                android.content.Intent intent = sendIntent(uri, mime);
                intent.setPackage(pkg);
                java.util.List<android.content.pm.ResolveInfo> hits =
                        pm.queryIntentActivities(intent, 0);
                // No matching activity means that variant is not installed, so the next package is
                // tried.
                if (hits == null || hits.isEmpty()) continue;

                if ("instagram".equals(target)) {
                    // Prefer the Reels/Clips composer over the generic feed camera.
                    for (android.content.pm.ResolveInfo r : hits) {
                        // Class names are lowercased before matching. If none match, the intent
                        // stays limited to the package and the system picks its activity.
                        String cls = r.activityInfo.name.toLowerCase();
                        if (cls.contains("clips") || cls.contains("reel")) {
                            intent.setComponent(new android.content.ComponentName(
                                    r.activityInfo.packageName, r.activityInfo.name));
                            break;
                        }
                    }
                }

                try {
                    // Any failure to start moves on to the next package in the list.
                    getActivity().startActivity(intent);
                    res.put("opened", "app");
                    res.put("package", pkg);
                    call.resolve(res);
                    return;
                } catch (Exception ignored) {
                    // Try the next installed variant of the app.
                }
            }

            // Reached only when no listed package could be started.
            String web = WEB.get(target);
            if (web != null) {
                try {
                    android.content.Intent browse = new android.content.Intent(
                            android.content.Intent.ACTION_VIEW, android.net.Uri.parse(web));
                    // BROWSABLE limits the match to activities that accept links from a browser.
                    browse.addCategory(android.content.Intent.CATEGORY_BROWSABLE);
                    browse.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(browse);
                    res.put("opened", "web");
                    call.resolve(res);
                    return;
                } catch (ActivityNotFoundException e) {
                    call.reject("No browser is installed");
                    return;
                }
            }
        }

        // Reached for an unknown target, or for a listed target that has no web page.
        shareSystem(call);
    }

    /** Fallback: the system share sheet with the video attached. */
    @PluginMethod
    public void shareSystem(PluginCall call) {
        android.net.Uri uri = android.net.Uri.parse(call.getString("uri", ""));
        String mime = call.getString("mime", "video/mp4");
        try {
            String title = call.getString("title", "Share video");
            // The title defaults to "Share video" when none is given.
            android.content.Intent chooser = android.content.Intent.createChooser(
                    sendIntent(uri, mime), title);
            // The chooser gets its own flags, because it is the intent actually started.
            chooser.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                    | android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(chooser);
            com.getcapacitor.JSObject res = new com.getcapacitor.JSObject();
            res.put("opened", "chooser");
            call.resolve(res);
        } catch (Exception e) {
            call.reject("No app can share this video");
        }
    }

    /** Installed apps that can receive the video, with their icons. */
    @PluginMethod
    public void shareTargets(PluginCall call) {
        String mime = call.getString("mime", "video/mp4");
        // Loading labels and icons for every matching app runs on a new thread; the call is
        // resolved from it.
        new Thread(() -> {
            try {
                android.content.pm.PackageManager pm = getContext().getPackageManager();
                android.content.Intent probe =
                        new android.content.Intent(android.content.Intent.ACTION_SEND);
                probe.setType(mime);
                java.util.List<android.content.pm.ResolveInfo> hits =
                        pm.queryIntentActivities(probe, 0);
                com.getcapacitor.JSArray targets = new com.getcapacitor.JSArray();
                // The app's own package is left out, so it never lists itself.
                String self = getContext().getPackageName();
                for (android.content.pm.ResolveInfo ri : hits) {
                    if (ri.activityInfo == null || self.equals(ri.activityInfo.packageName)) continue;
                    com.getcapacitor.JSObject t = new com.getcapacitor.JSObject();
                    t.put("pkg", ri.activityInfo.packageName);
                    t.put("cls", ri.activityInfo.name);
                    // label is the activity's own label, which can differ from the app label in
                    // app.
                    t.put("label", String.valueOf(ri.loadLabel(pm)));
                    t.put("app", String.valueOf(ri.activityInfo.applicationInfo.loadLabel(pm)));
                    // A PNG data URL of at most 96x96 pixels, or null when drawing fails.
                    t.put("icon", iconData(ri.loadIcon(pm)));
                    targets.put(t);
                }
                com.getcapacitor.JSObject res = new com.getcapacitor.JSObject();
                res.put("targets", targets);
                call.resolve(res);
            } catch (Exception e) {
                call.reject("Could not list share targets: " + e.getMessage());
            }
        }).start();
    }

    /** Hand the video to one specific app picked from the sheet. */
    @PluginMethod
    public void shareTo(PluginCall call) {
        android.content.Intent intent = sendIntent(
                android.net.Uri.parse(call.getString("uri", "")),
                call.getString("mime", "video/mp4"));
        // pkg and cls are expected to be values returned by shareTargets; an unknown pair throws
        // on start and is rejected.
        intent.setComponent(new android.content.ComponentName(
                call.getString("pkg", ""), call.getString("cls", "")));
        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("That app could not open the video");
        }
    }

    private static String iconData(android.graphics.drawable.Drawable drawable) {
        try {
            android.graphics.Bitmap bmp;
            // A bitmap-backed drawable is scaled directly; other drawables are drawn onto a blank
            // 96x96 ARGB canvas.
            if (drawable instanceof android.graphics.drawable.BitmapDrawable
                    && ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap() != null) {
                bmp = android.graphics.Bitmap.createScaledBitmap(
                        ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap(), 96, 96, true);
            } else {
                bmp = android.graphics.Bitmap.createBitmap(96, 96,
                        android.graphics.Bitmap.Config.ARGB_8888);
                android.graphics.Canvas canvas = new android.graphics.Canvas(bmp);
                drawable.setBounds(0, 0, 96, 96);
                drawable.draw(canvas);
            }
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect.
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, buf);
            // NO_WRAP keeps the base64 on one line, as a data URL requires.
            return "data:image/png;base64," + android.util.Base64.encodeToString(
                    buf.toByteArray(), android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            // Any drawing or encoding error yields null instead of failing the whole list.
            return null;
        }
    }

    /** Safe-area insets recorded by the main activity. */
    @PluginMethod
    public void insets(PluginCall call) {
        com.getcapacitor.JSObject res = new com.getcapacitor.JSObject();
        // Index 0 to 3 of INSETS is reported as top, right, bottom and left, in that order.
        res.put("top", MainActivity.INSETS[0]);
        res.put("right", MainActivity.INSETS[1]);
        res.put("bottom", MainActivity.INSETS[2]);
        res.put("left", MainActivity.INSETS[3]);
        call.resolve(res);
    }

    /** Hold the screen on during a long render. */
    @PluginMethod
    public void keepAwake(PluginCall call) {
        // TRUE.equals treats a null value as false.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // Window flags must be changed on the UI thread. The call resolves at once, possibly
        // before the flag has been applied.
        getActivity().runOnUiThread(() -> {
            if (on) getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
        call.resolve();
    }
}
