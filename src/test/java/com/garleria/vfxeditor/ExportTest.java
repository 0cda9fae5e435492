/*
 * Exercises the plugin's streamed exports. begin opens a file, append writes base64 chunks at the
 * end or at a given position, and finish, close, discard or publish ends the stream. Robolectric
 * shadows take the media stack's part: ShadowMediaExtractor learns which files hold a video track,
 * ShadowMediaCodec supplies an AAC encoder, and app.gallery captures what MediaStore receives.
 * finish remuxes by default, keeping only the video samples when the extractor knows the file and
 * publishing the raw bytes otherwise. encodeMux joins an exported PCM file with an exported video,
 * writing the encoded audio first and the video samples after it.
 */
package com.garleria.vfxeditor;

import static com.garleria.vfxeditor.App.opts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.provider.MediaStore;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    private final App app = App.start();

    /**
     * NO_WRAP keeps the encoding on one line.
     */
    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Each byte is i * 7 + seed cut to a byte, so seed 1 gives 1, 8, 15 and so on. A dropped or
     * reordered byte then fails the comparison.
     */
    private static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + seed);
        return b;
    }

    /** begin, then one append of the bytes; answers the export's id. */
    private String stream(String name, String mime, byte[] data) throws Exception {
        String id = app.ok("begin", opts("name", name, "mime", mime)).getString("id");
        app.ok("append", opts("id", id, "data", b64(data)));
        return id;
    }

    /**
     * Streamed exports are written to this folder under the cache dir, and finish, close and
     * publish act on files here.
     */
    private File exports() {
        return new File(app.activity.getCacheDir(), "exports");
    }

    /** Makes the extractor know a file as an mp4 with one video track of these samples. */
    private static void videoTrack(File file, byte[] samples) {
        // Registers the samples under the file's path as a 320x240 AVC track, whatever bytes the
        // file holds.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), samples);
    }

    @Test
    public void streamedExportIsPublishedToTheGallery() throws Exception {
        ByteArrayOutputStream gallery = app.gallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // The '?' in the name becomes '_' while the space stays, showing as %20 in the content
        // uri.
        String id = stream("my clip?.mp4", "video/mp4", "HELLO WORLD".getBytes());
        // Position 0 overwrites the first byte in place, so HELLO WORLD becomes JELLO WORLD and
        // the size stays 11.
        app.ok("append", opts("id", id, "data", b64("J".getBytes()), "position", 0));
        // remux false publishes the streamed bytes as they are.
        JSONObject res = app.ok("finish", opts("id", id, "remux", false));
        assertEquals("content://com.garleria.vfxeditor.fileprovider/exports/my%20clip_.mp4", res.getString("uri"));
        assertEquals(new File(exports(), "my clip_.mp4").getAbsolutePath(), res.getString("file"));
        assertEquals(11, res.getInt("size"));
        assertTrue(res.getBoolean("gallery"));
        assertEquals("Movies/Kroma/my clip_.mp4", res.getString("path"));
        assertEquals("content://media/external/video/media/1", res.getString("mediaUri"));
        assertEquals("JELLO WORLD", gallery.toString());
        // A finished export's id is forgotten.
        assertEquals("Unknown export", app.rejected("finish", opts("id", id)));
    }

    @Test
    public void remuxRewrapsAnMp4AndFallsBackToTheRawFile() throws Exception {
        byte[] samples = bytes(4096, 1);
        ByteArrayOutputStream gallery = app.gallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        String id = stream("clip.mp4", "video/mp4", "raw container".getBytes());
        // While streaming, the file is named raw_ plus the export name. The extractor learns about
        // it only after the bytes are written, before finish.
        videoTrack(new File(exports(), "raw_clip.mp4"), samples);
        // The published file holds only the 4096 video samples, not the 13 streamed bytes, and the
        // raw file is removed afterwards.
        assertEquals(4096, app.ok("finish", opts("id", id)).getInt("size"));
        assertArrayEquals(samples, gallery.toByteArray());
        assertFalse(new File(exports(), "raw_clip.mp4").exists());

        // Nothing the extractor knows: the raw bytes are published.
        JSONObject res = app.ok("finish", opts("id", stream("song.m4a", "audio/mp4", "not an mp4".getBytes())));
        assertEquals("Music/Kroma/song.m4a", res.getString("path"));
        assertEquals("not an mp4", new String(Files.readAllBytes(new File(res.getString("file")).toPath())));
    }

    @Test
    public void dirStreamsIntoAnAppFolderOnly() throws Exception {
        File dir = new File(app.activity.getFilesDir(), "projects");
        // With a dir inside the files folder, the file takes the given name without the raw_
        // prefix, and each append lands there at once.
        String id = app.ok("begin", opts("name", "p.kroma", "mime", "application/octet-stream",
                "dir", dir.getAbsolutePath())).getString("id");
        app.ok("append", opts("id", id, "data", b64("project".getBytes())));
        assertEquals("project", new String(Files.readAllBytes(new File(dir, "p.kroma").toPath())));
        // Two levels above the files folder lies outside the app's own data folder.
        File outside = new File(app.activity.getFilesDir().getParentFile().getParentFile(), "elsewhere");
        assertEquals("Folder not allowed", app.rejected("begin", opts("name", "x", "dir", outside.getAbsolutePath())));
        // An unknown id rejects before the data is read.
        assertEquals("Unknown export", app.rejected("append", opts("id", "nope", "data", "")));
    }

    @Test
    public void closeKeepsTheRawFileAndDiscardDropsIt() throws Exception {
        String kept = stream("a.mp4", "video/mp4", "abc".getBytes());
        // close ends the stream without publishing and answers the raw file's path.
        File file = new File(app.ok("close", opts("id", kept)).getString("file"));
        assertEquals(new File(exports(), "raw_a.mp4"), file);
        assertEquals("abc", new String(Files.readAllBytes(file.toPath())));

        String dropped = stream("b.mp4", "video/mp4", "def".getBytes());
        app.ok("discard", opts("id", dropped));
        assertFalse(new File(exports(), "raw_b.mp4").exists());
        // A second discard of the same id still succeeds, and the file kept by close is untouched.
        app.ok("discard", opts("id", dropped));
        assertTrue(file.exists());
    }

    @Test
    public void publishTakesFilesInTheExportFolderOnly() throws Exception {
        // A closed export stays in the exports folder, which publish accepts.
        File file = new File(app.ok("close", opts("id", stream("take.mp4", "video/mp4", "take".getBytes()))).getString("file"));
        JSONObject res = app.ok("publish", opts("file", file.getAbsolutePath()));
        assertEquals("Movies/Kroma/take.mp4", res.getString("path"));
        assertTrue(res.getBoolean("gallery"));
        File elsewhere = new File(app.activity.getFilesDir(), "take.mp4");
        Files.write(elsewhere.toPath(), "take".getBytes());
        // The same name and content in the files folder are refused; only the start of the message
        // is checked.
        assertTrue(app.rejected("publish", opts("file", elsewhere.getAbsolutePath())).startsWith("The exported file is no longer available"));
    }

    @Test
    public void encodeMuxEncodesThePcmAndMuxesItWithTheVideo() throws Exception {
        // The device's AAC encoder, played by an encoder that keeps every other byte.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(1024, 512,
                (in, out) -> { while (in.remaining() > 1) { out.put(in.get()); in.get(); } }));
        byte[] pcm = bytes(4000, 3);
        byte[] samples = bytes(2000, 5);
        ByteArrayOutputStream gallery = app.gallery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // Both inputs are streamed and closed first, so they lie in the exports folder.
        File audio = new File(app.ok("close", opts("id", stream("audio.pcm", "audio/raw", pcm))).getString("file"));
        File video = new File(app.ok("close", opts("id", stream("video.mp4", "video/mp4", "v".getBytes()))).getString("file"));
        videoTrack(video, samples);

        // The same PCM copied into the files folder is refused, and the rejected call leaves the
        // video file in place.
        File outside = new File(app.activity.getFilesDir(), "audio.pcm");
        Files.write(outside.toPath(), pcm);
        assertEquals("Audio data is missing", app.rejected("encodeMux", opts("pcm", outside.getAbsolutePath(),
                "video", video.getAbsolutePath())));
        assertTrue(video.exists());

        // At 44100 Hz and 2 channels each sample frame is 4 bytes, and the name sets the output
        // file's name.
        JSONObject res = app.ok("encodeMux", opts("pcm", audio.getAbsolutePath(), "video", video.getAbsolutePath(),
                "name", "final.mp4", "sampleRate", 44100, "channels", 2));
        byte[] encoded = new byte[2000];
        // The shadow encoder keeps the bytes at even offsets, so the audio is pcm[0], pcm[2] and
        // so on, 2000 bytes. The 2000 video samples follow because the video is copied after the
        // audio.
        for (int i = 0; i < 2000; i++) encoded[i] = pcm[2 * i];
        byte[] expected = Arrays.copyOf(encoded, 4000);
        System.arraycopy(samples, 0, expected, 2000, 2000);
        assertArrayEquals(expected, gallery.toByteArray());
        assertEquals(new File(exports(), "final.mp4").getAbsolutePath(), res.getString("file"));
        // Both inputs are deleted after a successful encodeMux.
        assertFalse(audio.exists());
        assertFalse(video.exists());
    }
}
