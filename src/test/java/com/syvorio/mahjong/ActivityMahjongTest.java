/*
 * Drives ActivityMahjong under Robolectric through taps, menu items and dialog buttons, and reads
 * its private fields by reflection. start writes the game type, mode and last-played board to the
 * default shared preferences before building the activity, so the screen opens that game.
 * startRunning also waits past the start into RUNNING. Matches are packed one tile index per byte,
 * as gameSolution holds them and tapMatch unpacks them, and tapping the solution in order wins.
 * Time passes only when the main looper is idled, so every timed rule is driven with idle.
 */
package com.syvorio.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dialog.AlertDialogFragment;
import app.dialog.BoardSettingsDialog;
import app.dialog.EndGameDialog;
import app.tiles.Board;
import app.tiles.ShisenRoutePlanner;
import app.tips.HelpContext;
import app.tips.HelpOverlay;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The game screen, each action from a tap on ActivityMahjong, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMahjongTest {
    private SharedPreferences prefs;
    private ActivityController<ActivityMahjong> controller;
    private ActivityMahjong activity;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // This name, package name plus "_preferences", is the default shared preferences file, so
        // what the test writes is what the activity reads.
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", 0);
        // The help tour shows on the first game only; its own test forgets this again.
        new HelpContext(context, "ActivityMahjong").record("firstAppearance2", "promptAutoScale");
    }

    private void start(String type, String mode, String board) {
        // The board id is kept under the type plus "_LAST_PLAYED", for example
        // MAHJONG_GENIUS_LAST_PLAYED set to genius_classic.
        prefs.edit().putString("game_type", type).putString("game_mode", mode)
                .putString(type + "_LAST_PLAYED", board).commit();
        // setup runs create, start and resume, and the 300 ms idle lets the posted work of the new
        // screen run.
        controller = Robolectric.buildActivity(ActivityMahjong.class).setup();
        activity = controller.get();
        idle(300);
    }

    /** Starts a Mahjong Genius game and waits out the 2 second start. */
    private void startRunning(String mode) {
        start("MAHJONG_GENIUS", mode, "genius_classic");
        // 2100 ms passes the 2-second start with 100 ms to spare.
        idle(2100);
        assertEquals("RUNNING", state());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T> T field(String name) {
        return ReflectionHelpers.getField(activity, name);
    }

    private String state() {
        return field("gameState").toString();
    }

    private ImageButton tile(int index) {
        // imageButtons is indexed by tile index, the same numbering the board and the packed
        // matches use.
        return ((ImageButton[]) field("imageButtons"))[index];
    }

    private void tap(int viewId) {
        activity.findViewById(viewId).performClick();
    }

    private void menu(int textId) {
        // Calls the menu handler directly with a level-1 item for the text id, bypassing the
        // popup.
        activity.onItemClicked(new ItemPopup.IconItem(ItemPopup.MenuLevel.LEVEL1, textId, 0));
        idle(10);
    }

    /** Taps the tiles of a packed match, one byte a tile. */
    private void tapMatch(int match) {
        // count-- > 0 runs once per tile of a match, tapping the low byte and then shifting. For
        // example, 0x0A03 in pairs taps tile 3, then tile 10.
        for (int count = ((Board) field("board")).getTilesPerMatch(); count-- > 0; match >>= 8) {
            tile(match & 0xff).performClick();
        }
        idle(10);
    }

    private int firstMatch() {
        return ((int[]) field("gameSolution"))[0];
    }

    private Fragment dialog() {
        idle(10);
        // Dialogs are added under the tag "dialog", and the idle lets a pending show commit before
        // the lookup.
        return activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private boolean shown(int tileId) {
        // imageVisibilities is true while a tile's image is shown, and a matched tile turns false.
        return ((boolean[]) field("imageVisibilities"))[tileId];
    }

    // Mahjong Genius: a solvable deal, matched pair by pair to the win
    @Test
    public void mahjongIsWonByMatchingEveryPairOfTheSolvableDeal() {
        start("MAHJONG_GENIUS", "STANDARD", "genius_classic");
        int tileCount = field("tileCount");
        assertEquals(tileCount, ((Board) field("board")).getTileCount());
        tapMatch(firstMatch());
        int[] icons = ReflectionHelpers.getStaticField(ActivityMahjong.class, "progressIconIds");
        ImageView progress = activity.findViewById(R.id.progress_icon);
        // The progress icon is progressIconIds at hintCount capped at 10; for example, 14 hints
        // still pick entry 10.
        assertEquals(icons[Math.min((int) field("hintCount"), 10)], shadowOf(progress.getDrawable()).getCreatedFromResId());
        win();
        assertEquals("COMPLETED", state());
        assertEquals(0, (int) field("remainingMatches"));
        // The end-of-game timer text has been filled in.
        assertFalse(((TextView) activity.findViewById(R.id.timer_text)).getText().toString().isEmpty());

        // New game from the end dialog goes back to STARTING with all tileCount / 2 pairs left.
        dialogButton(R.id.new_game_button);
        assertEquals("STARTING", state());
        assertEquals(tileCount / 2, (int) field("remainingMatches"));
    }

    /** Matches the rest of the deal in its solution order; the win shows the end-of-game dialog. */
    private void win() {
        int[] solution = field("gameSolution");
        // The first historyCount matches of the solution are already made, so only the rest are
        // tapped.
        for (int match : Arrays.copyOfRange(solution, (int) field("historyCount"), solution.length)) {
            tapMatch(match);
        }
        assertTrue(dialog() instanceof EndGameDialog);
    }

    private void dialogButton(int id) {
        ((androidx.fragment.app.DialogFragment) dialog()).getDialog().findViewById(id).performClick();
        idle(10);
    }

    /** The board lies between the ad strip and the toolbar; its lowest free tile takes a tap. */
    @Test
    public void aTapAtTheCentreOfABottomRowTileSelectsIt() {
        startRunning("STANDARD");
        View area = activity.findViewById(R.id.scale_layout);
        View ads = activity.findViewById(R.id.overlay_container);
        int[] at = new int[2], top = new int[2], toolbar = new int[2];
        area.getLocationInWindow(at);
        ads.getLocationInWindow(top);
        activity.findViewById(R.id.toolbar).getLocationInWindow(toolbar);
        // In window coordinates, the board area must start at or below the ad strip's bottom and
        // end at or above the toolbar's top.
        assertTrue(at[1] >= top[1] + ads.getHeight() && at[1] + area.getHeight() <= toolbar[1]);

        Board board = field("board");
        // Scans every free tile for the view with the largest bottom edge.
        int lowest = board.getFreeTiles().nextSetBit(0);
        for (int i = lowest; i >= 0; i = board.getFreeTiles().nextSetBit(i + 1)) {
            if (tile(i).getBottom() > tile(lowest).getBottom()) lowest = i;
        }
        ImageButton low = tile(lowest);
        // Tiles sit inside a ScaleLayout, so their size on screen is their view size times the
        // zoom.
        float zoom = ((ScaleLayout) area).getZoom();
        low.getLocationInWindow(at);
        assertTrue("wholly above the toolbar", at[1] + low.getHeight() * zoom <= toolbar[1]);
        // For example, a 40 by 60 tile at zoom 1.5 is touched 30 and 45 pixels in from its
        // top-left corner.
        float x = at[0] + low.getWidth() * zoom / 2, y = at[1] + low.getHeight() * zoom / 2;
        View window = activity.getWindow().getDecorView();
        // Real down and up events go through the decor view, so hit-testing through the zoom is
        // exercised, which performClick would skip.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle(10);
        assertEquals(1, (int) field("selectedCount"));
        assertEquals(lowest, ((int[]) field("selectedTiles"))[0]);
    }

    // Shisen-Sho: a pair joined by a route that is drawn
    @Test
    public void shisenShoJoinsAPairAndDrawsItsRoute() {
        start("SHISEN_SHO", "STANDARD", "shisen_classic");
        assertTrue(field("hintSolver") instanceof ShisenRoutePlanner);
        FrameLayout board = activity.findViewById(R.id.board_layout);
        int views = board.getChildCount();
        int match = firstMatch();
        tapMatch(match);
        // The first tile of the pair is hidden, and the route adds views to board_layout.
        assertFalse(shown(match & 0xff));
        assertTrue("route trail", board.getChildCount() > views);

        // recreate builds a new activity instance, so activity must be fetched again before any
        // field is read.
        controller.recreate();
        activity = controller.get();
        idle(300);
        // The second match is taken, since the first one was made before the screen was recreated.
        match = ((int[]) field("gameSolution"))[1];
        tapMatch(match);
        assertFalse("a recreated screen still matches", shown(match & 0xff));
    }

    // Hint
    @Test
    public void hintHighlightsAPairForTwoSeconds() {
        startRunning("STANDARD");
        tap(R.id.toolbar_hint);
        // hintTiles packs the hinted tiles like a match, and 0 means no hint is showing.
        int hint = field("hintTiles");
        assertNotEquals(0, hint);
        // The hinted tile's background is the very selectedBackdrop object, hence a reference
        // check.
        assertSame(field("selectedBackdrop"), tile(hint & 0xff).getBackground());
        idle(2100);
        assertEquals(0, (int) field("hintTiles"));
        assertNotSame(field("selectedBackdrop"), tile(hint & 0xff).getBackground());
    }

    /**
     * Compares references, the negative of assertSame above.
     */
    private static void assertNotSame(Object unexpected, Object actual) {
        assertFalse(unexpected == actual);
    }

    // Shuffle
    @Test
    public void shuffleRearrangesTheTilesLeftAndAddsTenSeconds() {
        startRunning("STANDARD");
        tapMatch(firstMatch());
        // The kinds still on the board, as a sorted multiset, so a shuffle that only moves them
        // compares equal.
        byte[] before = sortedKinds();
        tap(R.id.toolbar_shuffle);
        // Shuffle adds a ten-second penalty to elapsedMillis.
        assertTrue((long) field("elapsedMillis") >= 10_000L);
        assertTrue(Arrays.equals(before, sortedKinds()));
    }

    private byte[] sortedKinds() {
        byte[] kinds = field("boardTiles");
        int tileCount = field("tileCount");
        byte[] shown = new byte[tileCount];
        // A tile already removed counts as -1, which sorts first and stays the same before and
        // after the shuffle.
        for (int i = 0; i < tileCount; i++) shown[i] = shown(i) ? kinds[i] : -1;
        Arrays.sort(shown);
        return shown;
    }

    // Flip board
    @Test
    public void flipTurnsTheTilesThenTheBoard() {
        startRunning("STANDARD");
        int left = ((FrameLayout.LayoutParams) tile(0).getLayoutParams()).leftMargin;
        // The first tap turns the tile faces, whose backgrounds become one of mirroredBackdrops.
        // The second mirrors the board, which moves tile 0's left margin.
        tap(R.id.toolbar_flip);
        assertTrue((boolean) field("isFlipped"));
        assertTrue(Arrays.asList((Object[]) field("mirroredBackdrops")).contains(tile(0).getBackground()));
        tap(R.id.toolbar_flip);
        assertTrue((boolean) field("isLeftMahjong"));
        assertNotEquals(left, ((FrameLayout.LayoutParams) tile(0).getLayoutParams()).leftMargin);
    }

    // Pause, resume and the quit alert
    @Test
    public void pauseHidesTheFacesUntilATapAndBackAsksToQuit() {
        startRunning("STANDARD");
        tap(R.id.toolbar_menu);
        // ItemPopup.current holds the popup opened by the menu button.
        assertNotNull("the menu popup", ItemPopup.current);
        idle(50);
        View pause = menuView(activity.getString(R.string.menu_pause));
        View newGame = menuView(activity.getString(R.string.menu_new_game));
        // "More…" switches the popup to its next level, where pause is hidden and new game is
        // shown.
        assertTrue(menuView("More…").performClick());
        assertEquals(View.GONE, pause.getVisibility());
        assertEquals(View.VISIBLE, newGame.getVisibility());
        menu(R.string.menu_pause);
        assertEquals("PAUSED", state());
        // A paused game takes the tile images away, and a tap on the board brings them back.
        assertNull(tile(0).getDrawable());
        tap(R.id.board_layout);
        assertEquals("RUNNING", state());
        assertNotNull(tile(0).getDrawable());

        // 181.5 seconds without a tap is 1.5 seconds past the 3-minute idle limit, so the game
        // pauses by itself.
        idle(181_500);
        assertEquals("idle pause", "PAUSED", state());

        activity.onBackPressed();
        // Back asks through an AlertDialogFragment, and its yes button finishes the activity.
        assertTrue(dialog() instanceof AlertDialogFragment);
        dialogButton(R.id.yesButton);
        assertTrue(activity.isFinishing());
    }

    /** The popup's entry for a text, whose parent takes the taps. */
    private View menuView(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return (View) found.get(0).getParent();
    }

    // Restart and new game
    @Test
    public void restartRestoresTheDealAndNewGameDealsAgain() {
        startRunning("STANDARD");
        // A copy of the deal, kept to compare after the restart.
        byte[] dealt = ((byte[]) field("boardTiles")).clone();
        tapMatch(firstMatch());
        // Restart empties the history and brings back exactly the dealt kinds.
        menu(R.string.menu_restart);
        assertEquals(0, (int) field("historyCount"));
        assertTrue(Arrays.equals(dealt, field("boardTiles")));
        tapMatch(firstMatch());
        menu(R.string.menu_new_game);
        assertEquals(0, (int) field("historyCount"));
        // New game leaves every match still to make, with tile 0 shown again.
        assertEquals((int) field("totalMatches"), (int) field("remainingMatches"));
        assertTrue(shown(0));
    }

    // Game modes: race, chase and memory
    @Test
    public void raceIsLostWhenItsTimeRunsOut() {
        startRunning("RACE");
        tapMatch(firstMatch());
        // raceSeconds is the race's time limit, read after the first match.
        long seconds = field("raceSeconds");
        assertTrue(seconds > 0);
        // A tap each minute keeps the 3-minute idle pause away.
        for (long left = seconds + 1; left > 0; left -= 60) {
            tap(R.id.board_layout);
            idle(Math.min(left, 60) * 1000L);
        }
        assertEquals("COMPLETED_GAME_LOST", state());
        assertTrue(dialog() instanceof AlertDialogFragment);
        // Pausing the lost game must leave no saved game under savedGameKey.
        controller.pause();
        assertFalse("a lost game is not kept",
                ((SharedPreferences) field("savedStatePrefs")).contains(field("savedGameKey")));
        controller.resume();
        // The alert's no button restarts the race with the same time limit.
        dialogButton(R.id.noButton);
        assertEquals("restarted", "STARTING", state());
        assertEquals(seconds, (long) field("raceSeconds"));
    }

    @Test
    public void chaseUndoesAMatchByItselfAndMemoryHidesTheFaces() {
        startRunning("CHASE");
        tapMatch(firstMatch());
        assertEquals(1, (int) field("historyCount"));
        // In chase mode, 12.5 seconds without another match undo the last match by itself.
        idle(12_500);
        assertEquals(0, (int) field("historyCount"));

        // The chase game is torn down before the memory game starts, so only one activity runs.
        controller.pause().stop().destroy();
        startRunning("MEMORY");
        int free = ((Board) field("board")).getFreeTiles().nextSetBit(0);
        // In memory mode, the free tiles' images are drawn with alpha 0 until a hint shows them.
        assertEquals(0, tile(free).getImageAlpha());
        tap(R.id.toolbar_hint);
        idle(100);
        assertEquals("RUNNING_MEMORY_HINT", state());
        assertEquals(255, tile(free).getImageAlpha());
        // Ten seconds later the hint ends, RUNNING returns, and the faces are hidden again.
        idle(10_000);
        assertEquals("RUNNING", state());
        assertEquals(0, tile(free).getImageAlpha());
    }

    // Save and continue: the save / restore round trip
    @Test
    public void leavingSavesTheGameAndContinuingRestoresIt() {
        startRunning("STANDARD");
        int match = firstMatch();
        tapMatch(match);
        byte[] kinds = ((byte[]) field("boardTiles")).clone();
        // Leaving after one match saves the game, and starting the same type, mode and board
        // continues it.
        controller.pause().stop().destroy();

        start("MAHJONG_GENIUS", "STANDARD", "genius_classic");
        assertEquals(1, (int) field("historyCount"));
        assertFalse(shown(match & 0xff));
        assertTrue(Arrays.equals(kinds, field("boardTiles")));
        // The matched tile is also back out of the board's free set, not only hidden.
        assertFalse(((Board) field("board")).isFree(match & 0xff));
    }

    @Test
    public void aRecreatedScreenKeepsItsGame() {
        startRunning("STANDARD");
        int match = firstMatch();
        tapMatch(match);
        // The made match survives recreate, both in the history and in the hidden tile.
        controller.recreate();
        activity = controller.get();
        idle(300);
        assertEquals(1, (int) field("historyCount"));
        assertFalse(shown(match & 0xff));
    }

    // Board settings
    @Test
    public void boardSettingsChangeTheBackground() {
        startRunning("STANDARD");
        menu(R.string.menu_board_settings);
        assertTrue(dialog() instanceof BoardSettingsDialog);
        Bundle values = new Bundle();
        values.putString("background", "default_background");
        // Request code 23 with a background key applies that background directly to
        // board_container.
        activity.onDialogValue(23, values);
        assertEquals("default_background", field("bgKey"));
        assertTrue(activity.findViewById(R.id.board_container).getBackground() instanceof BitmapDrawable);

        // A new tile_set value followed by the dialog result for code 23 reloads the tile set and
        // shows the tiles again.
        prefs.edit().putString("tile_set", "christmas").commit();
        activity.onDialogResult(23, new Bundle());
        assertEquals("christmas", ((app.tiles.TileSet) field("tileSet")).getName());
        assertTrue(shown(0));
    }

    // Best times and share
    @Test
    public void aWonGameHasBestTimesAndIsShared() {
        start("MAHJONG_GENIUS", "STANDARD", "genius_classic");
        win();
        // The share button starts a chooser wrapping ACTION_SEND with a stream under a content
        // URI.
        dialogButton(R.id.facebook_button);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // The win stored a best time for this board.
        assertTrue(((Board) field("board")).hasScores());
    }

    // First-game help tour and auto-scale
    @Test
    public void theFirstGameShowsTheHelpTourAndAutoScaleZooms() {
        Context context = RuntimeEnvironment.getApplication();
        // Clearing the help record makes this game count as the first one, so the tour shows.
        context.getSharedPreferences("helpContext-ActivityMahjong", 0).edit().clear().commit();
        prefs.edit().putBoolean("auto_scale", true).commit();
        start("MAHJONG_GENIUS", "STANDARD", "genius_classic");
        assertTrue(HelpOverlay.isShowing());
        // Sixty seconds of looper time let the tour step through to its end without any tap.
        idle(60_000);
        assertFalse("the tour steps through by itself", HelpOverlay.isShowing());

        ScaleLayout scale = activity.findViewById(R.id.scale_layout);
        int[] solution = field("gameSolution");
        // Every match but the last is made, leaving one pair, after which auto-scale has zoomed in
        // past 1.
        for (int match : Arrays.copyOf(solution, solution.length - 1)) {
            tapMatch(match);
        }
        idle(1000);
        assertTrue(scale.getZoom() > 1f);
    }

    // Sounds
    @Test
    public void matchesTickAndAWinPlaysItsSound() {
        start("MAHJONG_GENIUS", "STANDARD", "genius_classic");
        // The shadow of the shared SoundPool records which resources were played.
        SoundPool pool = ReflectionHelpers.getStaticField(SoundManager.class, "soundPool");
        Board board = field("board");
        assertTrue("intro", shadowOf(pool).wasResourcePlayed(R.raw.intro));
        tapMatch(firstMatch());
        // The sound at index 1 of the board's list plays for a match.
        assertTrue(shadowOf(pool).wasResourcePlayed(board.getSoundIds()[1]));
        win();
        idle(300);
        // The board's won sound plays, or the game type's own sound when the board has none.
        assertTrue(shadowOf(pool).wasResourcePlayed(board.getWonSoundOr(GameType.MAHJONG_GENIUS.getWonSoundRes())));
    }

    // Rules: the match and the undo order
    @Test
    public void onlyFreeTilesOfOneKindMatch() {
        startRunning("STANDARD");
        Board board = field("board");
        byte[] kinds = field("boardTiles");
        int tileCount = field("tileCount");
        // nextClearBit(0) is the lowest tile index that is not free, which a tap must not select.
        int blocked = board.getFreeTiles().nextClearBit(0);
        tile(blocked).performClick();
        assertEquals("a covered tile is not selected", 0, (int) field("selectedCount"));

        int first = board.getFreeTiles().nextSetBit(0);
        int other = first + 1;
        while (other < tileCount && (!board.isFree(other) || kinds[other] == kinds[first])) other++;
        tile(first).performClick();
        tile(other).performClick();
        // A tile of another kind replaces the selection, so one tile stays selected and nothing is
        // matched.
        assertEquals("another kind replaces the selection", 1, (int) field("selectedCount"));
        assertEquals(0, (int) field("historyCount"));
        assertTrue(shown(first) && shown(other));
    }

    @Test
    public void undoTakesBackTheLastMatchFirst() {
        startRunning("STANDARD");
        int[] solution = field("gameSolution");
        tapMatch(solution[0]);
        tapMatch(solution[1]);
        // Undo takes back the second match first, leaving the first one still made.
        tap(R.id.toolbar_undo);
        assertTrue(shown(solution[1] & 0xff));
        assertFalse(shown(solution[0] & 0xff));
        tap(R.id.toolbar_undo);
        assertTrue(shown(solution[0] & 0xff));
        tap(R.id.toolbar_undo);
        // A third undo with an empty history changes nothing, and every match remains to be made.
        assertEquals(0, (int) field("historyCount"));
        assertEquals((int) field("totalMatches"), (int) field("remainingMatches"));
    }
}
