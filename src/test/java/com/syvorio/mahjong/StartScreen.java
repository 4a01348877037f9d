/*
 * Builds a single screenshot out of every shown window. The first shown root view sets the bitmap
 * size. Each shown window is then drawn onto one canvas in the order getViewRootNames gives.
 * Before a window that asks to dim what is behind it, the picture so far is darkened, and each
 * window is placed by its gravity. Window names and their texts go to standard output.
 */
package com.syvorio.mahjong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README, "Start"): starts the program under Robolectric as Android would,
 * through the manifest (its application and its launcher activity), lets the main looper run,
 * then prints the texts of the visible screen and writes it to target/start-screen.png.
 * It drives nothing itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // The application object is the one Robolectric built from the manifest.
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest has no launcher activity; the
        // next line would then throw NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Application: " + context.getClass().getName());
        System.out.println("Launcher: " + launcher.getName());

        Robolectric.buildActivity(launcher, launch).setup();
        // Ten seconds of looper time lets delayed startup work, such as a splash handing over to
        // the next screen, finish before the windows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        View content = null;
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root != null && root.isShown()) {
                // Only the first shown root is kept; if no root is shown, content stays null and
                // the bitmap creation below throws NullPointerException.
                content = content == null ? root : content;
            }
        }
        // ARGB_8888 uses 4 bytes per pixel, so a 1080x1920 root needs 8,294,400 bytes.
        Bitmap screen = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (root == null || !root.isShown()) continue;
            System.out.println("Window " + name + ":");
            printTexts(root);
            ViewGroup.LayoutParams params = root.getLayoutParams();
            if (params instanceof WindowManager.LayoutParams
                    && (((WindowManager.LayoutParams) params).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // dimAmount runs from 0 to 1 and is scaled to alpha: 0.6 gives 153. The black is
                // drawn over everything painted so far, so earlier windows appear darkened beneath
                // this one.
                canvas.drawColor(Color.argb((int) (255 * ((WindowManager.LayoutParams) params).dimAmount), 0, 0, 0));
            }
            Rect at = new Rect();
            // Places the window within the screen by its gravity. For example, CENTER puts a
            // 600x400 root on a 1080x1920 screen at left 240, top 760. Roots without window layout
            // params use NO_GRAVITY and land at the top left.
            Gravity.apply(params instanceof WindowManager.LayoutParams
                            ? ((WindowManager.LayoutParams) params).gravity : Gravity.NO_GRAVITY,
                    root.getWidth(), root.getHeight(),
                    new Rect(0, 0, screen.getWidth(), screen.getHeight()), at);
            // save and restore undo the translate, so each window is placed from the screen origin
            // rather than from the previous window.
            canvas.save();
            canvas.translate(at.left, at.top);
            root.draw(canvas);
            canvas.restore();
        }
        // The path is relative to the working directory; FileOutputStream throws
        // FileNotFoundException if the target folder does not exist.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 is ignored.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first and skips hidden subtrees completely, printing each non-empty
     * TextView text indented by two spaces.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
