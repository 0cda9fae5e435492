/*
 * Checks that MainActivity starts with MediaSaver reachable over the bridge. A workDir call with
 * no options answers the path of kroma-work under the app's files folder, and that folder exists
 * afterwards.
 */
package com.garleria.vfxeditor;

import static com.garleria.vfxeditor.App.opts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsWithMediaSaverOnTheBridge() throws Exception {
        App app = App.start();
        JSONObject res = app.ok("workDir", opts());
        File dir = new File(app.activity.getFilesDir(), "kroma-work");
        assertEquals(dir.getAbsolutePath(), res.getString("path"));
        assertTrue(dir.isDirectory());
    }
}
