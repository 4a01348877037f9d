/*
 * Exercises ActivityOpeningMenu under Robolectric: the play button and its label, help and
 * overflow menus, the board selector's filters, the Christmas theme, the review prompt and the
 * shop. Each test builds the activity with start(), acts through real view clicks or
 * onDialogResult, and calls idle() so that main-looper work queued by each action runs before the
 * assertions. Private fields are read and set through ReflectionHelpers. Shared preferences are
 * seeded with commit before the activity is created, so its startup reads them. The shop test also
 * steps the billing worker with settle(), alternating it with the main looper.
 */
package com.syvorio.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.billing.BillingManager;
import app.billing.ItemCache;
import app.dialog.AlertDialogFragment;
import app.dialog.GridSelectorDialog;
import app.dialog.HelpDialog;
import app.game.GamePrefs;
import app.tiles.Board;
import app.util.ThreadUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The opening menu, its prompts, the Christmas theme, the shop and its messages. */
@RunWith(RobolectricTestRunner.class)
public class ActivityOpeningMenuTest {

    /**
     * Advances the paused main looper by this much virtual time, running every task due in that
     * window; handlers post their work, so each action is followed by a call here.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * One second of idling after setup lets the menu's posted startup work finish before a test
     * acts.
     */
    private static ActivityController<ActivityOpeningMenu> start() {
        ActivityController<ActivityOpeningMenu> controller =
                Robolectric.buildActivity(ActivityOpeningMenu.class).setup();
        idle(1);
        return controller;
    }

    /**
     * Help pages, selectors, prompts and the shop are all found under the one tag "dialog", so
     * this gives whichever was added last, or null.
     */
    private static Fragment dialog(ActivityOpeningMenu activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /**
     * performClick returns true only when a click listener ran, so a button with no handler fails
     * the test here.
     */
    private static void click(ActivityOpeningMenu activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle(1);
    }

    @Test
    public void playStartsTheGame() {
        ActivityOpeningMenu activity = start().get();
        click(activity, R.id.optionNewOrContinue);
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMahjong.class.getName(), game.getComponent().getClassName());
    }

    @Test
    public void infoButtonOpensTheHelpPage() {
        ActivityOpeningMenu activity = start().get();
        click(activity, R.id.infoMenu);
        assertTrue(dialog(activity) instanceof HelpDialog);
    }

    @Test
    public void eachBoardFilterListsBoardsAndPlayStartsTheChosenOne() {
        ActivityOpeningMenu activity = start().get();
        click(activity, R.id.optionUpgrade);
        GridSelectorDialog selector = (GridSelectorDialog) dialog(activity);
        // Views of a DialogFragment live in its dialog's window, not the activity's, so every
        // lookup goes through that window's decor view.
        View window = selector.getDialog().getWindow().getDecorView();
        RecyclerView grid = window.findViewById(R.id.grid_selector_preview);
        // For each filter, the help button opens the filter choices and the radio button with that
        // filter's text is clicked. The grid must then list at least one board, and the filter
        // name serves as the failure message.
        for (int filter : new int[]{R.string.filter_unsolved, R.string.filter_standard,
                R.string.filter_trio, R.string.filter_all_boards, R.string.filter_halves}) {
            assertTrue(window.findViewById(R.id.button_filter_help).performClick());
            idle(1);
            ArrayList<View> items = new ArrayList<>();
            // findViewsWithText matches any view whose text contains the string, ignoring case, so
            // other labels can match too; keeping only views with the radiobutton id leaves the
            // choice itself.
            window.findViewsWithText(items, activity.getString(filter), View.FIND_VIEWS_WITH_TEXT);
            items.removeIf(item -> item.getId() != R.id.radiobutton);
            assertTrue(items.get(0).performClick());
            idle(1);
            assertTrue(activity.getString(filter), grid.getAdapter().getItemCount() > 0);
        }
        assertTrue(window.findViewById(R.id.button_ok).performClick());
        idle(1);
        // The halves filter is the last one applied, so OK starts the game with a board from it;
        // the intent is fed to a new ActivityMahjong, whose private board field must then have the
        // id "halves".
        Intent game = shadowOf(activity).getNextStartedActivity();
        ActivityMahjong mahjong = Robolectric.buildActivity(ActivityMahjong.class, game).setup().get();
        idle(1);
        assertEquals("halves", ((Board) ReflectionHelpers.getField(mahjong, "board")).getId());
    }

