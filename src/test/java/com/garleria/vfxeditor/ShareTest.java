/*
 * Tests the plugin's share calls against a Robolectric package manager filled by install. Sharing
 * to a named target opens that target's app with the file attached, or falls back to a web page or
 * the system chooser. Other calls list, or start, other apps that accept a shared video. started
 * reads the next intent the activity launched. After noOtherApps, any launch that nothing resolves
 * fails, which drives the reject paths.
 */
package com.garleria.vfxeditor;

import static com.garleria.vfxeditor.App.opts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * A content uri under the exports path of the app's file provider. No file behind it is
     * needed, since the tests check only the intents.
     */
    private static final String URI = "content://com.garleria.vfxeditor.fileprovider/exports/clip.mp4";
    private final App app = App.start();

    /** Installs an activity that receives ACTION_SEND of video. */
    private void install(String pkg, String cls, String label) throws Exception {
        ComponentName name = new ComponentName(pkg, cls);
        // addActivityIfNotPresent returns the info to edit, and addOrUpdateActivity stores the
        // labels. The activity label and the app label are set apart so shareTargets can report
        // them separately.
        ActivityInfo info = shadowOf(app.activity.getPackageManager()).addActivityIfNotPresent(name);
        info.nonLocalizedLabel = label;
        info.applicationInfo.nonLocalizedLabel = label + " app";
        shadowOf(app.activity.getPackageManager()).addOrUpdateActivity(info);
        // Matches ACTION_SEND in the default category for any video type.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("video/*");
        shadowOf(app.activity.getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    private Intent started() {
        return shadowOf(app.activity).getNextStartedActivity();
    }

    /** From now on, starting an activity that nothing resolves fails as on a device. */
    private static void noOtherApps() {
        // With checkActivities on, startActivity throws ActivityNotFoundException when no activity
        // resolves the intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @Test
    public void shareOpensTheTargetAppWithTheFileAttached() throws Exception {
        install("com.ss.android.ugc.trill", "com.ss.android.ugc.aweme.share.SystemShareActivity", "TikTok");
        // With the target's package installed, the call answers "app" and names that package.
        JSONObject res = app.ok("share", opts("uri", URI, "target", "tiktok"));
        assertEquals("app", res.getString("opened"));
        assertEquals("com.ss.android.ugc.trill", res.getString("package"));
        Intent intent = started();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("com.ss.android.ugc.trill", intent.getPackage());
        assertEquals(Uri.parse(URI), intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // The read grant lets the receiving app open the content uri.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void shareRulesForInstagramMissingAppsAndUnknownTargets() throws Exception {
        // The package has two share activities, and the call starts the clips handler, not the
        // first one installed.
        install("com.instagram.android", "com.instagram.share.handleractivity.ShareHandlerActivity", "Feed");
        install("com.instagram.android", "com.instagram.share.handleractivity.ClipsShareHandlerActivity", "Reels");
        app.ok("share", opts("uri", URI, "target", "instagram"));
        assertEquals("com.instagram.share.handleractivity.ClipsShareHandlerActivity",
                started().getComponent().getClassName());

        // This target's package is not installed, so its upload page opens in a browser and the
        // call answers "web".
        assertEquals("web", app.ok("share", opts("uri", URI, "target", "youtube")).getString("opened"));
        assertEquals(Uri.parse("https://www.youtube.com/upload"), started().getData());

        // A target name the plugin does not know goes to the system chooser.
        assertEquals("chooser", app.ok("share", opts("uri", URI, "target", "other")).getString("opened"));
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());

        noOtherApps();
        // Here the target's package is missing and, with launches checked, no browser resolves the
        // web fallback, so the call rejects.
        assertEquals("No browser is installed", app.rejected("share", opts("uri", URI, "target", "tiktok")));
    }

    @Test
    public void shareSystemOpensTheChooserWithTheTitle() throws Exception {
        // The title becomes the chooser's EXTRA_TITLE.
        assertEquals("chooser", app.ok("shareSystem", opts("uri", URI, "title", "Send it")).getString("opened"));
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send it", chooser.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void shareTargetsListsOtherAppsWithIcons() throws Exception {
        install("com.example.chat", "com.example.chat.Send", "Chat");
        // An activity in this app's own package is left out, so only one target remains.
        install(app.activity.getPackageName(), "com.garleria.vfxeditor.Receive", "Self");
        JSONArray targets = app.ok("shareTargets", opts()).getJSONArray("targets");
        assertEquals(1, targets.length());
        JSONObject target = targets.getJSONObject(0);
        assertEquals("com.example.chat", target.getString("pkg"));
        assertEquals("com.example.chat.Send", target.getString("cls"));
        assertEquals("Chat", target.getString("label"));
        assertEquals("Chat app", target.getString("app"));
        // The icon comes back as a PNG data uri.
        assertTrue(target.getString("icon").startsWith("data:image/png;base64,"));
    }

    @Test
    public void shareToStartsThePickedApp() throws Exception {
        install("com.example.chat", "com.example.chat.Send", "Chat");
        // Launches are checked, so the first call succeeds only because the installed activity
        // resolves, and the unknown package rejects.
        noOtherApps();
        app.ok("shareTo", opts("uri", URI, "pkg", "com.example.chat", "cls", "com.example.chat.Send"));
        assertEquals(new ComponentName("com.example.chat", "com.example.chat.Send"), started().getComponent());
        assertEquals("That app could not open the video",
                app.rejected("shareTo", opts("uri", URI, "pkg", "com.example.gone", "cls", "com.example.gone.Send")));
    }

    @Test
    public void openVideoViewsTheMediaUriElseTheShareUri() throws Exception {
        // A non-empty mediaUri is viewed first, with mime as the intent type.
        app.ok("openVideo", opts("mediaUri", "content://media/external/video/media/1", "uri", URI, "mime", "video/mp4"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://media/external/video/media/1"), view.getData());
        assertEquals("video/mp4", view.getType());
        // An empty mediaUri falls back to the share uri.
        app.ok("openVideo", opts("mediaUri", "", "uri", URI));
        assertEquals(Uri.parse(URI), started().getData());
        noOtherApps();
        // This app's own VIEW filter (files opened from other apps) would take the content uri.
        shadowOf(app.activity.getPackageManager()).clearIntentFilterForActivity(app.activity.getComponentName());
        // With launches checked and the app's own filter removed, nothing can view the uri, so the
        // call rejects.
        assertEquals("No gallery app could open the video", app.rejected("openVideo", opts("uri", URI)));
    }
}
