package com.garleria.vfxeditor;

import static com.garleria.vfxeditor.App.opts;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The app's start (README): MainActivity under Robolectric, then the web layer's part of one
 * export of the file named by -Dfile, posted to androidBridge as native-bridge.js does.
 * Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void export() throws Exception {
        String path = System.getProperty("file");
        byte[] bytes = Files.readAllBytes(Paths.get(path));
        String name = Paths.get(path).getFileName().toString();
        App app = App.start();
        String mime = name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        String id = show(app, "begin", opts("name", name, "mime", mime)).getJSONObject("data").getString("id");
        for (int at = 0; at < bytes.length; at += 1 << 20) {
            byte[] chunk = Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + (1 << 20)));
            show(app, "append", opts("id", id, "data", Base64.encodeToString(chunk, Base64.NO_WRAP)));
        }
        show(app, "finish", opts("id", id));
    }

    private static org.json.JSONObject show(App app, String method, org.json.JSONObject options) throws Exception {
        org.json.JSONObject answer = app.answer(app.post(method, options));
        System.out.println(method + " -> " + answer);
        return answer;
    }
}
