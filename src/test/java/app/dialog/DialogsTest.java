package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.syvorio.mahjong.AppConfig;
import com.syvorio.mahjong.R;

import app.tiles.Board;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each dialog opened in a host, its controls clicked, and what the host and preferences get. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private DialogHost host;

    @Before
    public void openHost() {
        host = Robolectric.buildActivity(DialogHost.class).setup().get();
    }

    private <T extends BaseDialogFragment> T show(T dialog) {
        dialog.show(host.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private void click(BaseDialogFragment dialog, int id) {
        dialog.requireView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean isOpen() {
        return host.getSupportFragmentManager().findFragmentByTag("dialog") != null;
    }

    @Test
    public void messageButtonsReportTheChoice() {
        MessageDialog message = show(MessageDialog.newInstance(11, 0, R.string.title_remove_ads,
                R.string.dialog_remove_ads, 0, R.string.button_yes, R.string.button_no, 0));
        click(message, R.id.yesButton);
        assertEquals(11, host.code);
        assertTrue(host.bundle.getBoolean("yes"));
        assertFalse(isOpen());
    }

    @Test
    public void settingsSaveEachBoxAndReportMusicAndDone() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host);
        SettingsDialogFragment settings = show(SettingsDialogFragment.newInstance(5));
        click(settings, R.id.soundCheckBox);
        assertFalse(prefs.getBoolean("sound_required", true));
        click(settings, R.id.xmasCheckBox);
        assertTrue(prefs.getBoolean("xmas_theme", false));
        assertTrue(settings.requireView().findViewById(R.id.musicCheckBox).isEnabled());
        click(settings, R.id.musicCheckBox);
        assertEquals("action", host.call);
        assertFalse(host.bundle.getBoolean("musicState"));
        click(settings, R.id.doneButton);
        assertEquals("result", host.call);
        assertFalse(isOpen());
    }

    @Test
    public void helpLoadsThePageWithTheDeviceQueryAndFallsBackToTheErrorPage() {
        HelpDialog help = show(HelpDialog.newInstance(30));
        WebView web = help.requireView().findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("market=google&appName=pocket_genius"));
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", url);
        assertEquals("file:///android_asset/web_error.html", shadowOf(web).getLastLoadedUrl());
        click(help, R.id.btnBack);
        assertFalse(isOpen());
    }

    @Test
    public void tutorialPagesForwardAndBack() {
        TutorialFragment tutorial = show(TutorialFragment.newInstance(24));
        ViewFlipper flipper = tutorial.requireView().findViewById(R.id.TVflipper);
        CharSequence first = ((TextView) flipper.getCurrentView()).getText();
        click(tutorial, R.id.next_page);
        CharSequence second = ((TextView) flipper.getCurrentView()).getText();
        assertFalse(first.equals(second));
        click(tutorial, R.id.previous_page);
        assertEquals(first, ((TextView) flipper.getCurrentView()).getText());
        View swipe = tutorial.requireView().findViewById(R.id.touch_controller);
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 100, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 50, 100, 0));
        assertEquals(second, ((TextView) flipper.getCurrentView()).getText());
        click(tutorial, R.id.dialog_ok);
        assertFalse(isOpen());
    }
    private View findText(BaseDialogFragment dialog, int textId) {
        ArrayList<View> found = new ArrayList<>();
        dialog.requireDialog().getWindow().getDecorView()
                .findViewsWithText(found, host.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void endOfGameDialogsOfferNewGameAndRestart() {
        Board.loadAllBoards(host, AppConfig.flavor, host.getResources().getStringArray(R.array.BoardLayouts));
        EndGameDialog end = show(EndGameDialog.newInstance(8, false, "Pyramid", "1:01", 0));
        assertEquals(host.getString(R.string.time, "1:01"),
                ((TextView) end.requireView().findViewById(R.id.time)).getText().toString());
        click(end, R.id.restart_button);
        assertTrue(host.bundle.getBoolean("restartGame"));
        assertFalse(isOpen());

        GameSelectDialogFragment select = show(GameSelectDialogFragment.newInstance(9, false, "Pyramid", "1:01"));
        click(select, R.id.new_game);
        assertEquals(9, host.code);
        assertTrue(host.bundle.getBoolean("newGame"));
        assertFalse(isOpen());
    }

    @Test
    public void boardSelectionShowsTipsTakesAModeAndPlays() {
        GridSelectorDialog grid = show(GridSelectorDialog.newInstance(4, "MAHJONG_GENIUS"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(findText(grid, R.string.help_tile_theme) != null);

        click(grid, R.id.button_mode_help);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        findText(grid, R.string.choice_race).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("RACE", PreferenceManager.getDefaultSharedPreferences(host).getString("game_mode", ""));
        assertEquals(host.getString(R.string.mode_description_race),
                ((TextView) grid.requireView().findViewById(R.id.mode_options)).getText().toString());

        click(grid, R.id.button_ok);
        assertEquals(4, host.code);
        assertTrue(host.bundle.getBoolean("play"));
        assertEquals("MAHJONG_GENIUS", host.bundle.getString(GridSelectorDialog.KEY_GAME_TYPE));
    }
}
