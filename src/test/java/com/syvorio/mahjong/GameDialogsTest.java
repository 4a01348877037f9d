package com.syvorio.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ViewSwitcher;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import app.tiles.Board;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game screen opens the quit alert, board settings and best times, and applies what they report. */
@RunWith(RobolectricTestRunner.class)
public class GameDialogsTest {
    private ActivityMahjong game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(ActivityMahjong.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View openFromMenu(int textId, int iconId) {
        game.onItemClicked(new ItemPopup.IconItem(ItemPopup.MenuLevel.FIXED, textId, iconId));
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) game.getDialogFragmentManager().findFragmentByTag("dialog")).requireView();
    }

    private void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void boardSettingsSwitchTabsAndTheGameTakesTheBackground() {
        View dialog = openFromMenu(R.string.menu_board_settings, R.drawable.ic_menu_board_settings);
        ((TabLayout) dialog.findViewById(R.id.tabLayout)).getTabAt(1).select();
        assertEquals(1, ((ViewSwitcher) dialog.findViewById(R.id.viewSwitcher)).getDisplayedChild());

        Drawable before = game.findViewById(R.id.board_container).getBackground();
        RecyclerView backgrounds = dialog.findViewById(R.id.backgrounds);
        backgrounds.measure(0, 0);
        backgrounds.layout(0, 0, 1000, 200);
        click(backgrounds.findViewHolderForAdapterPosition(2).itemView);
        assertEquals("bamboo", PreferenceManager.getDefaultSharedPreferences(game).getString("background", ""));
        assertNotSame(before, game.findViewById(R.id.board_container).getBackground());

        click(dialog.findViewById(R.id.yes));
        assertTrue(game.getDialogFragmentManager().findFragmentByTag("dialog") == null);
    }

    @Test
    public void bestTimesReplayAndUndo() {
        Board board = Board.getBoard(GameType.MAHJONG_GENIUS.getLastPlayed(game));
        board.addScore(game, 61000);
        View dialog = openFromMenu(R.string.menu_best_times, R.drawable.ic_menu_best_times);
        Button undo = dialog.findViewById(R.id.btnUndo);
        assertTrue(undo.isEnabled());
        click(undo);
        assertFalse(board.hasBest());
        assertEquals(game.getString(R.string.btnRedo), undo.getText().toString());
        click(undo);
        assertTrue(board.hasBest());
        click(dialog.findViewById(R.id.btnDone));
        assertTrue(game.getDialogFragmentManager().findFragmentByTag("dialog") == null);
    }

    @Test
    public void backAsksToQuitAndYesFinishes() {
        game.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        View alert = ((DialogFragment) game.getDialogFragmentManager().findFragmentByTag("dialog")).requireView();
        click(alert.findViewById(R.id.yesButton));
        assertTrue(game.isFinishing());
    }
}
