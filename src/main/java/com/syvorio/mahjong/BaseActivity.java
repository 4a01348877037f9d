/*
 * Base activity for the app's screens. It inflates the subclass layout and draws edge to edge. The
 * root view is padded by display-cutout insets, and by system-bar insets when the app is not
 * immersive. The "immersive" preference hides or shows the system bars; this runs at creation and
 * again whenever focus returns. Lifecycle callbacks track resumed and started state, and while
 * resumed a BannerReceiver shows USER_INFO notices. Bitmaps are shared as PNG files through a
 * FileProvider.
 */
package com.syvorio.mahjong;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.notice.BannerReceiver;
import app.notice.Notifier;
import app.util.OnceValue;

public abstract class BaseActivity extends AppCompatActivity {
    protected SharedPreferences preferences;

    /**
     * True from onResume until onPause.
     */
    protected boolean resumed = false;

    private boolean started = false;

    private BannerReceiver notifier = null;

    /**
     * The base padding for each side is fed through OnceValue.getOrSet before inset values are
     * added.
     */
    private final OnceValue leftPadding = new OnceValue();
    private final OnceValue topPadding = new OnceValue();
    private final OnceValue rightPadding = new OnceValue();
    private final OnceValue bottomPadding = new OnceValue();

    protected abstract int getLayoutResource();

    public String getPreference(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean canShowAds() {
        return false;
    }

    public String getStoreUrl() {
        return "";
    }

    /**
     * Every share overwrites the same cache file. On IOException it returns false and no intent is
     * started.
     */
    public boolean shareImage(Bitmap bitmap, String subject, String message) {
        // The image goes out through the FileProvider declared in the manifest.
        final File file = new File(new File(getCacheDir(), "share"), "share.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
        // The authority must match the FileProvider declared in the manifest. The read grant lets
        // the chosen app open the URI.
        final Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file))
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, message)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, subject));
        return true;
    }

    public boolean sharePhoto(Bitmap bitmap, String subject, String message) {
        return shareImage(bitmap, subject, message);
    }

    /**
     * A story is a portrait 9:16 picture, with the image in its middle.
     */
    public boolean shareStory(Bitmap bitmap, String subject, String message) {
        // Height is width * 16 / 9 in integer math. Example: a 900x600 image gives a 900x1600
        // canvas drawn at y = 500. The new ARGB_8888 bitmap starts transparent, and an image
        // taller than the canvas gets a negative offset and is cropped.
        final Bitmap story = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getWidth() * 16 / 9, Bitmap.Config.ARGB_8888);
        new Canvas(story).drawBitmap(bitmap, 0, (story.getHeight() - bitmap.getHeight()) / 2f, null);
        return shareImage(story, subject, message);
    }

    public FragmentManager getDialogFragmentManager() {
        return getSupportFragmentManager();
    }

    public boolean onImageReady(Bitmap bitmap, String subject, String message) {
        canShowAds();
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void applyImmersiveMode() {
        final Window window = getWindow();

        if (window != null) {
            // A missing preference counts as immersive.
            final boolean immersive = preferences.getBoolean("immersive", true);

            final WindowInsetsControllerCompat c = WindowCompat.getInsetsController(window, window.getDecorView());

            if (immersive) {
                // show transient bars by swipe
                c.setSystemBarsBehavior(
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                c.hide(WindowInsetsCompat.Type.systemBars());
            }
            else {
                c.show(WindowInsetsCompat.Type.systemBars());
            }
        }
    }

    public boolean isInForeground() {
        return resumed;
    }

    /**
     * Visible from onStart to onStop, which also holds while another window covers part of it.
     */
    public boolean isVisibleToUser() {
        return started;
    }

    protected WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // In immersive mode the bars are hidden, so only the cutout pads the view; otherwise the
        // system bars are included too.
        final Insets systemBars = insets.getInsets( preferences.getBoolean("immersive", true) ? WindowInsetsCompat.Type.displayCutout():
                WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.systemBars());

        view.setPadding((Integer) leftPadding.getOrSet(view.getPaddingLeft()) + systemBars.left, (Integer) topPadding.getOrSet(view.getPaddingTop()) + systemBars.top,
                (Integer) rightPadding.getOrSet(view.getPaddingRight()) + systemBars.right, (Integer) bottomPadding.getOrSet(view.getPaddingBottom()) + systemBars.bottom);

        // Consumed here, so the root's children receive no insets.
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Window window = getWindow();
        window.setBackgroundDrawableResource(R.color.background);

        final int resource = getLayoutResource();
        final View view = LayoutInflater.from(this).inflate(resource, null, false);
        setContentView(view);

        // With the decor no longer fitting system windows, onApplyWindowInsets alone keeps content
        // clear of bars and cutouts.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        ViewCompat.setOnApplyWindowInsetsListener(view, this::onApplyWindowInsets);

        // This is the same file that PreferenceManager.getDefaultSharedPreferences opens. It must
        // be set before applyImmersiveMode, which reads it.
        preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE);

        applyImmersiveMode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        resumed = false;

        Notifier.unregister(this, notifier);

        // Detached and dropped so that each onResume builds a fresh receiver.
        if (notifier != null) {
            notifier.detach();
            notifier = null;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;

        FrameLayout content = findViewById(android.R.id.content);
        // A view tagged "NotificationContainer" under the content root, if present, hosts the
        // banners instead.
        final FrameLayout existing = content.findViewWithTag("NotificationContainer");

        if (existing != null) {
            content = existing;
        }

        // Paired with the unregister in onPause.
        Notifier.register(this, this.notifier = new BannerReceiver(content), Notifier.Action.USER_INFO);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        // Cleared before super.onStop.
        started = false;
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Re-applied each time focus returns, so the bars are hidden again in immersive mode.
            applyImmersiveMode();
        }
    }
}