    @Test
    public void theUnsolvedFilterWithEveryBoardSolvedListsNoneAndCannotPlay() {
        ActivityOpeningMenu activity = start().get();
        // Adds a score of 61 to every board filterBoards returns for these arguments; the unsolved
        // filter must then find none.
        for (Board board : Board.filterBoards(null, "", null)) board.addScore(activity, 61);
        click(activity, R.id.optionUpgrade);
        View window = ((GridSelectorDialog) dialog(activity)).getDialog().getWindow().getDecorView();
        assertTrue(window.findViewById(R.id.button_filter_help).performClick());
        idle(1);
        ArrayList<View> items = new ArrayList<>();
        window.findViewsWithText(items, activity.getString(R.string.filter_unsolved),
                View.FIND_VIEWS_WITH_TEXT);
        items.removeIf(item -> item.getId() != R.id.radiobutton);
        assertTrue(items.get(0).performClick());
        idle(1);
        RecyclerView grid = window.findViewById(R.id.grid_selector_preview);
        assertEquals(0, grid.getAdapter().getItemCount());
        // With an empty grid, OK is disabled, so no game can be started from it.
        assertFalse(window.findViewById(R.id.button_ok).isEnabled());
    }

    @Test
    public void settingsMenuOpensTheOverflowMenu() {
        ActivityOpeningMenu activity = start().get();
        click(activity, R.id.settingsMenu);
        // ItemPopup.current is non-null once the overflow popup has opened; collectTexts then
        // searches the whole decor view for the About and Settings labels.
        assertNotNull(ItemPopup.current);
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.toString().contains(activity.getString(R.string.menu_about)));
        assertTrue(texts.toString(), texts.toString().contains(activity.getString(R.string.menu_settings)));
    }

    @Test
    public void playLabelFollowsTheSavedGame() {
        ActivityController<ActivityOpeningMenu> controller = start();
        ActivityOpeningMenu activity = controller.get();
        TextView play = activity.findViewById(R.id.optionNewOrContinue);
        // With no saved game for the last board, the label reads start.
        assertEquals(activity.getString(R.string.option_start), play.getText().toString());

        // The saved-state key is the last-played board's hash id, under the current game type's
        // STANDARD mode. Writing any value there and cycling pause and resume makes the menu read
        // it again, which changes the label to continue.
        GameType type = GameType.valueOf(GamePrefs.getPrefs(activity).getString("game_type", null));
        Board board = Board.getBoard(type.getLastPlayed(activity));
        type.getSavedState(activity, ActivityMahjong.GameMode.STANDARD).edit()
                .putString(board.getHashId(), "saved").commit();
        controller.pause().resume();

        assertEquals(activity.getString(R.string.option_continue), play.getText().toString());
    }

    // Christmas theme
    @Test
    public void christmasThemeBringsTheTreeTilesRainAndCarolsAndSettingsTakeItAway() {
        SharedPreferences prefs = GamePrefs.getPrefs(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("xmas_theme", true).commit();
        // Gives every media source a 60,000 ms duration so ShadowMediaPlayer can prepare the carol
        // player rather than fail on unknown media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ActivityOpeningMenu activity = start().get();

        // With the theme on at start, the menu sets the tile set to christmas and creates both the
        // tileRain and musicPlayer fields.
        assertEquals("christmas", prefs.getString("tile_set", null));
        assertNotNull(ReflectionHelpers.getField(activity, "tileRain"));
        assertNotNull(ReflectionHelpers.getField(activity, "musicPlayer"));

        prefs.edit().putBoolean("xmas_theme", false).commit();
        // The preference is turned off first, and then the result with code 22 is delivered; after
        // it, the tile set is back to oriental and both fields are null.
        activity.onDialogResult(22, new Bundle());
        assertEquals("oriental", prefs.getString("tile_set", null));
        assertNull(ReflectionHelpers.getField(activity, "tileRain"));
        assertNull(ReflectionHelpers.getField(activity, "musicPlayer"));
    }

    // Review prompt and store page
    @Test
    public void reviewPromptAfterALongGameOpensTheStorePage() {
        Context context = RuntimeEnvironment.getApplication();
        // First use is set to eight days before now, using TaskScheduler.ONE_DAY, and is committed
        // before the menu starts.
        GamePrefs.getPrefs(context).edit()
                .putLong("firstUsed", System.currentTimeMillis() - 8 * TaskScheduler.ONE_DAY).commit();
        // The due times of scheduled tasks are kept in their own preferences file, keyed by task
        // id.
        SharedPreferences cron = context.getSharedPreferences("ActivityOpeningMenu.cron", 0);
        // The review task is due; the Christmas prompts are not.
        cron.edit().putLong("tsk1001", 0L).putLong("tsk1005", Long.MAX_VALUE)
                .putLong("tsk1006", Long.MAX_VALUE).commit();
        ActivityController<ActivityOpeningMenu> controller = start();
        ActivityOpeningMenu activity = controller.get();
        click(activity, R.id.optionNewOrContinue);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // The game began more than five minutes ago (the app reads the wall clock).
        ReflectionHelpers.setField(activity, "pausedAtMillis", System.currentTimeMillis() - 301_000L);
        controller.pause().resume();
        idle(1);

        AlertDialogFragment prompt = (AlertDialogFragment) dialog(activity);
        TextView title = prompt.getDialog().findViewById(R.id.dialog_title);
        assertEquals(activity.getString(R.string.title_rate_this_app), title.getText().toString());
        prompt.getDialog().findViewById(R.id.yesButton).performClick();
        idle(1);

        // Accepting the prompt starts an intent for the app's store page, and the review task's
        // due time is set to Long.MAX_VALUE.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.syvorio.mahjong", store.getDataString());
        assertEquals(Long.MAX_VALUE, cron.getLong("tsk1001", 0L));
    }

    // Shop and messages: the shop lists what isn't owned; buying on the stand-in ends unpaid, in a bubble
    @Test
    public void shopBuysOnTheStandInAndEndsUnpaidInABubble() throws InterruptedException {
        // The provider that starts the process lifecycle, which connects billing (once a process).
        if (ProcessLifecycleOwner.get().getLifecycle().getCurrentState() == Lifecycle.State.INITIALIZED) {
            // The process lifecycle is shared by every test in the process, so its provider is set
            // up only while the lifecycle is still INITIALIZED.
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.syvorio.mahjong.lifecycle-process");
        }
        ActivityOpeningMenu activity = start().get();
        // Google's flow needs the product's details first: the backend's query reaches ItemCache.
        BillingManager.getInstance(activity).queryProduct("no_ads", 0);
        settle();
        assertTrue(ItemCache.getInstance().getDetailsOrFallback("no_ads", 0) != ItemCache.FALLBACK_DETAILS);
        Bundle upgrade = new Bundle();
        upgrade.putBoolean("purchase", true);
        // A result with code 8 and purchase true opens the shop dialog.
        activity.onDialogResult(8, upgrade);
        idle(1);
        View shop = dialog(activity).requireView();
        // Shop rows are tagged with their product id, so the no_ads row is found without depending
        // on the layout.
        TextView noAds = shop.findViewWithTag("no_ads");
        assertTrue(noAds.getText().toString(), noAds.getText().toString().startsWith("No ads"));
        shop.findViewById(R.id.yesButton).performClick();
        settle();
        // After the purchase attempt the entitlement is still 0, and the billing_failed text
        // appears somewhere among the activity's views.
        assertEquals(0, activity.getSharedPreferences("EntitlementPreferences", 0).getInt("no_ads", 0));
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.toString().contains(activity.getString(R.string.billing_failed)));

        // Owned: the shop no longer offers it, and buying it again is refused.
        activity.getSharedPreferences("EntitlementPreferences", 0).edit().putInt("no_ads", 2).commit();
        activity.onDialogResult(8, upgrade);
        idle(1);
        assertNull(dialog(activity).requireView().findViewWithTag("no_ads"));
        activity.purchaseProduct("no_ads", "Menu");
        idle(1);
        // The buffer is cleared so that the earlier failure text cannot satisfy the next check.
        texts.setLength(0);
        collectTexts(activity.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.toString().contains(activity.getString(R.string.alert_already_bought)));
    }

    /** Runs the billing worker and the main looper until both are quiet. */
    private static void settle() throws InterruptedException {
        // Runs three rounds because worker tasks can post to the main looper and looper tasks can
        // queue more work on the worker. Each round waits up to five seconds for a countdown run
        // through ThreadUtils.execute, then idles the looper for one second.
        for (int i = 0; i < 3; i++) {
            CountDownLatch worker = new CountDownLatch(1);
            ThreadUtils.execute(worker::countDown);
            assertTrue(worker.await(5, TimeUnit.SECONDS));
            idle(1);
        }
    }

    /**
     * Walks the tree depth first and appends each TextView's text on its own line; subclasses such
     * as buttons are included, and recursion stops at any view that is not a ViewGroup.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
