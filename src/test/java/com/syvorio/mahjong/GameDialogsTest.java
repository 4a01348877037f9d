/*
 * Each test builds the game activity and lets one second of main-looper time pass. It then opens a
 * dialog by handing onItemClicked the same kind of menu item a popup row holds, and works the
 * dialog's views directly. Every dialog is found by the fragment tag "dialog" in the game's dialog
 * fragment manager, and a null lookup after the closing button shows the dialog was dismissed.
 * Results are read back from default shared preferences and from the private fields "board",
 * "gameType" and "gameMode", which are read by reflection.
 */
package com.syvorio.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import app.tiles.Board;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The game screen opens board selection, board settings and best times, and applies what they report. */
@RunWith(RobolectricTestRunner.class)
public class GameDialogsTest {
    private ActivityMahjong game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(ActivityMahjong.class).setup().get();
        // One second of looper time lets delayed startup work finish before any menu item is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The item uses the FIXED menu level with the given text and icon ids, so the ids must match a
     * real game menu entry for the right dialog to open.
     */
    private View openFromMenu(int textId, int iconId) {
        game.onItemClicked(new ItemPopup.IconItem(ItemPopup.MenuLevel.FIXED, textId, iconId));
        shadowOf(Looper.getMainLooper()).idle();
        // requireView throws IllegalStateException if the fragment has no view, so the idle above
        // is needed for the fragment transaction to run first.
        return ((DialogFragment) game.getDialogFragmentManager().findFragmentByTag("dialog")).requireView();
    }

    /**
     * Idling after each click lets work posted by the click handler finish before the test
     * asserts.
     */
    private void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void boardSettingsSwitchTabsAndTheGameTakesTheBackground() {
        View dialog = openFromMenu(R.string.menu_board_settings, R.drawable.ic_menu_board_settings);
        ((TabLayout) dialog.findViewById(R.id.tabLayout)).getTabAt(1).select();
        // The tab index and the ViewSwitcher child index match: selecting tab 1 shows child 1.
        assertEquals(1, ((ViewSwitcher) dialog.findViewById(R.id.viewSwitcher)).getDisplayedChild());

        Drawable before = game.findViewById(R.id.board_container).getBackground();
        RecyclerView backgrounds = dialog.findViewById(R.id.backgrounds);
        // A RecyclerView creates no view holders until it is measured and laid out, and 0 is the
        // UNSPECIFIED measure spec; without this, findViewHolderForAdapterPosition(2) would return
        // null.
        backgrounds.measure(0, 0);
        backgrounds.layout(0, 0, 1000, 200);
        click(backgrounds.findViewHolderForAdapterPosition(2).itemView);
        // Position 2 in the backgrounds list is "bamboo". The choice is saved at once, and the
        // board container gets a different Drawable instance, which is compared by identity.
        assertEquals("bamboo", PreferenceManager.getDefaultSharedPreferences(game).getString("background", ""));
        assertNotSame(before, game.findViewById(R.id.board_container).getBackground());

        // The yes button closes the dialog, and the chosen background stays applied.
        click(dialog.findViewById(R.id.yes));
        assertTrue(game.getDialogFragmentManager().findFragmentByTag("dialog") == null);
    }

    @Test
    public void bestTimesReplayAndUndo() {
        // The board is the one last played for MAHJONG_GENIUS, and a score of 61000 ms gives it a
        // best time, so the undo button starts enabled.
        Board board = Board.getBoard(GameType.MAHJONG_GENIUS.getLastPlayed(game));
        board.addScore(game, 61000);
        View dialog = openFromMenu(R.string.menu_best_times, R.drawable.ic_menu_best_times);
        Button undo = dialog.findViewById(R.id.btnUndo);
        assertTrue(undo.isEnabled());
        // One button toggles: the first click removes the best time and relabels the button
        // btnRedo, and the second click puts the best time back.
        click(undo);
        assertFalse(board.hasBest());
        assertEquals(game.getString(R.string.btnRedo), undo.getText().toString());
        click(undo);
        assertTrue(board.hasBest());
        click(dialog.findViewById(R.id.btnDone));
        assertTrue(game.getDialogFragmentManager().findFragmentByTag("dialog") == null);
    }

    @Test
    public void boardSelectionShowsTipsTakesAModeAndPlays() {
        // A saved state is stored under the current board's hash id in STANDARD mode, so the
        // selection dialog finds a standard game to continue.
        String saved = ((Board) ReflectionHelpers.getField(game, "board")).getHashId();
        SharedPreferences standard = ((GameType) ReflectionHelpers.getField(game, "gameType"))
                .getSavedState(game, ActivityMahjong.GameMode.STANDARD);
        standard.edit().putString(saved, "saved").commit();
        View grid = openFromMenu(R.string.menu_game_type, R.drawable.ic_menu_game_type);
        // 1500 ms of looper time lets the delayed tile-theme tip appear in the dialog window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(findText(R.string.help_tile_theme) != null);
        // 1500 ms of looper time lets the delayed tile-theme tip appear in the dialog window.
        assertTrue("continue the standard game", grid.findViewById(R.id.button_new_game).isEnabled());

        // The mode help button opens a list of modes; 100 ms lets it show, and 300 ms after
        // choosing race lets the choice apply to preferences and to the description text.
        click(grid.findViewById(R.id.button_mode_help));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        findText(R.string.choice_race).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("RACE", PreferenceManager.getDefaultSharedPreferences(game).getString("game_mode", ""));
        assertEquals(game.getString(R.string.mode_description_race),
                ((TextView) grid.findViewById(R.id.mode_options)).getText().toString());
        // No saved race game exists for this board, so the continue button turns off once the mode
        // changes.
        assertFalse("no race game to continue", grid.findViewById(R.id.button_new_game).isEnabled());

        click(grid.findViewById(R.id.button_ok));
        // Playing in race mode does not delete the saved standard game for this board.
        assertTrue("play leaves the standard game", standard.contains(saved));
        assertTrue(game.getDialogFragmentManager().findFragmentByTag("dialog") == null);
        // The private enum field is compared through toString, so this checks the constant's name.
        assertEquals("RACE", ReflectionHelpers.getField(game, "gameMode").toString());
    }

    /**
     * Searches the dialog's own window decor view rather than the activity, because the dialog's
     * views live in a separate window; returns the first view with that text, or null.
     */
    private View findText(int textId) {
        ArrayList<View> found = new ArrayList<>();
        ((DialogFragment) game.getDialogFragmentManager().findFragmentByTag("dialog")).requireDialog()
                .getWindow().getDecorView().findViewsWithText(found, game.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }
}
