/*
 * Tests the storage bridge methods through App against a Robolectric activity: fixture files go
 * under the activity's internal files, external files and cache directories, then
 * "storageLocations", "fileInfo", "deleteFile", "storage" and "clearCache" are called and both
 * their JSON answers and the files left on disk are checked. JUnit builds a new instance per test,
 * so each test gets its own App from the field initializers.
 */
package com.garleria.vfxeditor;

import static com.garleria.vfxeditor.App.opts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private final App app = App.start();
    private final File files = app.activity.getFilesDir();
    private final File external = app.activity.getExternalFilesDir(null);
    private final File cache = app.activity.getCacheDir();

    /**
     * Creates the folder if needed and writes a file of size zero bytes with the given
     * modification time in milliseconds, so every byte total and recency order asserted below is
     * known exactly.
     */
    private static File write(File dir, String name, int size, long modified) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[size]);
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void storageLocationsListTheProxyFolders() throws Exception {
        write(new File(files, "kroma-proxies"), "a.mp4", 100, 0);
        write(new File(external, "kroma-proxies"), "b.mp4", 30, 0);
        // The answer lists the internal proxy folder first and the external one second, each with
        // "used" as the byte total of its files.
        JSONArray locations = app.ok("storageLocations", opts()).getJSONArray("locations");
        assertEquals(2, locations.length());
        JSONObject internal = locations.getJSONObject(0);
        JSONObject phone = locations.getJSONObject(1);
        assertEquals("app", internal.getString("id"));
        assertEquals(new File(files, "kroma-proxies").getAbsolutePath(), internal.getString("path"));
        assertEquals(100, internal.getLong("used"));
        assertEquals("phone", phone.getString("kind"));
        assertEquals(new File(external, "kroma-proxies").getAbsolutePath(), phone.getString("path"));
        assertEquals(30, phone.getLong("used"));
        assertTrue(phone.getLong("free") > 0);
    }

    @Test
    public void fileInfoAndDeleteFileStayInsideTheApp() throws Exception {
        File inside = write(new File(files, "kroma-work"), "take.mp4", 40, 0);
        write(new File(files, "kroma-work/deeper"), "part", 2, 0);
        // The external cache directory is treated as outside the app's allowed area.
        File outside = write(app.activity.getExternalCacheDir(), "x.mp4", 5, 0);
        JSONObject info = app.ok("fileInfo", opts("path", inside.getAbsolutePath()));
        assertTrue(info.getBoolean("exists"));
        assertEquals(40, info.getLong("size"));
        info = app.ok("fileInfo", opts("path", outside.getAbsolutePath()));
        // A path outside the app reads as missing with size 0 rather than being rejected.
        assertFalse(info.getBoolean("exists"));
        assertEquals(0, info.getLong("size"));

        // Deleting a folder removes it with its subfolders: 40 bytes of take.mp4 plus 2 of
        // deeper/part gives 42.
        assertEquals(42, app.ok("deleteFile", opts("path", inside.getParent())).getLong("freed"));
        assertFalse(inside.getParentFile().exists());
        assertEquals("Not allowed", app.rejected("deleteFile", opts("path", outside.getAbsolutePath())));
        assertTrue(outside.exists());
    }

    @Test
    public void storageCountsAndClearCacheKeepsTheNewestExport() throws Exception {
        File exports = new File(cache, "exports");
        // Timestamps of 1,000,000 and 2,000,000 ms make new.mp4 the newest export.
        write(exports, "old.mp4", 10, 1_000_000);
        File newest = write(exports, "new.mp4", 20, 2_000_000);
        write(new File(cache, "updates"), "u.zip", 5, 0);
        write(new File(files, "kroma-proxies"), "p.mp4", 7, 0);
        write(new File(external, "kroma-proxies"), "q.mp4", 3, 0);
        JSONObject res = app.ok("storage", opts());
        assertEquals(30, res.getLong("exports"));
        assertEquals(5, res.getLong("updates"));
        // Cache is at least 30 export bytes plus 5 update bytes, as other cache files may also
        // count.
        assertTrue(res.getLong("cache") >= 35);
        assertEquals(10, res.getLong("proxies"));
        assertTrue(res.getLong("data") >= 7);

        // keepLast spares new.mp4 and frees old.mp4's 10 bytes plus u.zip's 5, giving 15; the next
        // call frees the remaining 20.
        assertEquals(15, app.ok("clearCache", opts("keepLast", true)).getLong("freed"));
        assertTrue(newest.exists());
        assertEquals(1, exports.list().length);
        assertEquals(20, app.ok("clearCache", opts()).getLong("freed"));
        assertEquals(0, exports.list().length);
    }
}
