/*
 * Drives the plugin's document calls through App, answering the system file picker by hand with
 * file uris in the external cache folder. Covers save-as, where createDocument is followed by
 * writeDocument chunks and closeDocument. Also covers copying an app file out with exportDocument
 * and importing a picked file with openDocument. The rejects checked are for a closed id, a
 * cancelled pick, and export sources that are missing or outside the files folder.
 */
package com.garleria.vfxeditor;

import static com.garleria.vfxeditor.App.opts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    /**
     * A new App for each test means a fresh activity and bridge.
     */
    private final App app = App.start();
    /** A folder outside the app, where the user picks files. */
    private final File picked = app.activity.getExternalCacheDir();

    /**
     * Uses the platform charset; these tests only write and read ASCII.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void saveAsWritesTheChunksInOrder() throws Exception {
        File target = new File(picked, "mine.kroma");
        // The target first holds longer content, so the final equality shows the old bytes are
        // replaced entirely, not just overwritten up to the new length.
        Files.write(target.toPath(), "an older, longer save".getBytes());
        String call = app.post("createDocument", opts("name", "mine.kroma"));
        // post returns before the picker is answered. pick delivers the result to the activity,
        // and answer then waits for the reply.
        app.pick(Activity.RESULT_OK, Uri.fromFile(target));
        JSONObject doc = app.answer(call).getJSONObject("data");
        assertEquals("mine.kroma", doc.getString("name"));
        // Flag 0 is Base64.DEFAULT. Chunks are written in call order, giving "first second".
        app.ok("writeDocument", opts("id", doc.getString("id"), "data", Base64.encodeToString("first ".getBytes(), 0)));
        app.ok("writeDocument", opts("id", doc.getString("id"), "data", Base64.encodeToString("second".getBytes(), 0)));
        app.ok("closeDocument", opts("id", doc.getString("id")));
        assertEquals("first second", read(target));

        // Once closed, the id is no longer known, so even an empty write is rejected.
        assertEquals("Unknown document", app.rejected("writeDocument", opts("id", doc.getString("id"), "data", "")));
        call = app.post("createDocument", opts());
        // A cancelled picker with no data uri rejects the waiting call with "cancelled".
        app.pick(Activity.RESULT_CANCELED, null);
        assertEquals("cancelled", App.message(app.answer(call)));
    }

    @Test
    public void exportDocumentCopiesAnAppFileToThePickedPlace() throws Exception {
        File source = new File(app.activity.getFilesDir(), "project.kroma");
        Files.write(source.toPath(), "KROMAPRJ the whole project".getBytes());
        File target = new File(picked, "copy.kroma");
        String call = app.post("exportDocument", opts("file", source.getAbsolutePath()));
        app.pick(Activity.RESULT_OK, Uri.fromFile(target));
        JSONObject res = app.answer(call).getJSONObject("data");
        assertEquals("copy.kroma", res.getString("name"));
        // The reported size equals the source's byte count.
        assertEquals(source.length(), res.getLong("size"));
        assertEquals("KROMAPRJ the whole project", read(target));

        String missing = "The project file is missing";
        // This file exists but lies in the picked folder, not the files folder, and it gets the
        // same message as a file that does not exist.
        assertEquals(missing, app.rejected("exportDocument", opts("file", new File(picked, "copy.kroma").getAbsolutePath())));
        assertEquals(missing, app.rejected("exportDocument", opts("file", new File(source.getParentFile(), "gone").getAbsolutePath())));
    }

    @Test
    public void openDocumentCopiesThePickedFileIntoTheApp() throws Exception {
        File folder = new File(app.activity.getFilesDir(), "kroma-open");
        folder.mkdirs();
        File earlier = new File(folder, "earlier.kroma");
        // A file left from an earlier import; the final check shows that opening a new file clears
        // kroma-open.
        Files.write(earlier.toPath(), "old".getBytes());
        // The '#' in the picked name becomes '_' in the copy, while spaces and parentheses are
        // kept.
        File source = new File(picked, "my#proj (2).kroma");
        Files.write(source.toPath(), "KROMAPRJ and more".getBytes());
        String call = app.post("openDocument", opts());
        app.pick(Activity.RESULT_OK, Uri.fromFile(source));
        JSONObject res = app.answer(call).getJSONObject("data");
        File copy = new File(folder, "my_proj (2).kroma");
        assertEquals(copy.getAbsolutePath(), res.getString("path"));
        assertEquals("my_proj (2).kroma", res.getString("name"));
        // 17 is the byte length of "KROMAPRJ and more", and head is its first 8 bytes.
        assertEquals(17, res.getInt("size"));
        assertEquals("KROMAPRJ", res.getString("head"));
        assertEquals("KROMAPRJ and more", read(copy));
        assertFalse(earlier.exists());
    }
}
