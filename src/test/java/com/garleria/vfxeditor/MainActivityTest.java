/*
 * Covers what MainActivity adds on top of the bridge. Window insets are converted to dp, files
 * handed over by VIEW intents at start or while running are imported by pendingDocument, and the
 * keep-screen-on flag is switched. The xhdpi qualifier fixes the density at 2.
 */
package com.garleria.vfxeditor;

import static com.garleria.vfxeditor.App.opts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void insetsAnswerWhatTheWindowReceivedInDp() throws Exception {
        App app = App.start();
        // Insets.of takes left, top, right, bottom. Each side takes the larger of system bars and
        // cutout, then divides by density 2: top 48 gives 24, right 10 gives 5, bottom max(32, 0)
        // gives 16, left 20 gives 10.
        app.activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 48, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 32))
                .setInsets(WindowInsets.Type.displayCutout(), Insets.of(20, 0, 10, 0)).build());
        JSONObject res = app.ok("insets", opts());
        assertEquals(24, res.getInt("top"));
        assertEquals(5, res.getInt("right"));
        assertEquals(16, res.getInt("bottom"));
        assertEquals(10, res.getInt("left"));
    }

    private static Uri projectFile(String name, String content) throws Exception {
        // Written outside the files folder and passed as a file uri, the way another app would
        // hand a file over.
        File file = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        Files.write(file.toPath(), content.getBytes());
        return Uri.fromFile(file);
    }

    private static void assertImported(App app, String name, String content) throws Exception {
        // The copy goes into kroma-open under the original name. size is its byte count and head
        // is its first 8 bytes.
        JSONObject res = app.ok("pendingDocument", opts());
        File copy = new File(new File(app.activity.getFilesDir(), "kroma-open"), name);
        assertEquals(copy.getAbsolutePath(), res.getString("path"));
        assertEquals(name, res.getString("name"));
        assertEquals(content.length(), res.getInt("size"));
        assertEquals(content.substring(0, 8), res.getString("head"));
        assertEquals(content, new String(Files.readAllBytes(copy.toPath())));
        // The uri is handed out only once, so a second call answers an empty object.
        assertEquals(0, app.ok("pendingDocument", opts()).length());
    }

    @Test
    public void pendingDocumentImportsTheFileTheAppWasStartedWith() throws Exception {
        // Passed to buildActivity, this becomes the start intent, which the bridge routes through
        // onNewIntent.
        App app = App.start(new Intent(Intent.ACTION_VIEW, projectFile("Clip (1).kroma", "KROMAPRJ body")));
        assertImported(app, "Clip (1).kroma", "KROMAPRJ body");
    }

    @Test
    public void viewIntentWhileRunningIsPickedUp() throws Exception {
        App app = App.start();
        // Before any VIEW intent, nothing is pending.
        assertEquals(0, app.ok("pendingDocument", opts()).length());
        // newIntent delivers the intent to the running activity's onNewIntent.
        app.controller.newIntent(new Intent(Intent.ACTION_VIEW, projectFile("later.kroma", "KROMA2..rest")));
        assertImported(app, "later.kroma", "KROMA2..rest");
    }

    @Test
    public void keepAwakeHoldsTheScreenOn() throws Exception {
        App app = App.start();
        app.ok("keepAwake", opts("on", true));
        int flags = app.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Without "on", the flag is cleared.
        app.ok("keepAwake", opts());
        flags = app.activity.getWindow().getAttributes().flags;
        assertFalse((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }
}
