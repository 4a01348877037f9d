/*
 * Each test builds the opening-menu activity and lets 500 ms pass, then opens a dialog, either
 * through the settings popup or through a menu button. shown must be set before dialog() is
 * called. dialog() returns the view of the first fragment of that class in the support fragment
 * manager, or null once the fragment is gone, which is how a test checks that a dialog closed.
 * Each click is followed by 300 ms of looper time so posted work and transitions finish.
 */
package com.syvorio.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The opening menu opens settings, about/help and the tutorial; each does what its controls say. */
@RunWith(RobolectricTestRunner.class)
public class MenuDialogsTest {
    private ActivityOpeningMenu menu;

    @Before
    public void startMenu() {
        menu = Robolectric.buildActivity(ActivityOpeningMenu.class).setup().get();
        idle(500);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Null until a test sets it; calling dialog() before then throws NullPointerException at
     * isInstance.
     */
    private Class<?> shown;

    private View dialog() {
        for (androidx.fragment.app.Fragment f : menu.getSupportFragmentManager().getFragments()) {
            // The first fragment of the wanted class wins; other fragments are skipped.
            if (shown.isInstance(f)) return f.requireView();
        }
        return null;
    }

    private void click(View view) {
        view.performClick();
        idle(300);
    }

    private void openFromSettingsMenu(int textId) {
        click(menu.findViewById(R.id.settingsMenu));
        ArrayList<View> found = new ArrayList<>();
        // Finds the popup row by its visible text after the settings popup has opened, then clicks
        // the text view's parent, the row that holds it.
        menu.getWindow().getDecorView().findViewsWithText(found, menu.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        // found.get(0) throws IndexOutOfBoundsException if no shown view carries that text.
        click((View) found.get(0).getParent());
    }

    @Test
    public void settingsSaveEachBox() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menu);
        shown = app.dialog.SettingsDialogFragment.class;
        openFromSettingsMenu(R.string.menu_settings);
        // Each box is read back with a default of true, so a single click must store false at
        // once, before the done button is pressed.
        click(dialog().findViewById(R.id.soundCheckBox));
        assertFalse(prefs.getBoolean("sound_required", true));
        click(dialog().findViewById(R.id.immersiveCheckBox));
        assertFalse(prefs.getBoolean("immersive", true));
        click(dialog().findViewById(R.id.doneButton));
        assertNull(dialog());
    }

    @Test
    public void aboutLoadsTheHelpPageWithTheDeviceQuery() {
        shown = app.dialog.HelpDialog.class;
        openFromSettingsMenu(R.string.menu_about);
        // The last loaded URL must carry the market and app-name query for this build.
        WebView web = dialog().findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("market=google&appName=pocket_genius"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A page on the app's own site loads inside the view (false). An outside page, even one
        // whose query mentions that site, is handed to an activity with the same URL.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://app.example/faq.html"));
        String outside = "https://other.example/page?from=app.example";
        assertTrue("an outside page", client.shouldOverrideUrlLoading(web, outside));
        assertEquals(outside, shadowOf(menu).getNextStartedActivity().getDataString());
        // With checkActivities(true), startActivity throws when no app resolves the intent; the
        // client still returns true for "unknown:page", so that exception does not escape.
        shadowOf(menu.getApplication()).checkActivities(true);
        assertTrue("no app takes it", client.shouldOverrideUrlLoading(web, "unknown:page"));
        // Error code -2 makes the view load the bundled web_error.html page instead.
        client.onReceivedError(web, -2, "offline", url);
        assertEquals("file:///android_asset/web_error.html", shadowOf(web).getLastLoadedUrl());
        click(dialog().findViewById(R.id.btnBack));
        assertNull(dialog());
    }

    @Test
    public void tutorialPagesForwardAndBack() {
        shown = app.dialog.TutorialFragment.class;
        click(menu.findViewById(R.id.optionGuide));
        ViewFlipper flipper = dialog().findViewById(R.id.TVflipper);
        CharSequence first = ((TextView) flipper.getCurrentView()).getText();
        click(dialog().findViewById(R.id.next_page));
        CharSequence second = ((TextView) flipper.getCurrentView()).getText();
        assertFalse(first.equals(second));
        click(dialog().findViewById(R.id.previous_page));
        assertEquals(first, ((TextView) flipper.getCurrentView()).getText());
        View swipe = dialog().findViewById(R.id.touch_controller);
        // A drag from x=400 to x=50 at the same height over 50 ms is a leftward swipe, which moves
        // one page forward to the second page.
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 100, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 50, 100, 0));
        assertEquals(second, ((TextView) flipper.getCurrentView()).getText());
        click(dialog().findViewById(R.id.dialog_ok));
        assertNull(dialog());
    }
}
