package com.garleria.vfxeditor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

/** The app's start: the Capacitor bridge with the MediaSaver plugin registered. */
public class MainActivity extends BridgeActivity {

    /** Safe-area insets in CSS px (dp): top, right, bottom, left. */
    public static final int[] INSETS = new int[4];

    /** A file another app asked us to open, kept until pendingDocument takes it. */
    private static Uri pendingUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(MediaSaverPlugin.class);
        super.onCreate(savedInstanceState);
        float density = getResources().getDisplayMetrics().density;
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, insets) -> {
            Insets safe = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            INSETS[0] = Math.round(safe.top / density);
            INSETS[1] = Math.round(safe.right / density);
            INSETS[2] = Math.round(safe.bottom / density);
            INSETS[3] = Math.round(safe.left / density);
            return ViewCompat.onApplyWindowInsets(v, insets);
        });
    }

    // BridgeActivity's load() passes the start intent through here as well, so a VIEW intent is
    // kept whether it started the app or arrived while it runs.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            synchronized (MainActivity.class) {
                pendingUri = intent.getData();
            }
        }
    }

    /** The uri the app was asked to open, handed out once. */
    public static synchronized Uri takePendingUri() {
        Uri uri = pendingUri;
        pendingUri = null;
        return uri;
    }
}
