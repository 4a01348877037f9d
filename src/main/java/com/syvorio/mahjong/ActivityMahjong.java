/*
 * Runs the game screen for the tile matching games. It lays out one button per tile and one plain
 * view per wall piece, deals solvable layouts, and handles taps that select and match tiles, along
 * with a timer, hints, undo, shuffle and orientation turns. Per-tile state lives in parallel
 * 256-slot arrays indexed by board tile index: kind, image, visibility, backdrop and button. Each
 * match is packed into one int, a byte per tile, and recorded in gameHistory. Clicks go through
 * the GameState enum, whose transition method runs onExit and onEnter hooks, and delayed work goes
 * through Handler messages keyed by small integers. Progress is written as JSON to preferences on
 * pause and to the instance bundle on save, and initializeGame rebuilds from either once the board
 * view has a measured size.
 */
package com.syvorio.mahjong;

import app.analytics.Analytics;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.dialog.AlertDialogFragment;
import app.dialog.BaseDialogFragment;
import app.dialog.BoardSettingsDialog;
import app.dialog.EndGameDialog;
import app.dialog.GameSelectDialogFragment;
import app.dialog.GridSelectorDialog;
import app.dialog.ChoiceDialog;

import app.game.FeatureFlag;
import app.game.GameVariant;
import app.game.VisibleTilePredicate;

import app.notice.Banner;
import app.notice.Notifier;

import app.tiles.Board;
import app.tiles.TileRenderer;
import app.tiles.TileSet;

import app.tips.HelpOverlay;
import app.tips.HelpStep;
import app.tips.HelpContext;

import app.transition.StaggeredTransitions;

import app.util.BitmapUtils;
import app.util.BoxSides;
import app.util.ExtendedJsonObject;
import app.util.GridPosition;
import app.util.PopupPlacement;
import app.util.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Random;

import org.json.JSONException;

/**
 * Game screen for the tile matching games (Mahjong Genius and Shisen Sho).
 */
@SuppressLint("StringFormatMatches")
public final class ActivityMahjong extends BaseActivity implements BaseDialogFragment.DialogCallback,
        View.OnClickListener, ViewSwitcher.ViewFactory, Handler.Callback, TaskScheduler.TaskListener,
        ElapsedTimer.TickListener, ItemPopup.ItemListener {

    /** Delay of inactivity after which a running game is paused. */
    private static final long     idleDelayMillis   = TimeUtils.minutesToMillis(3) + TimeUtils.secondsToMillis(1);

    /** Delay before a starting game switches to the running state. */
    private static final long     startDelayMillis  = TimeUtils.secondsToMillis(2);

    /** Tile images substituted in turn for the wildcard tile kind 127. */
    private static final byte[]   shuffleSetA      = {34, 35, 36, 37};

    /** Tile images substituted in turn for the wildcard tile kind 126. */
    private static final byte[]   shuffleSetB      = {38, 39, 40, 41};

    /** Drawables used for the progress indicator that displays the number of available moves. */
    private static final int[]    progressIconIds = {
            R.drawable.progress_0, R.drawable.progress_1, R.drawable.progress_2,
            R.drawable.progress_3, R.drawable.progress_4, R.drawable.progress_5,
            R.drawable.progress_6, R.drawable.progress_7, R.drawable.progress_8,
            R.drawable.progress_9, R.drawable.progress_10
    };

    private              String              shareTitle;
    /**
     * Number of tiles on the current board, set by rebuildBoard. Loops over the per-tile arrays
     * stop here, and saved arrays are cut to this length.
     */
    private              int                 tileCount;
    private              String              savedGameKey;
    /**
     * Matches needed to clear the board: tileCount divided by tiles per match, so 144 tiles
     * matched in pairs give 72.
     */
    private              int                 totalMatches;
    private              TaskScheduler       scheduler;
    /**
     * Counts down in applyMatch and up in undoMove; zero means the board has been cleared, which
     * ends the game in handleTileTap.
     */
    private              int                 remainingMatches;
    private              ElapsedTimer        clock;
    /**
     * Face bitmaps indexed by the image values stored in boardData, replaced whenever the tile set
     * is rescaled or mirrored.
     */
    private              Bitmap[]            tiles;
    private              HelpContext         promptManager;
    /**
     * Created by the current board. Its getTileIndices deals solvable orders, decodeTiles counts
     * the available moves and drawTile checks a selection, so it must be recreated whenever the
     * board is reopened.
     */
    private              TileRenderer        hintSolver;
    private              ViewGroup           boardContainer;
    private              ScaleLayout         scaleLayout;
    private              FrameLayout         boardLayout;
    private              ViewGroup           toolbarLayout;
    private              BitmapDrawable      highlightStandard;
    private              ImageView           progressIcon;
    private              TextView            timerText;
    private              ImageButton         hintButton;
    private              BitmapDrawable      highlightMirrored;
    private              ImageButton         undoButton,
                                             shuffleButton,
                                             flipButton;
    /**
     * Points at standardBackdrops or mirroredBackdrops depending on isFlipped, and is indexed by
     * the 0 or 1 stored in buttonBackdrops.
     */
    private              BitmapDrawable[]    tileBackdrops;
    private              FrameLayout         overlayContainer;
    private              BitmapDrawable      selectedBackdrop;
    private              ImageButton         menuButton;
    private              BitmapDrawable[]    faceDrawables;
    private              String              defaultTileSet;
    /**
     * Game time in milliseconds as last captured from the clock. It is current only after
     * resetClock(false) or setElapsedMillis, not while the clock is running.
     */
    private              long                elapsedMillis;
    private              TileSet             tileSet;
    /**
     * Time limit for race mode, taken from the board's target score; onTick compares whole elapsed
     * seconds against it.
     */
    private              long                raceSeconds;
    private              SharedPreferences   entitlements,
                                             savedStatePrefs;
    private              Resources           resources;
    private              String              packageName;
    private              Handler             handler;
    private              ConsentManager      appFeatures;
    private              boolean             isTablet;
    /**
     * Number of available moves as returned by decodeTiles; it drives the progress icon and the
     * no-moves warning.
     */
    private              int                 hintCount;
    /**
     * One packed int per match of a full solution, from the last deal; it is saved and restored
     * with the game.
     */
    private              int[]               gameSolution;
    /**
     * Background setting: RANDOM, FADED, or the name of a drawable resource.
     */
    private              String              bgKey;

    /**
     * Slot 0 holds the plain backdrop and slot 1 a copy tinted with the tile set's background
     * colour, used for alternate layers on random boards.
     */
    private final        BitmapDrawable[]    standardBackdrops  = new BitmapDrawable[2];
    /**
     * Wall drawables for the normal orientation, three slots; loadBoardBitmaps fills unused slots
     * with slot 0.
     */
    private final        BitmapDrawable[]    normalFaces        = new BitmapDrawable[3];
    private final        BitmapDrawable[]    mirroredBackdrops  = new BitmapDrawable[2];
    private final        BitmapDrawable[]    flipFaces          = new BitmapDrawable[3];
    /**
     * Tile kinds in deal order, filled by fillShuffleOrder and reshuffled for each deal; only the
     * first totalMatches entries are used.
     */
    private final        byte[]              shuffleOrder       = new byte[128];

    /**
     * Mirrored orientation: the mirrored drawables are used and layer offsets run to the left.
     */
    private              boolean             isFlipped          = false;
    /**
     * Turned orientation: rows and columns are both counted from the far edge, and the tile
     * bitmaps are mirrored.
     */
    private              boolean             isLeftMahjong      = false;
    private              String[]            backgrounds        = null;
    /**
     * One int per match made, packing the matched tile indices a byte each with the last tile in
     * the lowest byte; only the first historyCount entries are valid.
     */
    private final        int[]               gameHistory        = new int[128];
    private              int                 historyCount       = 0;

    /**
     * Tile kind per tile index. Two tiles match when their kinds are equal.
     */
    private final        byte[]              boardTiles         = new byte[256];
    /**
     * Image index into tiles per tile index. It differs from the kind only for the wildcard kinds
     * 126 and 127.
     */
    private final        byte[]              boardData          = new byte[256];
    /**
     * Snapshot of boardTiles taken at deal time, so restartGame can replay the same deal.
     */
    private final        byte[]              boardTilesCopy     = new byte[256];
    private final        byte[]              boardResourcesCopy = new byte[256];
    /**
     * Per tile, 0 for the plain backdrop or 1 for the tinted one.
     */
    private final        byte[]              buttonBackdrops    = new byte[256];
    private final        ImageButton[]       imageButtons       = new ImageButton[256];
    /**
     * True while a tile is still on the board; false once it has been matched away.
     */
    private final        boolean[]           imageVisibilities  = new boolean[256];
    /**
     * Non-clickable wall views, kept so refreshTileButtons can make them visible again after
     * startNewGame hides every child.
     */
    private final        ArrayList<View>     wallViews          = new ArrayList<>(64);
    /**
     * Free-tile set seen at the last alpha update; scheduleBoardAnimation xors it with the current
     * free set to find the tiles whose state changed.
     */
    private final        BitSet              changedTiles       = new BitSet(256);

    private final        int                 maxTileId          = 255;
    /**
     * Image alpha given to tiles that are dimmed because they are not free.
     */
    private final        int                 fadedAlpha         = 100;

    private              Board               board              = null;
    private              GameState           gameState          = GameState.UNINITIALISED;
    /**
     * State read from a saved game. initializeGame enters it directly when it is not
     * UNINITIALISED, which is the case after restoring from the instance bundle.
     */
    private              GameState           savedGameState     = GameState.UNINITIALISED;
    private              GameMode            gameMode           = GameMode.STANDARD;
    private              GameType            gameType           = GameType.MAHJONG_GENIUS;
    private              int                 boardWidth         = 0;
    private              int                 boardHeight        = 0;
    private              BoxSides            edgeInsets         = BoxSides.EMPTY;

    /** Currently selected tile indices for matching. */
    private final        int[]               selectedTiles      = new int[3];
    /**
     * Valid entries in selectedTiles. A tile is only appended while the count is below tiles per
     * match, or after clearSelection, so it never exceeds the array.
     */
    private              int                 selectedCount      = 0;

    private              AdManager           adManager          = null;
    /**
     * False only while the RUNNING state is active; message 18 waits for that before an
     * interstitial may show.
     */
    private              boolean             idleEnabled        = true;
    /**
     * Set once in onCreate. It gates the ad overlay container, isRatingPromptDue and the
     * entitlement dialog option.
     */
    private     volatile boolean             trialActive        = true;
    /**
     * Result of board.addScore for the finished game; zero selects the best-time share message in
     * shareScreenshot.
     */
    private              int                 score              = 1;
    private final        DisplayMetrics      display            = new DisplayMetrics();
    /**
     * Set to 1 at the end of onCreate and to -1 once initializeGame has built the board, so the
     * setup runs only once per activity.
     */
    private              int                 initStage          = 0;
    /**
     * True when onCreate received a bundle; the startup prompts are then skipped.
     */
    private              boolean             wasRestored        = false;
    private              boolean             isResumed          = false;
    private              boolean             windowReady        = false;
    private              boolean             trainingMode       = true;
    /**
     * Board info message waiting to be shown when the game starts; 0 means none.
     */
    private              int                 pendingMessageId   = 0;
    private final        int                 noValue            = -1;
    /**
     * Won and lost sound ids loaded last, so refreshSoundEffects can skip reloading the same
     * effects.
     */
    private              int                 lastWonSoundId     = 0;
    private              int                 lastLostSoundId    = 0;
    private              boolean             ratingShown        = false;

    /** Packed indices of the tiles highlighted by the last hint, one byte per tile. */
    private              int                 hintTiles          = 0;
    /**
     * Solid colour drawn when no background bitmap can be decoded or the container's background is
     * neither a bitmap nor a colour.
     */
    private final        Drawable            fallBackBackground = new ColorDrawable(0xFF2A5E0C);
    private              boolean             christmasTheme     = false;
    private final        String              logTag             = "ActivityMahjong";

    private void refreshProgressIcon() {
        updateProgressIcon();
    }

    /**
     * Clears the board of image buttons and holding arrays.
     */
    private void clearBoardViews() {
        // The views and the button array are emptied together so no entry keeps pointing at a
        // button that has left the board; rebuildBoard refills both.
        ViewGroup group = boardLayout;
        if (group != null) {
            group.removeAllViews();
        }

        wallViews.clear();
        Arrays.fill(imageButtons, null);
    }

    /**
     * Resets the tile views and the move count for the current board.
     */
    private void refreshBoardState() {
        // Order matters: the buttons get their images and base alpha first, then
        // scheduleBoardAnimation(true, ...) treats every free tile as changed so each gets its
        // free or dimmed alpha.
        refreshTileButtons();
        scheduleBoardAnimation(true, false);
        // The count is zeroed without unhighlighting because refreshTileButtons has already reset
        // every backdrop. Callers that keep a selection save the count and restore it afterwards.
        selectedCount = 0;
        hintCount = hintSolver.decodeTiles(board, boardTiles);

        refreshProgressIcon();
    }

    /**
     * Create a new bitmap that summarizes the current state of the game
     * (for inclusion in a social message).
     *
     * @return a bitmap containing a game summary, or null.
     */
    private Bitmap createShareBitmap() {
        // With squareStory the background is cropped to a centred square: a 1200x800 source gives
        // width and height 800, left 200 and top 0, so the source rectangle is (200, 0, 1000,
        // 800).
        boolean isSquare     = FeatureFlag.FB_SHARE.matchesValue(preferences, "squareStory");
        int     shareWidth   = resources.getDimensionPixelOffset(R.dimen.share_width);
        int     shareHeight  = resources.getDimensionPixelOffset(R.dimen.share_height);
        int     bitmapWidth  = resources.getDimensionPixelOffset(R.dimen.share_bitmap_width);
        int     bitmapHeight = resources.getDimensionPixelOffset(R.dimen.share_bitmap_height);
        Bitmap  bitmap       = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        // DENSITY_NONE stops the bitmap from being rescaled by screen density when it is drawn.
        bitmap.setDensity(Bitmap.DENSITY_NONE);

        Canvas canvas = new Canvas(bitmap);
        Drawable background = boardContainer.getBackground();

        if (background instanceof BitmapDrawable) {
            Bitmap source = ((BitmapDrawable) background).getBitmap();
            int width = isSquare ? Math.min(source.getWidth(), source.getHeight()) : source.getWidth();
            int height = isSquare ? Math.min(source.getWidth(), source.getHeight()) : source.getHeight();
            int left = (source.getWidth() - width) / 2;
            int top = (source.getHeight() - height) / 2;

            Rect sourceRect = new Rect(left, top, source.getWidth() - left, source.getHeight() - top);
            Rect targetRect = new Rect(0, 0, shareWidth, shareHeight);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // SRC copies the background pixels, alpha included, instead of blending them over the
            // empty bitmap.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            canvas.drawBitmap(source, sourceRect, targetRect, paint);
        } else if (background instanceof ColorDrawable) {
            background.draw(canvas);
        } else {
            fallBackBackground.draw(canvas);
        }

        try {
            // The board is reloaded so a preview layout can be made at share size. The finally
            // block calls restoreBackup whatever happens, including the early null return.
            board.reload(this);

            // A 6 dp margin on each side; at density 2 that is 12 px, so the preview layout gets
            // the share size minus 24 px in each direction.
            int margin = (int) (display.density * 6.0F);
            int margins = margin + margin;
            Board.TileLayout preview = board.createTileLayout(tileSet, shareWidth - margins, shareHeight - margins);
            int tileHeight = preview.getTileHeight();
            int tileWidth = preview.getTileWidth();
            int pixelHeight = preview.getPixelHeight();
            int pixelWidth = preview.getPixelWidth();

            BoxSides bounds = preview.getBoundsNone();
            BoxSides frame = preview.getFrame();
            Bitmap tileBackground = tileSet.scaleBackground(pixelWidth, pixelHeight);
            Bitmap[] sideTiles = tileSet.scaleWalls(pixelWidth, pixelHeight);
            Bitmap[] faceBitmaps = tileSet.getTiles(preview.getMarginX(), preview.getMarginY());
            // Centres the tile bounds in the share area: share width 600 and bounds 500 wide
            // starting at 20 give offsetX = 50 - 20 = 30.
            int offsetX = (shareWidth - bounds.getWidth()) / 2 - bounds.getLeft();
            int offsetY = (shareHeight - bounds.getHeight()) / 2 - bounds.getTop();
            int spanY = preview.getSpanY();
            int spanX = preview.getSpanX();

            Board.PairIterator pairs = board.new PairIterator(false, false);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Paint layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            layerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

            // Alternate layers are tinted on random boards
            if (board.isRandom()) {
                // LightingColorFilter multiplies each pixel by the tile set's background colour,
                // tinting odd layers the same way as the live board's second backdrop.
                layerPaint.setColorFilter(new LightingColorFilter(tileSet.getBackgroundColor(), 1));
            }

            while (pairs.hasNext()) {
                GridPosition part = pairs.next();
                // Grid positions are in half tiles, so column 4 with a tile width of 40 lands 80
                // px from the origin, plus a shift of spanX per layer.
                int left = part.getColumn() * tileWidth / 2 + offsetX + part.getLayer() * spanX;
                int top = part.getRow() * tileHeight / 2 + offsetY + part.getLayer() * spanY;
                // An extra of 0 marks a tile; other values pick a wall bitmap, counted from 1.
                Bitmap image = part.getExtra() == 0 ? tileBackground : sideTiles[part.getExtra() - 1];

                canvas.drawBitmap(image, left, top, (part.getLayer() & 1) != 0 ? layerPaint : paint);

                // Faces come from boardData, so the picture shows the dealt images, wildcard
                // images included.
                if (part.getExtra() == 0) {
                    int tileIndex = board.indexOf(part.toArgb());
                    canvas.drawBitmap(faceBitmaps[boardData[tileIndex]], left + frame.left, top + frame.top, paint);
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // An index outside the face or wall arrays abandons the picture; null tells
            // shareScreenshot nothing was drawn.
            return null;
        } finally {
            board.restoreBackup();
        }

        // The logo goes in the bottom-left corner and the banner in the top-right corner of the
        // whole bitmap, each recycled as soon as it is drawn.
        Bitmap logo = BitmapUtils.decodeResource(this, R.drawable.logo_share,
                Bitmap.Config.ARGB_8888);

        if (logo != null) {
            canvas.drawBitmap(logo, 0.0F, bitmapHeight - logo.getHeight(), null);
            logo.recycle();
        }

        Bitmap banner = BitmapUtils.decodeResource(this, R.drawable.banner_share,
                Bitmap.Config.ARGB_8888);

        if (banner != null) {
            canvas.drawBitmap(banner, bitmapWidth - banner.getWidth(), 0.0F, null);
            banner.recycle();
        }

        return bitmap;
    }

    /**
     * Removes a tile from the current selection.
     *
     * @param viewId the tile index to deselect
     */
    private void deselectTile(int viewId) {
        // Compacts the selection in place and keeps the order of the other tiles: [4, 9, 12] minus
        // 9 becomes [4, 12] with a count of 2.
        int oldCount = selectedCount;
        selectedCount = 0;

        for (int index = 0; index < oldCount; index++) {
            int tileId = selectedTiles[index];
            if (tileId == viewId) {
                setTileHighlight(viewId, false);
            } else {
                selectedTiles[selectedCount++] = tileId;
            }
        }
    }

    private void onBoardChanged() {
        refreshProgressIcon();
    }

    private void clearSavedGame() {
        Log.e(logTag, "removeSavedGameState: preference is null? " + (savedStatePrefs == null));
        // Removes only this board's entry, keyed by savedGameKey, from the preference store of the
        // current game type and mode.
        savedStatePrefs.edit().remove(savedGameKey).apply();
    }

    /**
     * Sets a bitmap and backdrop for each tile button according to the current state of the game.
     */
    private void refreshTileButtons() {
        // In training on fixed boards and in memory mode every face starts dimmed at fadedAlpha,
        // and scheduleBoardAnimation later lifts the free ones; otherwise all faces are fully
        // opaque.
        int target = !isTrainingActive() && gameMode != GameMode.MEMORY ? 255 : fadedAlpha;

        for (View view : wallViews) {
            if (view.getVisibility() != View.VISIBLE) view.setVisibility(View.VISIBLE);
        }

        for (int index = 0; index < tileCount; index++) {
            ImageButton button = imageButtons[index];
            button.setBackground(tileBackdrops[buttonBackdrops[index]]);
            button.setImageBitmap(tiles[boardData[index]]);
            button.setImageAlpha(target);
            // Matched tiles keep their place in the layout but are invisible and unclickable, so
            // the other tiles never shift.
            button.setClickable(imageVisibilities[index]);
            button.setVisibility(imageVisibilities[index] ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Re-instate the free tiles for an in-progress game by replaying
     * the recorded tile matches.
     */
    private void replayHistory() {
        // Free tiles are recomputed, then every tile of every recorded match is marked not free,
        // reading indices from the low byte up: 0x0509 marks tile 9, then tile 5.
        board.computeFreeTiles();
        int length = board.getTilesPerMatch();

        for (int index = 0; index < historyCount; index++) {
            int match = gameHistory[index];

            for (int count = 0; count < length; count++) {
                board.setTileFree(match & 0xff, false);
                match >>= 8;
            }
        }
    }

    /**
     * Flips the board horizontally and redraws it. The selected tiles are retained.
     */
    private void toggleFlip() {
        // Turning the board rebuilds every button without highlights and refreshBoardState zeroes
        // the count, so the count is saved here and the selected tiles are highlighted again
        // afterwards.
        int save = selectedCount;
        isFlipped ^= true;

        rebuildBoard();
        refreshBoardState();

        selectedCount = save;
        for (int index = 0; index < selectedCount; index++) setTileHighlight(selectedTiles[index], true);
    }

    private void startNewGame() {
        // Every child is hidden first so the old layout is not seen while the transition runs;
        // refreshTileButtons makes tiles and walls visible again for the new deal.
        for (int index = 0; index < boardLayout.getChildCount(); index++) {
            boardLayout.getChildAt(index).setVisibility(View.INVISIBLE);
        }
        prepareNewGameAnimation();
        prepareBoard();
        logLevelStart();
    }

    public static boolean isVisibleTile(ActivityMahjong activity, View view) {
        // Static bridge through which code outside the activity reaches the private visibility
        // check.
        return activity.isTileShown(view);
    }

    /**
     * Stops any delayed messages posted to the handler.
     */
    private void cancelPendingMessages() {
        // Removes every pending message and callback of this handler: automatic start, hint
        // clearing, chase steps, idle pause, delayed sounds and interstitial retries.
        handler.removeCallbacksAndMessages(null);
    }

    private void resetTileSetPreference() {
        // Puts back the tile set remembered by setSeasonalTileSet under preferred_tile_set, or the
        // default if none was stored.
        String tileKey = getPreference("preferred_tile_set", getString(R.string.default_tile_set));
        preferences.edit().putString("tile_set", tileKey).apply();
    }

    private String getShareTitle() {
        return shareTitle;
    }

    /**
     * Restarts the current level from its original layout.
     */
    private void restartGame() {
        // Restores the layout dealt by shuffleBoardLayout from its copies, so the same deal is
        // played again from the start.
        Arrays.fill(imageVisibilities, true);
        System.arraycopy(boardTilesCopy, 0, boardTiles, 0, 256);
        System.arraycopy(boardResourcesCopy, 0, boardData, 0, 256);

        board.computeFreeTiles();

        // Race mode gets its full time limit back.
        if (gameMode == GameMode.RACE) raceSeconds = board.getTargetScore();

        remainingMatches = totalMatches;

        // The transition only plays when moves were made, since an untouched board looks the same
        // after a restart.
        if (historyCount > 0) prepareNewGameAnimation();
        historyCount = 0;
        elapsedMillis = 0L;
        resetBoardState();
        adManager.loadAd();
    }

    private Board getBoard() {
        return board;
    }

    /**
     * Load the player's current game from the shared preferences.
     *
     * @return {@code true} if a saved game was found and read.
     */
    private boolean restoreGameState() {
        boolean isRestored = false;

        try {
            // Returns false both when no entry exists and when the JSON cannot be parsed.
            String savedGame = savedStatePrefs.getString(savedGameKey, null);

            if (savedGame != null) {
                parseGameState(savedGame);
                isRestored = true;
            }
        } catch (JSONException e) {
            Log.e(logTag, "restoreGameState: Error reading game state JSON file");
        }
        return isRestored;
    }

    /**
     * Choose an illustrated background from the current time.
     *
     * @return id of a valid drawable.
     */
    private int pickRandomBackground() {
        if (null == backgrounds) {
            backgrounds = resources.getStringArray(R.array.backgrounds);
        }

        // The start position comes from the current second: with 5 names and second 1003, the walk
        // begins at 1003 % 5 = 3 and wraps round until a name resolves to a drawable id.
        int index = (int) (System.currentTimeMillis() / 1000L);
        int imgId;

        do {
            imgId = resources.getIdentifier(backgrounds[index++ % backgrounds.length], "drawable", packageName);
        } while (0 == imgId);

        return imgId;
    }

    /**
     * Restore the activity's state from the bundle saved with onSaveInstanceState.
     *
     * @param savedInstanceState bundle containing the object state.
     * @return {@code true} if the board state is restored, or else {@code false}.
     */
    private boolean restoreFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            try {
                // Loads the JSON game into the fields; savedGameState then tells initializeGame to
                // rebuild from it instead of from preferences.
                parseGameState(savedInstanceState.getString("gameState"));
            } catch (JSONException ignored) {
                // This error is safe to ignore.
            }

            isLeftMahjong = savedInstanceState.getBoolean("orientationInverted");
            isFlipped     = savedInstanceState.getBoolean("orientationFlipped");

            String boardName = savedInstanceState.getString("boardName");

            // Board state is applied only when the bundle's board id matches the board opened in
            // onCreate.
            if (boardName != null && boardName.equals(board.getId())) {
                board.restoreState(savedInstanceState);
                return true;
            }
        }

        return false;
    }

    private GameMode currentGameMode() {
        return gameMode;
    }

    /**
     * Parse the saved game and restore the activity state.
     *
     * @param jsonState string representation of the saved game.
     * @throws JSONException on retrieval error.
     */
    private void parseGameState(String jsonState) throws JSONException {
        if (jsonState != null) {
            final ExtendedJsonObject json = new ExtendedJsonObject(jsonState);

            // A missing gameFsm gives UNINITIALISED, which makes initializeGame look for a stored
            // game in the preferences instead.
            savedGameState    = GameState.valueOf(json.optString("gameFsm", "UNINITIALISED"));
            raceSeconds       = json.getLong("raceTimeSeconds");
            elapsedMillis     = json.getLong("elapsedMillis");
            totalMatches      = json.getInt("tileMatches");
            remainingMatches  = json.getInt("tileMatchesRemaining");
            historyCount      = json.getInt("gameHistoryCount");

            // totalMatches has to be read before this line because it sizes the new gameSolution
            // array.
            json.getIntArray("gameSolution", gameSolution = new int[totalMatches]);
            // The remaining arrays are filled in place; their sizes stay fixed at 128 or 256, and
            // the saved lengths came from historyCount and tileCount.
            json.getIntArray("gameHistory", gameHistory);
            json.getBooleanArray("boardState", imageVisibilities);
            json.getByteArray("board", boardTiles);
            json.getByteArray("boardResources", boardData);
            json.getByteArray("boardCopy", boardTilesCopy);
            json.getByteArray("boardResourcesCopy", boardResourcesCopy);
        }
    }

    private String getElapsedTimeText() {
        return ElapsedTimer.formatTime(elapsedMillis);
    }

    private void resumeClock() {
        startClock(elapsedMillis);
    }

    private GameType getGameType() {
        return gameType;
    }

    /**
     * Resumes a saved game by replaying its history and resetting the play state.
     */
    private void resumeSavedGame() {
        replayHistory();
        resetBoardState();
    }

    private int getScore() {
        return score;
    }

    /**
     * Puts the most recently matched tiles back on the board.
     *
     * @param keepSelection {@code true} to keep the selected tiles that are still free,
     *                      {@code false} to clear the selection.
     */
    private void undoMove(boolean keepSelection) {
        int count = historyCount;
        // Nothing happens when no match has been made.
        if (count != 0) {
            remainingMatches++;
            // Pops the newest entry. A packed 0x0509 restores tile 9, then tile 5.
            int match = gameHistory[historyCount = count - 1];
            int[] tileIds = new int[board.getTilesPerMatch()];

            for (int index = 0; index < board.getTilesPerMatch(); index++) {
                int tileId = match & 0xff;
                match >>= 8;
                tileIds[index] = tileId;
                imageVisibilities[tileId] = true;
                board.setTileFree(tileId, true);

                ImageButton button = imageButtons[tileId];
                button.clearAnimation();
                // Any running animation on the tile is cleared and its layer backdrop restored
                // before it shows again.
                button.setBackground(tileBackdrops[buttonBackdrops[tileId]]);
                button.setClickable(true);

                if (gameMode == GameMode.MEMORY) {
                    // Memory mode puts tiles back with their faces hidden.
                    button.setImageAlpha(0);
                }
            }

            // Posted so the views of the returned tiles are restored on a later pass of the UI
            // thread, after this method has finished updating state.
            boardLayout.post(() -> animateHint(tileIds));

            // Chase mode keeps the selected tiles that are still free; the returned tiles may now
            // cover some of them, and those lose their highlight.
            if (keepSelection) {
                int oldCount = selectedCount;
                selectedCount = 0;

                for (int index = 0; index < oldCount; index++) {
                    if (!board.isFree(selectedTiles[index])) {
                        setTileHighlight(selectedTiles[index], false);
                    } else {
                        selectedTiles[selectedCount++] = selectedTiles[index];
                    }
                }
            } else {
                clearSelection();
            }

            // With no match left to take back, the pending chase step is dropped.
            if (gameMode == GameMode.CHASE && historyCount == 0) {
                handler.removeMessages(10);
            }

            // The move count is refreshed at once, while the alpha update for tiles whose free
            // state changed runs 250 ms later.
            hintCount = hintSolver.decodeTiles(board, boardTiles);
            scheduleBoardAnimation(false, true);
            refreshProgressIcon();
        }
    }

    /**
     * Animate the toolbar off screen.
     */
    private void slideToolbarOut() {
        // With ads the toolbar leaves downward, otherwise upward: a 120 px toolbar moves to +120
        // or -120.
        int offset = AppConfig.showAds ? toolbarLayout.getHeight() : -toolbarLayout.getHeight();

        toolbarLayout.animate()
            .translationY(offset)
            .setDuration(500L);
    }

    /**
     * Steps through the four orientations of the board, flipping and inverting in turn.
     */
    private void flipBoard() {
        // Cycles through four states of (flipped, turned): (no, no) to (yes, no) to (yes, yes) to
        // (no, yes) and back to (no, no), changing one flag per tap.
        boolean inverted = isLeftMahjong;

        if (!inverted && !isFlipped) {
            toggleFlip();
        } else if (!inverted) {
            flipOrientation();
        } else if (isFlipped) {
            toggleFlip();
        } else {
            flipOrientation();
        }

        // Rescaling is posted so it runs after the rebuilt views have been added.
        boardLayout.post(() -> scaleBoard());
    }

    private void stopSlideEffect() {}

    /**
     * Shows the first due prompt, or else the first pending task.
     */
    private void runStartupPrompts() {
        // Prompts take priority; scheduled tasks run only when no prompt was shown.
        if (showPromptsIfNeeded()) {
            return;
        }

        if (scheduler.hasDue()) {
            scheduler.runAnyDue();
        }
    }

    private void stopFadeEffect() {}

    /**
     * Stores the game in progress in the shared preferences, or removes
     * the stored game if none is in progress.
     */
    private void saveGameState() {
        // Only a game with at least one move and matches left, not lost, is stored. New,
        // untouched, finished or lost games clear the entry.
        if (historyCount != 0 && remainingMatches != 0
                && gameState != GameState.COMPLETED_GAME_LOST) {
            try {
                // The whole state is serialised on every save; SharedPreferences.apply writes the
                // entry asynchronously.
                savedStatePrefs.edit().putString(savedGameKey, buildGameState().toString()).apply();
            } catch (JSONException e) {
                Log.e(logTag, "saveGameState: Error saving game state JSON file");
            }
        } else {
            clearSavedGame();
        }
    }

    private void clearTileImages() {
        // Used on entering PAUSED so no faces can be studied while the clock is stopped;
        // refreshTileButtons puts them back on exit.
        for (int index = 0; index < tileCount; index++) {
            imageButtons[index].setImageDrawable(null);
        }
    }

    private ExtendedJsonObject buildGameState() throws JSONException {
        // Arrays are cut to their used lengths: tiles to tileCount, the solution to totalMatches
        // and the history to historyCount. parseGameState reads the same keys back.
        ExtendedJsonObject json = new ExtendedJsonObject();
        json.put("gameFsm", gameState.name());
        json.putBooleanArray("boardState", imageVisibilities, tileCount);
        json.putByteArray("board", boardTiles, tileCount);
        json.putByteArray("boardResources", boardData, tileCount);
        json.putByteArray("boardCopy", boardTilesCopy, tileCount);
        json.putByteArray("boardResourcesCopy", boardResourcesCopy, tileCount);
        json.putIntArray("gameSolution", gameSolution, totalMatches);
        json.putIntArray("gameHistory", gameHistory, historyCount);
        json.put("raceTimeSeconds", raceSeconds);
        json.put("elapsedMillis", elapsedMillis);
        json.put("tileMatches", totalMatches);
        json.put("tileMatchesRemaining", remainingMatches);
        json.put("gameHistoryCount", historyCount);
        return json;
    }

    /**
     * Schedules an update of the tile alphas for the tiles whose free state has changed.
     *
     * @param resetLayout whether to treat every free tile as changed.
     * @param updateHints whether to delay the update.
     */
    private void scheduleBoardAnimation(boolean resetLayout, boolean updateHints) {
        // Clearing the last-seen set makes every currently free tile count as changed, since xor
        // with an empty set returns the free set.
        if (resetLayout) changedTiles.clear();

        // Only training on fixed boards and memory mode show free and blocked tiles differently.
        if (isTrainingActive() || gameMode == GameMode.MEMORY) {
            // In memory mode free faces stay hidden at alpha 0 once past STARTING; during
            // STARTING, and outside memory mode, free tiles get full alpha.
            int    glowAlpha = gameMode == GameMode.MEMORY && gameState != GameState.STARTING ? 0 : 255;
            BitSet free      = board.getFreeTiles();
            BitSet show      = (BitSet) changedTiles.clone();

            // The xor keeps tiles whose free state changed: last seen {1, 2} and now {2, 3} give
            // {1, 3}, so tile 1 is dimmed and tile 3 lit.
            show.xor(free);
            changedTiles.clear();
            changedTiles.or(free);

            // show is a clone, so later changes to changedTiles cannot alter the pending update.
            // With updateHints the update waits 250 ms.
            boardLayout.postDelayed(() -> updateTileAlphas(show, free, glowAlpha), updateHints ? 250L : 0L);
        }
    }

    /**
     * Zooms the board to fit the screen if auto scaling is enabled, otherwise resets the zoom.
     */
    private void scaleBoard() {
        if (!isAutoScaleEnabled()) {
            scaleLayout.resetZoom(true);
            return;
        }
        // The fit uses a predicate built on this activity; isTileShown answers true for wall views
        // and, for tiles, only while they have not been matched.
        scaleLayout.zoomToFit(new VisibleTilePredicate(this));
    }

    private boolean isTrainingActive() {
        // Random boards never use training dimming, whatever the setting.
        return trainingMode && !board.isRandom();
    }

    private void showGameTypeDialog(GameType type) {
        // Opens the grid selector with request id 8; its result calls reloadSettings(true), which
        // forces a new board.
        GridSelectorDialog.newInstance(8, type.name()).show(getDialogFragmentManager(), "dialog");
    }

    private void initPlaceholder() {}

    /**
     * Schedules the next chase mode step; the delay grows as fewer matches remain.
     */
    private void scheduleChaseTimer() {
        // Delays in milliseconds, from fewest to most matches remaining.
        int milliseconds[] = { 6000, 7000, 8000, 8500, 8750, 9000, 9250, 9500, 10000, 11000, 12000 };

        // Any pending chase step is replaced, so at most one is queued.
        handler.removeMessages(10);
        if (historyCount != 0) {
            // Remaining matches scaled against 130: 72 left gives 7200 / 130 = 55, bucket 5, a
            // 9000 ms delay; 0 left gives 6000 ms and 130 left gives 12000 ms.
            int percent = remainingMatches * 100 / 130;
            handler.sendEmptyMessageDelayed(10, milliseconds[percent / 10]);
        }
    }

    /**
     * Set the elapsed time value to the given time and update the stopped clock.
     *
     * @param time the new time value
     */
    private void setElapsedMillis(long time) {
        // The clock's base is set so it reads the given time, the text is updated and the clock is
        // left stopped; RUNNING.onEnter starts it again.
        elapsedMillis = time;

        clock.resumeFrom(SystemClock.elapsedRealtime() - time);

        updateTimerText();
        clock.stop();
    }

    /**
     * Applies changed settings, rebuilding the board and starting a new game where needed.
     *
     * @param required {@code true} to force a new board.
     */
    private void reloadSettings(boolean required) {
        SharedPreferences prefs = preferences;
        boolean rebuilt = true;
        // Settings are read fresh each time so dialogs that changed preferences take effect here.
        SoundManager.setEnabled(prefs.getBoolean("sound_required", true));
        gameType = GameType.valueOf(getPreference("game_type", "MAHJONG_GENIUS"));
        GameMode newGameMode = GameMode.valueOf(getPreference("game_mode", "STANDARD"));
        // Saved games are kept per game type and mode, so a change of mode switches to another
        // preference store.
        savedStatePrefs = gameType.getSavedState(this, newGameMode);
        String lastBoardId = gameType.getLastPlayed(this);
        String lastTileSetName = getPreference("tile_set", defaultTileSet);
        String newBack = getPreference("background", "RANDOM");
        boolean newTrainingMode = preferences.getBoolean("training_mode", true);
        boolean sameBackground = newBack.equals(bgKey);
        boolean trainingChanged = newTrainingMode != trainingMode;
        // required forces newBoard, so the board is always reopened and savedGameKey refreshed
        // before restoreGameState reads it.
        boolean newBoard = required || !board.getId().equalsIgnoreCase(lastBoardId);
        boolean sameGameMode = gameMode.equals(newGameMode);
        boolean sameTileSet = tileSet.getName().equalsIgnoreCase(lastTileSetName);

        gameMode = newGameMode;
        trainingMode = newTrainingMode;

        // Only a change of board, tile set or background needs new views and bitmaps.
        if (!newBoard && sameTileSet && sameBackground) {
            rebuilt = false;
        } else {
            clearBoardViews();
            clearBoardBitmaps();

            if (!sameTileSet) {
                // A new tile set frees the old one's bitmaps and updates the view size that board
                // layouts are computed for.
                tileSet.recycle();
                tileSet = TileSet.getTileSet(this, lastTileSetName);
                Board.setViewSize(boardWidth - edgeInsets.horizontalSum(), boardHeight - edgeInsets.verticalSum());
            }

            // savedGameKey, taken from the board hash, keys the stored game in savedStatePrefs.
            savedGameKey = (board = Board.openBoard(this, tileSet, lastBoardId, false)).getHashId();

            SoundManager.loadSounds(this, board.getSoundIds());
            refreshSoundEffects();
            hintSolver = board.createHinter();

            bgKey = newBack;
            updateBackground();

            // A reopened board starts in the normal orientation.
            isLeftMahjong = false;
            isFlipped = false;
            rebuildBoard();
            // The deal order is rebuilt because the number of matches may have changed with the
            // board.
            fillShuffleOrder(totalMatches);
        }

        // A change of training or mode alone starts a new game on the existing views.
        if (required || newBoard || !sameGameMode || !sameTileSet || !sameBackground || trainingChanged) {
            // When the views were rebuilt, rebuildBoard has already run the transition.
            if (!rebuilt) prepareNewGameAnimation();

            // Only a forced reload tries the saved game of the newly selected type and mode;
            // otherwise a fresh deal is made.
            if (required && restoreGameState()) {
                resumeSavedGame();
            } else {
                prepareBoard();
                logLevelStart();
            }

            boardLayout.setVisibility(View.VISIBLE);

            // The board's info message is shown once the new game starts.
            if (newBoard) pendingMessageId = board.getInfoMessage();
        }
    }

    /**
     * Shows or hides the toolbar and timers whenever the game's state changes.
     *
     * @param newState the state being entered
     * @param oldState the previous state, or null
     */
    private void applyStateTransition(GameState newState, GameState oldState) {
        // Compares the feature bits of the two states: RUNNING (7) to PAUSED (0) gives delta 7, so
        // the clock, toolbar and spin handlers all fire; RUNNING to RUNNING_CLOCK_STOPPED (6)
        // gives delta 1 and leaves the toolbar in place.
        int prev  = StateMask.bitsFor(oldState);
        int code  = StateMask.bitsFor(newState);
        int delta = prev ^ code;

        if (0 != delta) {
            if (isSet(delta, StateMask.CLOCK_BIT)) {
                if (isSet(code, StateMask.CLOCK_BIT)) {
                    cancelBonusTimer();
                } else {
                    stopFadeEffect();
                }
            }

            if (isSet(delta, StateMask.MENU_BIT)) {
                if (isSet(code, StateMask.MENU_BIT)) {
                    showToolbarIn();
                } else {
                    slideToolbarOut();
                }
            }

            if (isSet(delta, StateMask.SPIN_BIT)) {
                if (isSet(code, StateMask.SPIN_BIT)) {
                    stopBounceEffect();
                } else {
                    stopSlideEffect();
                }
            }
        }

        // The progress icon is refreshed on every transition, even when no bit changed.
        onBoardChanged();
    }

    /**
     * Reverses the vertical orientation of the board and redraws it. The selected tiles are retained.
     */
    private void flipOrientation() {
        // Same save and restore of the selection as in toggleFlip, since the rebuild drops
        // highlights.
        int save = selectedCount;
        isLeftMahjong ^= true;

        rebuildBoard();
        refreshBoardState();

        selectedCount = save;
        for (int index = 0; index < selectedCount; index++) setTileHighlight(selectedTiles[index], true);
    }

    /**
     * Resets the board views and hints for a new or restored game and enters the starting state.
     */
    private void resetBoardState() {
        // New and restored games start in the normal orientation; the board is rebuilt only when
        // it was turned.
        if (isFlipped || isLeftMahjong) {
            isLeftMahjong = false;
            isFlipped = false;
            rebuildBoard();
        }

        refreshTileButtons();
        // The solver is released and prepared again with the current kinds so its hints and move
        // count match this deal.
        hintSolver.release();
        SoundManager.resetCycle();

        hintSolver.onPrepare(board, boardTiles);
        selectedCount = 0;

        hintCount = hintSolver.decodeTiles(board, boardTiles);

        // Undoes the blinking italic style left by race mode's last seconds.
        timerText.setTextColor(Color.WHITE);
        timerText.setTypeface(null, Typeface.NORMAL);

        // The stored game is removed whenever a game starts or restarts; onPause stores it again
        // once a move has been made.
        clearSavedGame();

        boardLayout.post(() -> scaleBoard());

        // Entering STARTING shows the stopped clock, refreshes tile alphas and queues the
        // automatic start after startDelayMillis.
        GameState.transition(this, gameState, GameState.STARTING);
    }

    /**
     * @return {@code true}, if scaling is enabled in the settings and the current game mode permits it.
     */
    private boolean isAutoScaleEnabled() {
        return preferences.getBoolean("auto_scale", false) && gameMode.supportsAutoScale();
    }

    /**
     * Clear the highlights of the tiles shown by the last hint.
     */
    private void clearHintTiles() {
        // hintTiles packs the hinted indices a byte each; zero means no hint is showing.
        int hint = hintTiles;
        if (hint != 0) {
            for (int index = 0; index < board.getTilesPerMatch(); index++) {
                setTileHighlight(hint & 0xff, false);
                hint >>= 8;
            }
            hintTiles = 0;
        }
    }

    /**
     * Update the board background from the configured background image source.
     */
    private void updateBackground() {
        // The old background is detached before the new one is decoded at the container's current
        // size.
        boardContainer.setBackground(null);

        int maxWidth = boardContainer.getWidth();
        int maxHeight = boardContainer.getHeight();
        Bitmap background;

        // Named backgrounds skip the random path; RANDOM and FADED pick an image.
        if (!bgKey.equals("RANDOM") && !bgKey.equals("FADED")) {
            background = null;
        } else {
            // The board's own picture is tried first, then a random picture from the tile set,
            // then a random entry from the backgrounds list.
            int resId = board.getBackground();

            if (resId == 0) {
                resId = tileSet.pickRandomTile();
            }

            background = BitmapUtils.decodeFitResource(this, resId == 0 ? pickRandomBackground() : resId,
                    maxWidth, maxHeight, Bitmap.Config.ARGB_8888);

            if (bgKey.equals("FADED")) {
                // FADED applies alpha 95 over a fixed colour to the decoded image.
                BitmapUtils.applyAlphaAndBackground(background, 95, 0xFF9F9F9F);
            }
        }

        if (background == null) {
            // A named key resolves to a drawable by name; a failed decode on the RANDOM or FADED
            // path falls back to default_background.
            int resId = !bgKey.equals("RANDOM") && !bgKey.equals("FADED") ?
                resources.getIdentifier(bgKey, "drawable", packageName)
                : R.drawable.default_background;

            background = BitmapUtils.decodeFitResource(this, resId, maxWidth, maxHeight, Bitmap.Config.RGB_565);
        }

        // If every decode failed, the solid fallback colour is used.
        if (background != null) {
            BitmapDrawable drawable = new BitmapDrawable(null, background);
            boardContainer.setBackground(drawable);
        } else {
            boardContainer.setBackground(fallBackBackground);
        }
    }

    private boolean isSelected(int tileId) {
        boolean selected = false;

        // Linear scan over at most tiles-per-match entries, stopping at the first hit.
        for (int index = 0; !selected && index < selectedCount; ++index) {
            selected = tileId == selectedTiles[index];
        }

        return selected;
    }

    /**
     * Shows a tile as selected or restores its normal backdrop.
     *
     * @param tileId the tile index
     * @param highlighted {@code true} to highlight the tile
     */
    private void setTileHighlight(int tileId, boolean highlighted) {
        ImageButton button = imageButtons[tileId];

        if (highlighted) {
            // A highlight always shows the face at full alpha, even in memory mode where faces are
            // otherwise hidden.
            button.setBackground(selectedBackdrop);
            button.setImageAlpha(255);
        } else {
            button.setBackground(tileBackdrops[buttonBackdrops[tileId]]);

            if (gameMode == GameMode.MEMORY) {
                button.setImageAlpha(0);
            }
        }
    }

    private void onGameStarted() {
        // Drops the queued automatic start, since the game has now started, then shows any board
        // info message.
        handler.removeMessages(5);
        refreshProgressIcon();

        showPendingMessage();
    }

    /**
     * Loads the tile images, mirrored or not.
     *
     * @param flipped whether to load a mirrored version of the tiles
     */
    private void loadTileBitmaps(boolean flipped) {
        tiles = null;
        // Mirroring follows isLeftMahjong, the turned orientation, not isFlipped.
        tiles = tileSet.setMirrored(flipped);
    }

    /**
     * Sets the image alpha of each changed tile: free tiles get the given alpha, others are dimmed.
     */
    private void updateTileAlphas(BitSet tileIds, BitSet freeAfter, int glowAlpha) {
        // nextSetBit visits set bits only: {1, 3} visits 1, then 3, then returns -1 and the loop
        // ends.
        for (int tileId = 0; (tileId = tileIds.nextSetBit(tileId)) != -1; ++tileId) {
            imageButtons[tileId].setImageAlpha(freeAfter.get(tileId) ? glowAlpha : fadedAlpha);
        }
    }

    private void refreshAudioSettings() {
        // The intro sound loaded in onCreate is dropped once the game is set up, and the board's
        // effects are checked.
        SoundManager.unloadIntro();
        refreshSoundEffects();
    }

    /**
     * @return true if ads are active and the app was first used more than 15 units of time ago.
     */
    private boolean isRatingPromptDue() {
        if (!trialActive) {
            return false;
        }
        // Due only while the trial is active and more than 15 minutes have passed since firstUsed.
        return TimeUtils.minutesSince(Long.valueOf(preferences.getLong("firstUsed", 0L))) > 15.0F;
    }

    private void onWindowReady() {
        windowReady = true;
        maybeStartGame();
    }

    /**
     * Make the toolbar visible and animate it in from its off-screen position.
     */
    private void showToolbarIn() {
        toolbarLayout.setVisibility(View.VISIBLE);
        // Starts from the same off-screen offset slideToolbarOut uses, then slides to 0 after a
        // 250 ms delay.
        int top = AppConfig.showAds ? toolbarLayout.getHeight() : -toolbarLayout.getHeight();

        toolbarLayout.setTranslationY(top);

        toolbarLayout.animate()
            .setStartDelay(250L)
            .translationY(0.0F)
            .setDuration(500L);
    }

    private void notifyStateListener(boolean hasOverlays) {
        // Called when a help overlay closes; resumes the game state that showPrompt paused.
        gameState.onResume(this);
    }

    /**
     * Show a popup menu attached to the menu button in the toolbar.
     *
     * @param anchor a view that the menu will be attached to
     */
    private void showMenu(View anchor) {
        ArrayList items = new ArrayList<>();
        // LEVEL2 items are game actions, LEVEL1 items in-game actions, FIXED items the overflow
        // entry and exit, and MORE the paid tablet extra.
        ItemPopup.MenuLevel level = ItemPopup.MenuLevel.LEVEL2;
        items.add(new ItemPopup.IconItem(level, R.string.menu_new_game,
                R.drawable.ic_menu_new_game));
        items.add(new ItemPopup.IconItem(level, R.string.menu_restart, R.drawable.ic_menu_restart));

        // The game type entry is offered only while ads have not been removed.
        if (!appFeatures.getAdServingStatus().isAdsRemoved()) {
            items.add(new ItemPopup.IconItem(level, R.string.menu_game_type,
                    R.drawable.ic_menu_game_type));
        }

        items.add(new ItemPopup.IconItem(level, R.string.menu_board_settings,
                R.drawable.ic_menu_board_settings));

        level = ItemPopup.MenuLevel.LEVEL1;
        items.add(new ItemPopup.IconItem(level, R.string.menu_pause, R.drawable.ic_menu_pause));

        // Hint and shuffle appear in the menu only when their toolbar buttons are not visible, as
        // with shuffle on tablets.
        if (hintButton.getVisibility() != View.VISIBLE) {
            items.add(new ItemPopup.IconItem(level, R.string.menu_hint, R.drawable.ic_menu_hint));
        }
        if (shuffleButton.getVisibility() != View.VISIBLE) {
            items.add(new ItemPopup.IconItem(level, R.string.menu_shuffle,
                    R.drawable.ic_menu_shuffle));
        }

        // Best times are offered only for scored modes on boards that keep scores.
        if (gameMode.isScored() && board.hasScores()) {
            items.add(new ItemPopup.IconItem(level, R.string.menu_best_times,
                    R.drawable.ic_menu_best_times));
        }

        ItemPopup.MenuLevel fixed = ItemPopup.MenuLevel.FIXED;
        items.add(new ItemPopup.MoreItem(fixed));

        if (AppConfig.paidEdition && isTablet) {
            items.add(new ItemPopup.IconItem(ItemPopup.MenuLevel.MORE, R.string.menu_extra,
                    R.drawable.ic_menu_extra));
        }

        items.add(new ItemPopup.IconItem(fixed, R.string.menu_exit, R.drawable.ic_menu_exit));

        new ItemPopup(items, this).show(anchor, PopupPlacement.AUTO);
    }

    /**
     * Restores the views of tiles put back on the board.
     *
     * @param tileIds the tile indices involved
     */
    private void animateHint(int[] tileIds) {
        // Lets the solver restore the views of tiles put back on the board, then fits the board to
        // the tiles now shown.
        hintSolver.updateViews(board, imageButtons, tileIds, tileIds.length);
        scaleBoard();
    }

    private void stopBounceEffect() {}

    private boolean isTileShown(View view) {
        // Wall views and other non-button views always count as shown; tiles count only while
        // still on the board.
        if (view instanceof ImageButton) {
            int tileId = board.indexOf(view.getId());
            return imageVisibilities[tileId];
        }
        return true;
    }

    /**
     * @return true if a prompt is now being shown
     */
    private boolean showPromptsIfNeeded() {
        boolean shown = true;
        // The first-appearance tour wins; the auto-scale prompt is offered only while auto scaling
        // is enabled for the current mode.
        if (promptManager.shouldShow("firstAppearance2", 1, null)) {
            showFirstAppearancePrompt();
        } else if (promptManager.shouldShow("promptAutoScale", 1,
                history -> canShowAutoScalePrompt(history))) {
            showAutoScalePrompt();
        } else {
            shown = false;
        }
        return shown;
    }

    private boolean canShowAutoScalePrompt(HelpContext.ConversationRecord history) {
        return isAutoScaleEnabled();
    }

    private void cancelBonusTimer() {
        // Removes message 15, which nothing in this file posts.
        handler.removeMessages(15);
    }

    private void putLevelExtras(Bundle args) {
        // Level name, game type and mode are attached to every level_start event.
        args.putString("level_name", board.getTitle());
        args.putString("game_type", gameType.name());
        args.putString("game_mode", gameMode.name());
    }

    /**
     * Updates the game timer text; race mode shows the time remaining.
     */
    private void updateTimerText() {
        final long elapsed = clock.getElapsed();

        // Race mode counts down: a limit of 300 s with 125,400 ms elapsed gives 125 whole seconds,
        // so 175 is shown.
        if (gameMode == GameMode.RACE) {
            long rem = elapsed / 1000L;
            showTimer(raceSeconds - rem);
        } else {
            timerText.setText(ElapsedTimer.formatTimeHtml(elapsed));
        }
    }

    /**
     * Reloads the tiles and recreates the tile views for the current board and orientation.
     */
    private void rebuildBoard() {
        // Views are dropped before bitmaps are rescaled, so no button still shows a bitmap being
        // replaced.
        clearBoardViews();
        loadBoardBitmaps();
        loadTileBitmaps(this.isLeftMahjong);

        boardLayout.setOnClickListener(this);

        // tileCount is set here, and every loop over tiles depends on it; 144 tiles in pairs give
        // 72 matches.
        totalMatches = (tileCount = board.getTileCount()) / board.getTilesPerMatch();

        // Height left for tiles after the top and bottom insets.
        int availableHeight = boardHeight - edgeInsets.verticalSum();

        // Board dimensions without the padding rows and columns
        int maxRow = board.getRowCount() - 2;
        int maxColumn = board.getColumnCount() - 2;

        Board.TileLayout layout = board.getTileLayout();
        int tileHeight = layout.getTileHeight();
        int tileWidth = layout.getTileWidth();
        int pixelHeight = layout.getPixelHeight();
        int pixelWidth = layout.getPixelWidth();

        BoxSides bounds = layout.getBounds(this.isFlipped, this.isLeftMahjong);
        // Centres the bounds horizontally in the full width and vertically in the height left
        // after insets, then moves them down by the top inset.
        int dx = (boardWidth - bounds.getWidth()) / 2;
        int dy = (availableHeight - bounds.getHeight()) / 2;
        BoxSides insets = edgeInsets;
        dy += insets.top;
        int insetBottom = insets.bottom;
        int originX = dx - bounds.getLeft();
        // Subtracting the bounds' own left and top puts their corner at the centred spot.
        int originY = dy - bounds.getTop();

        BoxSides frame = layout.getFrame();
        int up = frame.top;
        int down = frame.bottom;
        int left, right, spanY, spanX;

        // The mirrored orientation swaps left and right padding, uses the mirrored drawables and
        // runs layer offsets to the left.
        if (this.isFlipped) {
            left = frame.right;
            right = frame.left;
            tileBackdrops = mirroredBackdrops;
            selectedBackdrop = highlightMirrored;
            faceDrawables = flipFaces;
            spanY = layout.getSpanY();
            spanX = -layout.getSpanX();
        } else {
            left = frame.left;
            right = frame.right;
            tileBackdrops = standardBackdrops;
            selectedBackdrop = highlightStandard;
            faceDrawables = normalFaces;
            spanY = layout.getSpanY();
            spanX = layout.getSpanX();
        }

        // Runs the staggered transition on the board layout, if enabled, before the new views are
        // added.
        prepareNewGameAnimation();

        Board.PairIterator pairs = board.new PairIterator(this.isFlipped, this.isLeftMahjong);
        // On random boards odd layers get the tinted backdrop via layer & 1; on fixed boards this
        // is always 0.
        int backDrawable = board.isRandom() ? 1 : 0;
        wallViews.clear();

        while (pairs.hasNext()) {
            GridPosition part = pairs.next();

            int x, y;

            // Turning counts from the far edges: with maxColumn 30, column 4 becomes 26, and rows
            // are reversed the same way.
            if (this.isLeftMahjong) {
                x = (maxColumn - part.getColumn()) * tileWidth / 2 + originX + part.getLayer() * spanX;
                y = originY + (maxRow - part.getRow()) * tileHeight / 2;
            } else {
                x = part.getColumn() * tileWidth / 2 + originX + part.getLayer() * spanX;
                y = originY + part.getRow() * tileHeight / 2;
            }

            // Each layer also shifts by spanY, so stacked tiles show their edges.
            y += part.getLayer() * spanY;

            ViewGroup.MarginLayoutParams lp = new FrameLayout.LayoutParams(pixelWidth, pixelHeight, Gravity.TOP);

            lp.setMargins(x, y, 0, 0);

            // The position's packed id becomes the view id; board.indexOf maps it back to a tile
            // index when the view is tapped.
            int id = part.toArgb();

            if (part.getExtra() == 0) {
                ImageButton button = new ImageButton(this);
                button.setSoundEffectsEnabled(false);
                button.setSaveEnabled(false);
                button.setVisibility(View.VISIBLE);
                button.setId(id);
                button.setScaleType(ImageView.ScaleType.CENTER);
                // Padding from the frame insets the face within the backdrop; it is swapped left
                // to right when mirrored.
                button.setPadding(left, up, right, down);
                button.setOnClickListener(this);

                boardLayout.addView(button, lp);

                int tileIndex = board.indexOf(id);
                // The button and its backdrop choice are stored by tile index, so every per-tile
                // array lines up with board indices.
                int backdrop = part.getLayer() & backDrawable;

                imageButtons[tileIndex] = button;
                buttonBackdrops[tileIndex] = (byte) backdrop;
            } else {
                View view = new View(this);
                view.setSaveEnabled(false);
                view.setVisibility(View.VISIBLE);
                view.setId(id);
                // Walls are plain views with a wall drawable as background, counted from 1.
                view.setBackground(faceDrawables[part.getExtra() - 1]);
                view.setClickable(false);

                boardLayout.addView(view, lp);
                wallViews.add(view);
            }
        }
    }

    /**
     * Randomly shuffles the first count entries of the specified byte array.
     */
    private void shuffleBytes(byte[] values, int count) {
        Random rnd = new Random();
        // Each step swaps position count with a random earlier position, never with itself; count
        // 4 swaps slot 3 with one of slots 0 to 2, then slot 2 with slot 0 or 1, then slots 1 and
        // 0.
        while (count > 1) {
            int index = rnd.nextInt(--count);
            byte swap = values[count];
            values[count] = values[index];
            values[index] = swap;
        }
    }

    private void loadAllBoards() {
        Board.loadAllBoards(this, AppConfig.flavor, resources.getStringArray(R.array.BoardLayouts));
    }

    /**
     * Randomly shuffles the order of the specified int array.
     */
    private void shuffleInts(int[] values) {
        Random rnd = new Random();
        int count = values.length;

        // Same swap scheme as shuffleBytes, over the whole array.
        while (count > 1) {
            int index = rnd.nextInt(--count);
            int swap = values[count];
            values[count] = values[index];
            values[index] = swap;
        }
    }

    /**
     * Reloads the sound effects if the current board uses different ones.
     */
    private void refreshSoundEffects() {
        // Board-specific sounds override the game type's defaults.
        int wonSound  = board.getWonSoundOr(gameType.getWonSoundRes());
        int lostSound = board.getLostSoundOr(gameType.getLostSoundRes());

        // lastWonSoundId and lastLostSoundId hold the two sound ids loaded last. Effects are
        // reloaded only when either one changes.
        if (wonSound != lastWonSoundId || lostSound != lastLostSoundId) {
            SoundManager.unloadEffects();
            SoundManager.loadEffects(this, wonSound, lostSound, gameType.getTickSoundRes());

            lastWonSoundId  = wonSound;
            lastLostSoundId = lostSound;
        }
    }

    /**
     * Rearranges the remaining tiles into a solvable layout.
     */
    private void shuffleRemainingTiles() {
        if (remainingMatches > 0) {
            // Up to 10 requests for a solvable arrangement of the remaining tiles; the loop stops
            // at the first non-null result.
            int tries    = 10;
            int length   = board.getTilesPerMatch();
            int solution[] = null;

            while (tries-- > 0 && (solution = hintSolver.getTileIndices(board, remainingMatches)) == null);

            if (solution != null) {
                int matches[] = new int[remainingMatches * length];
                int trials = 0;

                for (int index = 0; index < tileCount; index++) {
                    if (imageVisibilities[index]) {
                        // Packs kind and image into one int, kind in the high half: kind 12 with
                        // image 12 gives 0x000C000C.
                        matches[trials++] = boardTiles[index] << 16 | boardData[index];
                    }
                }
                // Sorting groups equal kinds together. Tiles leave the board a whole match at a
                // time, so each kind's remaining count is a multiple of tiles per match.
                Arrays.sort(matches);
                shuffleInts(solution);

                for (int match : solution) {
                    for (int pos = 0; pos < length; pos++) {
                        int tileId = match & 0xff;
                        // Values are taken from the end of the sorted array, so each match of the
                        // shuffled solution receives tiles of a single kind, such as two
                        // 0x000C000C values for a pair.
                        int value = matches[--trials];
                        boardTiles[tileId] = (byte) (value >>> 16);
                        boardData[tileId]  = (byte) (value & 0xffff);
                        match >>= 8;
                    }
                }
                // The solver is prepared again with the new kinds before the move count is
                // refreshed.
                hintSolver.onPrepare(board, boardTiles);
                refreshBoardState();
                // Shuffling costs 10 seconds of game time.
                addTimePenalty(10L);

                Notifier.showMessage(this, R.string.message_shuffled, Notifier.Severity.INFO);
                return;
            }
            // Reached only when all 10 tries failed; the board stays unchanged.
            Notifier.showMessage(this, R.string.message_no_shuffle, Notifier.Severity.WARNING);
        }
    }

    /**
     * Sets the playing field margins for the current game type.
     */
    private void updateEdgeInsets() {
        if (gameType == GameType.SHISEN_SHO) {
            // Margins in dp scaled by display density: 16 becomes 32 px at density 2. Shisen Sho
            // gets wider side margins.
            edgeInsets = new BoxSides(12, 16, 12, 12).scaleUniform(display.density);
        } else {
            edgeInsets = new BoxSides(8, 16, 8, 12).scaleUniform(display.density);
        }
    }

    /**
     * Start the game timer from the given elapsed time.
     *
     * @param elapsed the elapsed time in milliseconds
     */
    private void startClock(long elapsed) {
        // The base is set so the clock reads elapsed right away: 42,000 ms gives a base 42 s
        // before now.
        clock.resumeFrom(SystemClock.elapsedRealtime() - elapsed);
        updateTimerText();
        clock.start();
    }

    private void onChaseTimeout() {
        // Each chase step re-arms the timer, then takes back the last match while keeping the
        // selected tiles that are still free.
        if (historyCount != 0) {
            scheduleChaseTimer();
            undoMove(true);
        }
    }

    private void initViews() {
        boardContainer = findViewById(R.id.board_container);
        (scaleLayout = findViewById(R.id.scale_layout)).setEdgeInsets(edgeInsets);
        if (gameType == GameType.SHISEN_SHO) {
            // Shisen Sho boards are never zoomed beyond their natural size.
            scaleLayout.setMaximumScale(1.0F);
        }
        boardLayout = findViewById(R.id.board_layout);
        (toolbarLayout = findViewById(R.id.toolbar)).setVisibility(View.INVISIBLE);
        (menuButton = toolbarLayout.findViewById(R.id.toolbar_menu)).setOnClickListener(this);
        (hintButton = toolbarLayout.findViewById(R.id.toolbar_hint)).setOnClickListener(this);
        (undoButton = toolbarLayout.findViewById(R.id.toolbar_undo)).setOnClickListener(this);
        (shuffleButton = toolbarLayout.findViewById(R.id.toolbar_shuffle)).setOnClickListener(this);
        (flipButton = toolbarLayout.findViewById(R.id.toolbar_flip)).setOnClickListener(this);
        // The flip button is hidden in builds whose variant belongs to Shisen Sho, and shuffle on
        // tablets, where the menu offers it.
        if (AppConfig.flavor.getParent() == GameVariant.SHISEN_SHO) {
            flipButton.setVisibility(View.GONE);
        }
        if (isTablet) {
            shuffleButton.setVisibility(View.GONE);
        }
        progressIcon = findViewById(R.id.progress_icon);
        timerText = findViewById(R.id.timer_text);
        (clock = new ElapsedTimer(this)).resumeFrom(SystemClock.elapsedRealtime());
        updateTimerText();
        overlayContainer = findViewById(R.id.overlay_container);
        // Without an active trial the ad overlay container is hidden.
        if (!trialActive) {
            overlayContainer.setVisibility(View.GONE);
        }
    }

    private void maybeStartGame() {
        // Both onResume and onWindowReady call this; the game is built only once both have
        // happened and nothing has been set up yet.
        if (gameState == GameState.UNINITIALISED && isResumed && windowReady) {
            initializeGame();
        }
    }

    /**
     * Respond to clicks on the toolbar buttons, the board and the tiles.
     *
     * @param clickedView the view that was clicked on by the user
     */
    private void handleButtonClick(View clickedView) {
        if (clickedView == null) return;

        int viewId = clickedView.getId();

        // Any tap clears a hint still on screen before it is handled.
        clearHintTiles();

        if (viewId == R.id.toolbar_hint) {
            clearSelection();

            // In memory mode a hint reveals all free faces for a while instead of highlighting one
            // match.
            if (gameMode == GameMode.MEMORY) {
                GameState.transition(this, gameState, GameState.RUNNING_MEMORY_HINT);
            } else if (hintSolver.isReady()) {
                // The solver returns one match packed a byte per tile; each tile is highlighted
                // and message 13 clears them after 2 s.
                int hint = hintSolver.getTileCount(board);
                hintTiles = hint;

                for (int index = 0; index < board.getTilesPerMatch(); index++) {
                    int tileId = hint & 0xff;
                    hint >>= 8;

                    setTileHighlight(tileId, true);
                }

                handler.sendEmptyMessageDelayed(13, 2000L);
            }
        } else if (viewId == R.id.toolbar_undo) {
            // Undo from the toolbar always drops the selection.
            if (historyCount > 0) undoMove(false);
        } else if (viewId == R.id.toolbar_flip) {
            hintSolver.reset();
            flipBoard();
        } else if (viewId == R.id.toolbar_shuffle) {
            shuffleRemainingTiles();
        } else if (viewId == R.id.toolbar_menu) {
            showMenu(clickedView);
        } else if (viewId == R.id.board_layout) {
            // A tap on empty board space clears the selection.
            clearSelection();
        } else {
            // Every other id is a tile button.
            handleTileTap(clickedView);
        }
    }

    /**
     * Fill the shuffle order with tile kinds for the given number of matches.
     * Kinds 126 and 127 are wildcards filled from the shuffle sets.
     *
     * @param tilesCount the number of matches in the game.
     */
    private void fillShuffleOrder(int tilesCount) {
        // Entries before this position are skipped for small boards.
        int shuffleStart = 9;

        // Seventy-two kinds in deal order; every kind, including the wildcards 126 and 127,
        // appears exactly twice.
        byte[] rawShuffle = new byte[]{
            0,  1,  2,  3,  4,  5,  6,  7,  8,
            127, 126,
            9,  10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 30, 31, 32, 33, 33, 32,
            31, 30, 29, 28, 27, 26, 25, 24, 23,
            22, 21, 20, 19, 18, 17, 16, 15, 14,
            13, 12, 11, 10,  9, 126, 127, 8,
            7,  6,  5,  4,  3,  2,  1,  0
        };

        // Boards with tiles taller than 60 px or more than 63 matches use the table from its
        // start; otherwise the first nine kinds are skipped, so 63 matches take entries 9 to 71.
        if (board.getTileLayout().getPixelHeight() > 60 || tilesCount > 63) {
            shuffleStart = 0;
        }

        int arrayIndex = 0;

        // More than 72 matches repeat the table from its start: 100 matches copy 72 entries, then
        // 28 more.
        while (tilesCount > 0) {
            int length = Math.min(tilesCount, 72);
            System.arraycopy(rawShuffle, shuffleStart, shuffleOrder, arrayIndex, length);
            tilesCount -= length;
            arrayIndex += length;
            shuffleStart = 0;
        }
    }

    /**
     * Starts the transition animation of the playing field, if enabled.
     */
    private void prepareNewGameAnimation() {
        // The animation and its sound run only when the feature flag is on in the preferences.
        if (FeatureFlag.ANIMATE_TRANSITION.isEnabled(preferences)) {
            StaggeredTransitions.applyStaggered(boardLayout);
            scheduleSound(SoundManager.Sound.NEW_GAME, 200L);
        }
    }

    /**
     * Adds a time penalty to the game timer.
     *
     * @param seconds the number of seconds to add
     */
    private void addTimePenalty(long seconds) {
        // Stops the clock while capturing its time, adds the penalty and restarts: 42,000 ms plus
        // 10 s resumes at 52,000 ms.
        resetClock(false);
        startClock(elapsedMillis += seconds * 1000L);
    }

    /**
     * Removes a group of matching tiles from the board and records it in the history.
     *
     * @param tileIds the matched tile indices
     * @param length the number of matched tiles
     */
    private void applyMatch(int[] tileIds, int length) {
        int stepIndex = 0;

        for (int index = 0; index < length; ++index) {
            int tileId = tileIds[index];
            imageVisibilities[tileId] = false;
            board.setTileFree(tileId, false);
            imageButtons[tileId].setClickable(false);
            // Packs indices a byte each, the last tile lowest: matching tile 5 and then tile 9
            // gives (5 << 8) | 9 = 0x0509.
            stepIndex = stepIndex << 8 | tileId;
            // Removed tiles are cleared from the last-seen set so they drop out of the xor and are
            // not given an alpha again.
            changedTiles.clear(tileId);
        }

        remainingMatches--;

        // History holds one entry per match made, and undoMove pops them in reverse order.
        gameHistory[historyCount++] = stepIndex;
        hintSolver.layoutViews(board, imageButtons, tileIds, length);
        scaleBoard();

        hintCount = hintSolver.decodeTiles(board, boardTiles);
        scheduleBoardAnimation(false, true);

        // The tick plays only while the game goes on and moves remain.
        if (remainingMatches > 0 && hintCount > 0) {
            SoundManager.playNextTick();
        }

        // The chase timer starts with the first match; later matches leave the running timer
        // alone.
        if (gameMode == GameMode.CHASE && 1 == historyCount) {
            scheduleChaseTimer();
        }
    }

    /**
     * Stops the game timer and optionally resets it to zero.
     *
     * @param clear {@code true} to clear or {@code false} to keep the current time value.
     */
    private void resetClock(boolean clear) {
        // The clock always stops; clear also zeroes the time and the display, while otherwise the
        // time reached is kept in elapsedMillis.
        clock.stop();

        if (clear) {
            elapsedMillis = 0L;
            clock.resumeFrom(SystemClock.elapsedRealtime());
            updateTimerText();
        } else {
            elapsedMillis = clock.getElapsed();
        }
    }

    /**
     * Switches to or from the christmas tile set when the theme setting has changed.
     */
    private void checkThemeChange() {
        // Acts only when the xmas_theme setting differs from what was last applied, then flips the
        // flag.
        if (christmasTheme != preferences.getBoolean("xmas_theme", false)) {
            boolean wasChristmas = christmasTheme;
            christmasTheme = !wasChristmas;

            if (!wasChristmas) {
                setSeasonalTileSet("christmas");
            } else {
                resetTileSetPreference();
            }
        }
    }

    /**
     * Shows or hides the next free visible tile from the given index on; each step
     * posts a message for the next tile. Hiding the last tile returns to the running state.
     */
    private void animateTilesStep(int start, boolean visible) {
        while (start < tileCount && (!imageVisibilities[start] || !board.isFree(start))) ++start;

        // Walks to the next visible free tile, sets its alpha and queues the step after it 10 ms
        // later: free tiles 2 and 5 show 2, then 5, then the walk ends.
        if (start < tileCount) {
            imageButtons[start].setImageAlpha(visible ? 255 : 0);

            Message message = handler.obtainMessage(visible ? 3 : 4);
            message.arg1 = start + 1;

            handler.sendMessageDelayed(message, 10L);
        } else if (!visible) {
            // Hiding the last face ends the memory hint by returning to RUNNING.
            GameState.transition(this, gameState, GameState.RUNNING);
        }
    }

    /**
     * Handles a click on a tile: selects, deselects or matches it.
     *
     * @param view the tile view
     */
    private void handleTileTap(View view) {
        int tileId = board.indexOf(view.getId());

        // Tapping a blocked tile drops the whole selection.
        if (!board.isFree(tileId)) {
            clearSelection();
        } else if (isSelected(tileId)) {
            deselectTile(tileId);
        } else {
            // The first selected tile sets the kind. Another tile joins only while the selection
            // is not full, if it has the same kind and board.canMatch allows the pair.
            if (selectedCount != 0 && selectedCount < board.getTilesPerMatch()
                    && boardTiles[tileId] == boardTiles[selectedTiles[0]] && canMatch(tileId)) {
                selectedTiles[selectedCount++] = tileId;
                setTileHighlight(tileId, true);

                // Once the selection is full, the solver gets a final check before the match is
                // applied.
                if (selectedCount == board.getTilesPerMatch() && hintSolver.drawTile(board, selectedTiles, selectedCount)) {
                    applyMatch(selectedTiles, selectedCount);
                    // The selection is emptied without unhighlighting, since the matched tiles are
                    // now hidden.
                    selectedCount = 0;

                    if (0 == remainingMatches) {
                        GameState.transition(this, gameState, GameState.COMPLETED);
                        // Pending messages are cancelled after the transition, so the won sound
                        // scheduled below is not removed.
                        cancelPendingMessages();

                        if (gameMode.isScored()) {
                            // Scored modes record the time in whole seconds; the returned score is
                            // used by the end dialog and sharing.
                            score = board.addScore(this, elapsedMillis / 1000L);
                        }

                        if (!gameMode.isUnlocked()) {
                            // The unlock lives on the enum constant, so it lasts while the process
                            // runs.
                            gameMode.unlock();
                        }

                        if (!trainingMode && !ratingShown) {
                            ratingShown = true;
                        }

                        (gameMode.isScored() ?
                            EndGameDialog.newInstance(1, FeatureFlag.FB_SHARE.isEnabled(preferences), board.getDisplayName(),
                                getElapsedTimeText(), getScore()) :
                            GameSelectDialogFragment.newInstance(1, FeatureFlag.FB_SHARE.isEnabled(preferences), board.getDisplayName(),
                                getElapsedTimeText()))
                            .show(getDialogFragmentManager(), "dialog");

                        scheduleSound(SoundManager.Sound.GAME_WON, 200L);
                        return;
                    }
                    refreshProgressIcon();

                    // A board with matches left but no available move gets a warning; the player
                    // can shuffle or undo.
                    if (0 == hintCount) {
                        Notifier.showMessage(this, R.string.message_no_moves,
                                Notifier.Severity.WARNING);
                    }
                    return;
                }
                // The tile joined the selection but no match was made yet, or the final check
                // failed; a full selection that failed is replaced on the next tap.
                SoundManager.playSoundIndex(0);
                return;
            }
            // A tile of another kind, or one that cannot pair, starts a new selection of its own.
            clearSelection();
            selectedTiles[selectedCount++] = tileId;
            setTileHighlight(tileId, true);
            SoundManager.playSoundIndex(0);
        }
    }

    /**
     * Deals a new solvable layout: each match of the solution gets a tile kind from the shuffle order.
     */
    private void shuffleBoardLayout() {
        // The deal starts from the full board, with every tile visible.
        board.computeFreeTiles();

        Arrays.fill(imageVisibilities, true);

        byte[] baseIndices1 = shuffleSetA;
        // The wildcard image sets are static, so shuffling them in place carries their order over
        // to later deals.
        shuffleBytes(baseIndices1, baseIndices1.length);

        byte[] baseIndices2 = shuffleSetB;
        shuffleBytes(baseIndices2, baseIndices2.length);

        boolean calculated = false;

        while (!calculated) {
            // A fresh solvable order of matches, each packed a byte per tile.
            gameSolution = hintSolver.getTileIndices(board, totalMatches);

            if (gameSolution == null) {
                continue;
            }

            // Shuffling only the first totalMatches entries decides which kind each solution match
            // gets.
            shuffleBytes(shuffleOrder, totalMatches);

            int count = board.getTilesPerMatch();
            int ref1 = 0, ref2 = 0, resource;

            for (int index = 0; index < totalMatches; ++index) {
                byte match = shuffleOrder[index];

                int tilePair = gameSolution[index];

                for (int j = 0; j < count; ++j) {
                    int tileId = tilePair & 0xff;
                    tilePair >>= 8;

                    // Wildcard kinds take images in turn from their set: with pairs, the first 127
                    // match gets images A[0] and A[1] and the next one A[2] and A[3]. The tiles
                    // keep kind 127 in boardTiles, so they still match.
                    switch (match) {
                        case 126:
                            resource = baseIndices2[ref2];
                            ref2 = (ref2 + 1) % baseIndices2.length;
                            break;

                        case 127:
                            resource = baseIndices1[ref1];
                            ref1 = (ref1 + 1) % baseIndices1.length;
                            break;

                        default:
                            resource = match;
                            break;
                    }

                    // boardTiles holds the kind used for matching and boardData the image actually
                    // drawn.
                    boardData[tileId] = (byte) resource;
                    boardTiles[tileId] = match;
                }
            }

            calculated = true;
        }

        // Keeps the dealt layout for restartGame. boardTilesCopy mirrors boardTiles and
        // boardResourcesCopy mirrors boardData, and restartGame copies them back in that same
        // pairing.
        System.arraycopy(boardTiles, 0, boardTilesCopy, 0, 256);
        System.arraycopy(boardData, 0, boardResourcesCopy, 0, 256);
    }

    private void prepareBoard() {
        // Deals first, then resets the counters, the time limit and the views for a fresh game.
        shuffleBoardLayout();

        if (gameMode == GameMode.RACE) raceSeconds = board.getTargetScore();

        remainingMatches = totalMatches;
        historyCount = 0;
        elapsedMillis = 0L;
        resetBoardState();
        adManager.loadAd();
    }

    private void logLevelStart() {
        Bundle params = new Bundle();
        putLevelExtras(params);
        Analytics.getInstance(this).logEvent("level_start", params);
    }

    /**
     * Scales the tile set to the board's tile layout and creates the backdrop and wall drawables.
     */
    private void loadBoardBitmaps() {
        clearBoardBitmaps();

        Board.TileLayout layout = board.getTileLayout();

        // The tile set is rescaled to this board's tile size before any drawable is made from it.
        tileSet.rescale(layout.getPixelWidth(), layout.getPixelHeight(), layout.getMarginX(), layout.getMarginY());

        tiles = tileSet.getCurrentTiles();

        // Two backdrop drawables per orientation, so tinting slot 1 leaves slot 0 plain.
        standardBackdrops[0] = new BitmapDrawable(resources, tileSet.getScaledBackground());
        standardBackdrops[1] = new BitmapDrawable(resources, tileSet.getScaledBackground());

        mirroredBackdrops[0] = new BitmapDrawable(resources, tileSet.getMirroredBackground());
        mirroredBackdrops[1] = new BitmapDrawable(resources, tileSet.getMirroredBackground());

        // The second backdrop is tinted for alternate layers
        LightingColorFilter backFilter = new LightingColorFilter(tileSet.getBackgroundColor(), 1);
        standardBackdrops[1].setColorFilter(backFilter);
        mirroredBackdrops[1].setColorFilter(backFilter);

        highlightStandard = new BitmapDrawable(resources, tileSet.getScaledSecondary());
        highlightMirrored = new BitmapDrawable(resources, tileSet.getMirroredSecondary());

        Bitmap[] walls = tileSet.getScaledWalls();
        Bitmap[] mirroredWalls = tileSet.getMirroredWalls();
        int index;

        // One wall drawable per wall bitmap, in both orientations.
        for (index = 0; index < walls.length; index++) {
            normalFaces[index] = new BitmapDrawable(resources, walls[index]);
            flipFaces[index] = new BitmapDrawable(resources, mirroredWalls[index]);
        }

        // Slots without their own bitmap reuse slot 0: with one wall bitmap, slots 1 and 2 both
        // take it.
        for (; index < normalFaces.length; ++index) {
            normalFaces[index] = normalFaces[0];
            flipFaces[index] = flipFaces[0];
        }
    }

    private void pauseClock() {
        resetClock(false);
    }

    /**
     * Show the time remaining for race mode; the last ten seconds tick and blink.
     *
     * @param seconds the seconds remaining.
     */
    private void showTimer(long seconds) {
        // The tick sound plays on every update in the last ten seconds, including zero.
        if (seconds <= 10L) SoundManager.playSound(SoundManager.Sound.TICK_TOCK);

        if (seconds <= 10L && seconds != 0L) {
            // Even seconds show in the timer colour and odd ones in white, both italic, so the
            // text blinks: 8 is coloured, 7 white.
            if ((seconds & 1L) == 0L) {
                timerText.setTextColor(resources.getColor(R.color.timer_text));
                timerText.setTypeface(null, Typeface.ITALIC);
            } else {
                timerText.setTextColor(Color.WHITE);
                timerText.setTypeface(null, Typeface.ITALIC);
            }
        } else {
            timerText.setTextColor(Color.WHITE);
            timerText.setTypeface(null, Typeface.NORMAL);
        }

        timerText.setText(ElapsedTimer.formatTimeHtml(seconds * 1000L));
    }

    /**
     * Checks whether the tile can be matched with the first selected tile.
     *
     * @param currentTile the tile index to test against the current selection
     * @return {@code true} if a valid match can be made; {@code false} otherwise
     */
    private boolean canMatch(int currentTile) {
        boolean canMatch = board.canMatch(selectedTiles[0], currentTile);

        // Random boards also ask the solver: the candidate is written into the next free slot, and
        // the first two slots are checked.
        if (canMatch && board.isRandom()) {
            selectedTiles[selectedCount] = currentTile;
            canMatch = hintSolver.drawTile(board, selectedTiles, 2);
        }

        return canMatch;
    }

    /**
     * Pause the game and hide the menu.
     */
    private void pauseGame() {
        // The solver may be missing if pausing comes before initializeGame.
        if (hintSolver != null) {
            hintSolver.reset();
        }
        hideMenuIfShown();
        GameState.transition(this, gameState, GameState.PAUSED);
    }

    /**
     * Replaces the default tile set with a seasonal one, remembering the preferred tile set.
     */
    private void setSeasonalTileSet(String themeKey) {
        String tile = getPreference("tile_set", getString(R.string.default_tile_set));
        SharedPreferences.Editor edit = preferences.edit();

        // The tile set in use is remembered only once, so repeated seasonal switches keep the
        // first choice.
        if (!preferences.contains("preferred_tile_set")) {
            edit.putString("preferred_tile_set", tile);
        }

        // Swaps the first oriental or olympics in the name for the theme key: oriental_large
        // becomes christmas_large.
        edit.putString("tile_set", tile.replaceFirst("oriental|olympics", themeKey));
        edit.apply();
    }

    private void showAutoScalePrompt() {
        ArrayList steps = new ArrayList<>();
        PopupPlacement placement = PopupPlacement.NONE;
        steps.add(new HelpStep(R.string.help_auto_scale_1, boardLayout, 0.0F, placement));
        steps.add(new HelpStep(R.string.help_auto_scale_2, boardLayout, 0.0F, placement));
        steps.add(new HelpStep(R.string.help_auto_scale_3, boardLayout, 0.0F, placement));
        steps.add(new HelpStep(R.string.help_auto_scale_4, boardLayout, 0.0F, placement));

        // The overlay waits 2 s before it appears.
        HelpOverlay overlay = new HelpOverlay(1, steps);
        overlay.startDelay = 2000L;
        showPrompt(overlay, "promptAutoScale");
    }

    /**
     * Clear the list of selected tiles.
     */
    private void clearSelection() {
        // Unhighlights from the newest entry down, ending with a count of zero.
        while (selectedCount > 0) {
            setTileHighlight(selectedTiles[--selectedCount], false);
        }
    }

    private void showPrompt(HelpOverlay display, String... triggers) {
        // The game state is paused while help shows; notifyStateListener resumes it when the
        // overlay closes.
        gameState.onPause(this);
        promptManager.show(display, boardLayout, hasOverlays -> notifyStateListener(hasOverlays), triggers);
    }

    /**
     * @return {@code true} if the menu was hidden, or {@code false} otherwise.
     */
    private boolean hideMenuIfShown() {
        return ItemPopup.dismissCurrent();
    }

    /**
     * Show prompts when the icons on the toolbar are first seen.
     */
    private void showFirstAppearancePrompt() {
        ArrayList steps = new ArrayList<>();
        PopupPlacement none = PopupPlacement.NONE;
        steps.add(new HelpStep(R.string.help_board_intro, boardLayout, 0.0F, none));
        PopupPlacement auto = PopupPlacement.AUTO;
        steps.add(new HelpStep(R.string.help_progress, progressIcon, 0.0F, auto));
        steps.add(new HelpStep(R.string.help_timer, timerText, 0.0F, auto));
        steps.add(new HelpStep(R.string.help_flip, flipButton, 0.0F, auto));
        steps.add(new HelpStep(R.string.help_hint, hintButton, 0.0F, auto));
        steps.add(new HelpStep(R.string.help_shuffle, shuffleButton, 0.0F, auto));
        steps.add(new HelpStep(R.string.help_undo, undoButton, 0.0F, auto));
        steps.add(new HelpStep(R.string.help_menu, menuButton, 0.0F, auto));
        steps.add(new HelpStep(R.string.help_board_outro, boardLayout, 0.0F, none));

        HelpOverlay displayItem = new HelpOverlay(1, steps);
        displayItem.startDelay = 2500L;
        // Both keys are passed as triggers for this tour.
        showPrompt(displayItem, "firstAppearance2", "promptAutoScale");
    }

    /**
     * Display the pending board message, if any.
     */
    private void showPendingMessage() {
        int messageId = this.pendingMessageId;
        // Shown once, then cleared.
        if (messageId != 0) {
            Notifier.showMessage(this, messageId, Notifier.Severity.INFO);
            this.pendingMessageId = 0;
        }
    }

    /**
     * Shows the progress icon for the number of available moves (at most ten).
     */
    private void updateProgressIcon() {
        // Capped at the last icon: 14 available moves shows the icon for 10.
        int imageId = Math.min(hintCount, 10);
        progressIcon.setImageResource(progressIconIds[imageId]);
    }

    @Override
    public void onItemClicked(ItemPopup.MenuItem item) {
        int id = item.getId();
        if (id == R.string.menu_pause) {
            pauseGame();
            Notifier.showMessage(this, R.string.message_paused, Notifier.Severity.INFO);
        } else if (id == R.string.menu_shuffle) {
            shuffleRemainingTiles();
        } else if (id == R.string.menu_undo) {
            undoMove(false);
        } else if (id == R.string.menu_hint) {
            // Same hint handling as the toolbar button.
            clearSelection();
            if (gameMode == GameMode.MEMORY) {
                GameState.transition(this, gameState, GameState.RUNNING_MEMORY_HINT);
            } else if (hintSolver.isReady()) {
                int hint = hintSolver.getTileCount(board);
                hintTiles = hint;
                for (int index = 0; index < board.getTilesPerMatch(); index++) {
                    int tileId = hint & 0xff;
                    hint >>= 8;
                    setTileHighlight(tileId, true);
                }
                handler.sendEmptyMessageDelayed(13, 2000L);
            }
        } else if (id == R.string.menu_flip) {
            hintSolver.reset();
            flipBoard();
        } else if (id == R.string.menu_new_game) {
            startNewGame();
        } else if (id == R.string.menu_restart) {
            restartGame();
        } else if (id == R.string.menu_game_type) {
            // Dialog choices pause the game first; onDialogShown, onDialogResult and
            // onDialogDismissed pause and resume the state.
            pauseGame();
            showGameTypeDialog(getGameType());
        } else if (id == R.string.menu_board_settings) {
            pauseGame();
            BoardSettingsDialog.newInstance(23).show(getDialogFragmentManager(), "dialog");
        } else if (id == R.string.menu_best_times) {
            pauseGame();
            ChoiceDialog.newInstance(13, board.getId()).show(getDialogFragmentManager(), "dialog");
        } else if (id == R.string.menu_show_ad) {
            if (adManager.isBannerReady()) {
                adManager.openAdInspector();
            }
        } else if (id == R.string.menu_exit) {
            finish();
        }
    }

    @Override
    public void onDialogResult(int requestId, Bundle args) {
        // Every dialog result resumes the game state before acting on it.
        gameState.onResume(this);
        // Request 1 is the end-of-game dialog: new game or restart.
        if (requestId == 1) {
            if (args.getBoolean("newGame", false)) {
                startNewGame();
            } else if (args.getBoolean("restartGame", false)) {
                restartGame();
            }
        } else if (requestId == 2 || requestId == 6) {
            if (args.getBoolean("yes", false)) {
                startNewGame();
            } else if (args.getBoolean("no", false)) {
                restartGame();
            }
        } else if (requestId == 8) {
            // Request 8 comes from the game type selector and forces a new board.
            reloadSettings(true);
        } else if (requestId == 10) {
            // Request 10 is the quit dialog.
            if (args.containsKey("yes")) {
                finish();
            }
        } else if (requestId == 16) {
            // Request 16 is the entitlement dialog; dontAsk stops its scheduled task.
            if (args.getBoolean("dontAsk", false)) {
                scheduler.cancelTask(1000);
            }
        } else if (requestId == 23) {
            // Request 23 is board settings; the board is reloaded only if the tile set changed.
            String tileSetName = preferences.getString("tile_set", "");
            if (!tileSet.getName().equalsIgnoreCase(tileSetName)) {
                reloadSettings(false);
            }
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_mahjong;
    }

    void clearBoardBitmaps() {
        // Drops every reference to the scaled bitmaps and drawables so the next load starts empty.
        tiles = null;
        standardBackdrops[1] = null;
        standardBackdrops[0] = null;
        mirroredBackdrops[1] = null;
        mirroredBackdrops[0] = null;
        highlightStandard = null;
        highlightMirrored = null;

        for (int index = 0; index < normalFaces.length; index++) {
            normalFaces[index] = null;
            flipFaces[index] = null;
        }

        tileBackdrops = null;
        selectedBackdrop = null;
        faceDrawables = null;
    }

    /**
     * Sets up the board once the board layout has been measured, then restores
     * the previous game or starts a new one.
     */
    public void initializeGame() {
        // A queued retry is removed first, so at most one waits at any time.
        handler.removeMessages(1);
        if (initStage == 1) {
            // Before the layout has been measured, the method retries every 10 ms through message
            // 1.
            if (boardHeight == 0 && boardLayout.getHeight() == 0) {
                handler.sendEmptyMessageDelayed(1, 10L);
            } else {
                // The size is taken only once; after that the stored size is reused.
                if (boardHeight == 0) {
                    boardWidth = boardLayout.getWidth() - (boardLayout.getPaddingLeft() + boardLayout.getPaddingRight());
                    int height = boardLayout.getHeight() - (boardLayout.getPaddingTop() + boardLayout.getPaddingBottom());
                    boardHeight = height;
                    // Paid builds lay out landscape and ad builds portrait: a paid 1080x1700 area
                    // becomes 1700 wide and 1080 high.
                    if (AppConfig.paidEdition && boardWidth < height || AppConfig.showAds && boardWidth > height) {
                        int width = boardWidth;
                        boardWidth = height;
                        boardHeight = width;
                    }
                }
                // As in reloadSettings, the available size is set before the board is opened.
                tileSet = TileSet.getTileSet(this, getPreference("tile_set", defaultTileSet));
                Board.setViewSize(boardWidth - edgeInsets.horizontalSum(), boardHeight - edgeInsets.verticalSum());
                board = Board.openBoard(this, tileSet, gameType.getLastPlayed(this), false);
                bgKey = getPreference("background", "RANDOM");
                trainingMode = preferences.getBoolean("training_mode", true);
                SoundManager.loadSounds(this, board.getSoundIds());
                hintSolver = board.createHinter();
                updateBackground();
                boardLayout.setVisibility(View.VISIBLE);
                rebuildBoard();
                fillShuffleOrder(totalMatches);

                GameState state = savedGameState;
                // Memory-hint and clock-stopped states come back as RUNNING.
                if (state == GameState.RUNNING_MEMORY_HINT || state == GameState.RUNNING_CLOCK_STOPPED) {
                    savedGameState = GameState.RUNNING;
                }

                // A game from the instance bundle resumes in the state it was in; otherwise a
                // stored game is tried, and failing that a new deal.
                if (savedGameState != GameState.UNINITIALISED) {
                    if (savedGameState == GameState.STARTING) {
                        // Restoring into STARTING keeps the board info message, which
                        // onGameStarted shows.
                        pendingMessageId = board.getInfoMessage();
                    }
                    replayHistory();
                    // The new hint solver takes the restored tiles, as resetBoardState does.
                    hintSolver.onPrepare(board, boardTiles);
                    refreshBoardState();
                    // The clock shows the restored time, stopped; entering a running state starts
                    // it.
                    setElapsedMillis(elapsedMillis);
                    GameState.transition(this, gameState, savedGameState);
                } else {
                    pendingMessageId = board.getInfoMessage();
                    if (restoreGameState()) {
                        resumeSavedGame();
                    } else {
                        prepareBoard();
                    }
                }

                // Sound settings are applied on a later pass of the UI thread.
                handler.post(() -> refreshAudioSettings());
                scheduler.onStart();
                // After a restore from a bundle the startup prompts are skipped.
                if (!wasRestored) {
                    runStartupPrompts();
                }
                // Further calls, from onResume or queued retries, do nothing.
                initStage = -1;
            }
        }
    }

    /**
     * Tests if the specified flag bit is set on a bit mask.
     *
     * @param state the bit mask to test
     * @param mask  the flag bit to test on the mask
     * @return {@code true} if the specified bit is set; {@code false} otherwise
     */
    boolean isSet(int state, int mask) {
        // True only when every bit of mask is set: isSet(6, 4) is true and isSet(6, 1) false.
        return mask == (state & mask);
    }

    /**
     * Shares a summary of the finished game.
     *
     * @return {@code true} if the game was shared.
     */
    public boolean shareScreenshot() {
        boolean shared = false;
        FeatureFlag feature = FeatureFlag.FB_SHARE;
        if (feature.isEnabled(preferences)) {
            String title = getShareTitle();
            String typeName = getGameType().getTitle(this);
            // Standalone builds use the fuller subject text.
            String subject = resources.getString(AppConfig.flavor.isStandalone()
                    ? R.string.share_subject_full : R.string.share_subject, title, typeName);
            // A score of zero selects the best-time message.
            String message = resources.getString(getScore() == 0
                    ? R.string.share_message_best_time : R.string.share_message,
                    getBoard().getDisplayName(), getElapsedTimeText(), currentGameMode().getTitle());
            Bitmap bitmap = createShareBitmap();
            // The share flag's value picks photo or story sharing.
            shared = feature.matchesValue(preferences, "photo") ?
                    sharePhoto(bitmap, subject, message) : shareStory(bitmap, subject, message);
        }
        return shared;
    }

    @Override
    public boolean handleMessage(Message message) {
        boolean handled = true;
        // 1 retries setup, 3 and 4 show and hide memory faces, 5 starts a waiting game, 10 is a
        // chase step, 13 clears a hint, 16 is the idle pause, 17 a delayed sound and 18 an
        // interstitial attempt.
        switch (message.what) {
            case 1:
                initializeGame();
                break;
            case 2:
                break;
            case 3:
                animateTilesStep(message.arg1, true);
                break;
            case 4:
                animateTilesStep(message.arg1, false);
                break;
            case 5:
                // Clicking with no view lets STARTING move to RUNNING without acting on a tile.
                gameState.onClick(this, null);
                break;
            case 10:
                onChaseTimeout();
                break;
            case 13:
                clearHintTiles();
                break;
            case 16:
                pauseGame();
                break;
            case 17:
                playSoundEffectNow((SoundManager.Sound) message.obj);
                break;
            case 18:
                handler.removeMessages(18);
                // Shows the interstitial only during a running game, with no help overlay and no
                // banner; otherwise it retries every second.
                if (!idleEnabled && !promptManager.isHelpActive() && !Banner.isShowing()) {
                    if (isRatingPromptDue()) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            // A black foreground covers the board while the ad shows;
                            // AdListener.onAdClosed removes it.
                            boardContainer.setForeground(new ColorDrawable(Color.BLACK));
                        }
                        adManager.showInterstitial(this, preferences.getBoolean("immersive", false));
                    }
                    break;
                }
                // Try again while a game is not running or an overlay is showing
                handler.sendEmptyMessageDelayed(18, 1000L);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public void onDialogShown(int requestId) {
        // Any dialog pauses the game state and closes the menu.
        gameState.onPause(this);
        hideMenuIfShown();
    }

    @Override
    public void onItemsChanged(Collection tasks) {}

    @Override
    public View makeView() {
        // Timer-style text view: white, centred at the top, sized from resources.
        TextView view = new TextView(this);
        view.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.timer_text_size));
        return view;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The window is set to 32-bit colour.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open menu.
        if (hideMenuIfShown()) {
            return;
        }
        // No state overrides handlesBack, so back always pauses and asks to quit with request 10.
        if (!gameState.handlesBack(this)) {
            pauseGame();
            AlertDialogFragment.newInstance(10, R.string.title_quit_game, R.string.dialog_quit_game, 0,
                    R.string.button_yes, R.string.button_no, 0, false)
                    .show(getDialogFragmentManager(), "dialog");
        }
    }

    @Override
    public void onClick(View view) {
        // Every click restarts the idle timer, which pauses the game after 181 s without input.
        handler.removeMessages(16);
        handler.sendEmptyMessageDelayed(16, idleDelayMillis);
        hideMenuIfShown();
        gameState.onClick(this, view);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Display metrics are read first because updateEdgeInsets and the share margins use the
        // density.
        getWindowManager().getDefaultDisplay().getMetrics(display);
        wasRestored = bundle != null;
        isTablet = getResources().getBoolean(R.bool.is_tablet);
        handler = new Handler(this);
        packageName = getPackageName();
        resources = getResources();
        entitlements = getSharedPreferences("EntitlementPreferences", 0);
        SoundManager.initialize(this);
        SoundManager.setEnabled(preferences.getBoolean("sound_required", true));
        SoundManager.loadIntro(this, R.raw.intro);
        // Trial status is read once and kept for the life of the activity.
        trialActive = (appFeatures = ConsentManager.getInstance(this)).isTrialActive();
        promptManager = new HelpContext(this, "ActivityMahjong");
        AppCatalogue config = AppCatalogue.getInstance(this);
        gameType = GameType.valueOf(getPreference("game_type", "MAHJONG_GENIUS"));
        GameMode mode = gameMode = GameMode.valueOf(getPreference("game_mode", "STANDARD"));
        // The preference store is chosen per game type and mode before anything reads a saved
        // game.
        savedStatePrefs = gameType.getSavedState(this, mode);
        updateEdgeInsets();
        initViews();
        initPlaceholder();
        shareTitle = getString(R.string.share_title);
        defaultTileSet = getString(R.string.default_tile_set);
        // All boards are loaded before getBoard looks up the last played one.
        loadAllBoards();
        // Loading every board first lets getBoard find the last one played, whose hash id keys the
        // stored game.
        savedGameKey = (board = Board.getBoard(gameType.getLastPlayed(this))).getHashId();
        if (wasRestored) {
            // Bundle state is parsed now; initializeGame applies it once the board is built.
            restoreFromBundle(bundle);
        }
        scheduler = new TaskScheduler(this, this, false);
        adManager = AdManagerFactory.create(this, new AdListener(), config.getFeatures());
        logLevelStart();
        // Allows initializeGame to run; the board is built once the window is ready and the
        // activity resumed.
        initStage = 1;
        // The window counts as ready 100 ms after creation.
        boardLayout.postDelayed(() -> onWindowReady(), 100L);
    }

    @Override
    public void onDestroy() {
        // Ads, tasks, messages, views and bitmaps are released before the tile set is recycled, so
        // nothing still draws its bitmaps.
        adManager.release();
        adManager = null;
        scheduler.release();
        cancelPendingMessages();
        clearBoardViews();
        clearBoardBitmaps();
        TileSet currentTileSet = this.tileSet;
        if (currentTileSet != null) {
            currentTileSet.recycle();
        }
        this.tileSet = null;
        View view = boardContainer;
        if (view != null) {
            view.setBackground(null);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Cleared first so maybeStartGame cannot build a game while paused.
        isResumed = false;
        adManager.pause();
        scheduler.onPause();
        hideMenuIfShown();
        cancelPendingMessages();
        // The state is paused before saving, so RUNNING stops the clock and elapsedMillis holds
        // the time that gets saved.
        gameState.onPause(this);
        if (gameState != GameState.UNINITIALISED) {
            // A game that was never set up has nothing to save.
            saveGameState();
        }
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        adManager.resume();
        scheduler.onResume();
        // A theme setting changed while away switches the tile set preference.
        checkThemeChange();
        // Resuming may restart the clock, as in RUNNING_CLOCK_STOPPED.
        gameState.onResume(this);
        maybeStartGame();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Nothing is saved before the game has been set up.
        if (gameState != GameState.UNINITIALISED) {
            try {
                bundle.putString("gameState", buildGameState().toString());
            } catch (JSONException ignored) {
                // The game can still be restored from the saved preferences.
            }
            Board currentBoard = board;
            if (currentBoard != null) {
                bundle.putString("boardName", currentBoard.getId());
                // Board state goes into the same bundle, under the board id that restoreFromBundle
                // checks.
                board.saveState(bundle);
            }
            bundle.putBoolean("orientationFlipped", isFlipped);
            bundle.putBoolean("orientationInverted", isLeftMahjong);
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onTick(long elapsed) {
        // Race mode counts down from the limit, other modes count up.
        if (gameMode == GameMode.RACE) {
            long seconds = elapsed / 1000L;
            long limit = this.raceSeconds;
            // Whole seconds are compared: a limit of 300 with 300,400 ms elapsed loses the game.
            if (seconds >= limit) {
                GameState.transition(this, gameState, GameState.COMPLETED_GAME_LOST);
                showTimer(0L);
                AlertDialogFragment.newInstance(2, R.string.title_game_lost, R.string.dialog_game_lost,
                        0, R.string.button_new_game, R.string.button_restart, 0, false)
                        .show(getDialogFragmentManager(), "dialog");
                scheduleSound(SoundManager.Sound.GAME_LOST, 200L);
            } else {
                showTimer(limit - seconds);
            }
        } else {
            timerText.setText(ElapsedTimer.formatTimeHtml(elapsed));
        }
    }

    @Override
    public boolean onTaskDue(TaskScheduler.Task task) {
        // Only task 1000 is handled, and only while an entitlement is pending; false lets other
        // tasks pass.
        if (task.getId() != 1000 || !AppCatalogue.getInstance(this).hasPendingEntitlement(entitlements)) {
            return false;
        }
        // Uses request id 16, so its dontAsk result cancels task 1000.
        AlertDialogFragment.newInstance(16, 2131755110, 2131755103, 0, 2131755129, 0, 0, !trialActive)
                .show(getDialogFragmentManager(), "dialog");
        return true;
    }

    @Override
    public void onDialogDismissed(int requestId) {
        gameState.onResume(this);
    }

    @Override
    public void onDialogValue(int requestId, Bundle args) {
        // Board settings report a background choice at once, so it is previewed before the dialog
        // closes.
        if (requestId == 23 && args.containsKey("background")) {
            bgKey = args.getString("background");
            updateBackground();
        }
    }

    public void playSoundEffectNow(SoundManager.Sound type) {
        SoundManager.playSound(type);
    }

    public void scheduleSound(SoundManager.Sound type, long delay) {
        // A zero delay plays the sound now; otherwise message 17 plays it later, and
        // cancelPendingMessages would drop it.
        if (0L == delay) {
            playSoundEffectNow(type);
        } else {
            Message message = handler.obtainMessage(17, type);
            handler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * States of a game; each state reacts to clicks, pausing and resuming.
     */
    private enum GameState {
        /**
         * Initial state; transition refuses to enter it, so the field is only ever set to it by
         * its initializer.
         */
        UNINITIALISED,
        STARTING {
            @Override
            void onClick(ActivityMahjong activity, View view) {
                // The first tap starts the game and is also handled as a normal tap.
                activity.gameState = transition(activity, this, RUNNING);
                if (view != null) {
                    activity.handleButtonClick(view);
                }
            }

            @Override
            void onEnter(ActivityMahjong activity, GameState previous) {
                super.onEnter(activity, previous);
                // Shows the time the game starts from, with the clock stopped.
                activity.setElapsedMillis(activity.elapsedMillis);
                activity.scheduleBoardAnimation(true, false);
                // Without a tap, the game starts on its own after startDelayMillis via message 5.
                activity.handler.sendEmptyMessageDelayed(5, startDelayMillis);
            }

            @Override
            void onExit(ActivityMahjong activity, GameState next) {
                // Leaving or pausing drops the automatic start; resuming queues it again.
                activity.handler.removeMessages(5);
                super.onExit(activity, next);
            }

            @Override
            void onPause(ActivityMahjong activity) {
                activity.handler.removeMessages(5);
                super.onPause(activity);
            }

            @Override
            void onResume(ActivityMahjong activity) {
                super.onResume(activity);
                activity.handler.sendEmptyMessageDelayed(5, startDelayMillis);
            }
        },
        RUNNING {
            @Override
            void onClick(ActivityMahjong activity, View view) {
                // Taps are handled only in this state and through STARTING.
                activity.handleButtonClick(view);
            }

            @Override
            void onEnter(ActivityMahjong activity, GameState previous) {
                super.onEnter(activity, previous);
                // Starts the clock from elapsedMillis, which each clock-stopping state stores
                // through resetClock(false).
                activity.resumeClock();
                if (STARTING == previous) {
                    activity.onGameStarted();
                }
                // Tile alphas are refreshed on every entry, for example after a memory hint has
                // hidden all faces.
                activity.scheduleBoardAnimation(true, false);
                if (activity.gameMode == GameMode.CHASE) {
                    activity.scheduleChaseTimer();
                }
                activity.handler.removeMessages(16);
                // Arms the idle pause and allows no interstitial while playing.
                activity.handler.sendEmptyMessageDelayed(16, idleDelayMillis);
                activity.idleEnabled = false;
            }

            @Override
            void onExit(ActivityMahjong activity, GameState next) {
                activity.handler.removeMessages(16);
                // Leaving the running state allows interstitials again.
                activity.idleEnabled = true;
                super.onExit(activity, next);
            }

            @Override
            void onPause(ActivityMahjong activity) {
                // Pausing the activity, or showing a dialog or help, stops the clock through a
                // separate state.
                transition(activity, this, RUNNING_CLOCK_STOPPED);
                super.onPause(activity);
            }
        },
        RUNNING_MEMORY_HINT {
            @Override
            void onClick(ActivityMahjong activity, View view) {
                activity.gameState = transition(activity, this, RUNNING);
            }

            @Override
            void onEnter(ActivityMahjong activity, GameState previous) {
                super.onEnter(activity, previous);
                // Shows the free faces one by one at once and starts hiding them 8 s later.
                Message show = activity.handler.obtainMessage(3, 0, 0);
                activity.handler.sendMessage(show);
                Message hide = activity.handler.obtainMessage(4, 0, 0);
                activity.handler.sendMessageDelayed(hide, 8000L);
            }

            @Override
            void onExit(ActivityMahjong activity, GameState next) {
                // Leaving the state stops both walks and stores the time.
                activity.handler.removeMessages(4);
                activity.handler.removeMessages(3);
                // The hint itself keeps the clock running; time stops as the state is left, before
                // RUNNING starts it again.
                activity.pauseClock();
                super.onExit(activity, next);
            }

            @Override
            void onPause(ActivityMahjong activity) {
                transition(activity, this, RUNNING_CLOCK_STOPPED);
                super.onPause(activity);
            }
        },
        /**
         * Has no onClick, so taps are ignored until resume brings the game back to RUNNING.
         */
        RUNNING_CLOCK_STOPPED {
            @Override
            void onEnter(ActivityMahjong activity, GameState previous) {
                super.onEnter(activity, previous);
                activity.pauseClock();
            }

            @Override
            void onExit(ActivityMahjong activity, GameState next) {
                super.onExit(activity, next);
            }

            @Override
            void onResume(ActivityMahjong activity) {
                super.onResume(activity);
                transition(activity, this, RUNNING);
            }
        },
        /**
         * Reached from the menu, the idle timer or a dialog; a tap resumes the game.
         */
        PAUSED {
            @Override
            void onClick(ActivityMahjong activity, View view) {
                activity.gameState = transition(activity, this, RUNNING);
            }

            @Override
            void onEnter(ActivityMahjong activity, GameState previous) {
                super.onEnter(activity, previous);
                activity.cancelPendingMessages();
                activity.resetClock(false);
                activity.clearHintTiles();
                activity.clearSelection();
                // Faces are removed while paused, so the board cannot be studied for free.
                activity.clearTileImages();
            }

            @Override
            void onExit(ActivityMahjong activity, GameState next) {
                // Puts the faces back before the next state shows the board.
                activity.refreshTileButtons();
                super.onExit(activity, next);
            }
        },
        /**
         * Stops the clock and removes the stored game, since a finished board is never resumed.
         */
        COMPLETED {
            @Override
            void onEnter(ActivityMahjong activity, GameState previous) {
                super.onEnter(activity, previous);
                activity.resetClock(false);
                activity.clearSavedGame();
            }

            @Override
            void onExit(ActivityMahjong activity, GameState next) {
                super.onExit(activity, next);
            }
        },
        /**
         * Race mode's lost state clears the stored game the same way.
         */
        COMPLETED_GAME_LOST {
            @Override
            void onEnter(ActivityMahjong activity, GameState previous) {
                super.onEnter(activity, previous);
                activity.resetClock(false);
                activity.clearSavedGame();
            }

            @Override
            void onExit(ActivityMahjong activity, GameState next) {
                super.onExit(activity, next);
            }
        };

        /**
         * Leaves the current state and enters the new one.
         *
         * @return the new state
         */
        static GameState transition(ActivityMahjong activity, GameState current, GameState next) {
            // Runs exit on the old state, sets the field, then runs enter on the new one with the
            // old state passed in.
            if (next == null) {
                throw new NullPointerException("New State cannot be null.");
            }
            if (UNINITIALISED == next) {
                throw new IllegalArgumentException("Cannot transition to UNINITIALISED state, use assignment.");
            }
            if (current != null) {
                current.onExit(activity, next);
            }
            // The field is set before onEnter, so hooks and the state checks they make see the new
            // state.
            activity.gameState = next;
            next.onEnter(activity, current);
            return next;
        }

        /**
         * Not overridden by any state, so it always answers false.
         */
        boolean handlesBack(ActivityMahjong activity) {
            return false;
        }

        void onClick(ActivityMahjong activity, View view) {}

        void onEnter(ActivityMahjong activity, GameState previous) {
            // Every state's enter shows or hides the toolbar and timers via the feature bits.
            activity.applyStateTransition(this, previous);
        }

        void onExit(ActivityMahjong activity, GameState next) {}

        void onPause(ActivityMahjong activity) {}

        void onResume(ActivityMahjong activity) {}
    }

    /**
     * Game modes with their display titles and achievement ids.
     */
    public enum GameMode {
        STANDARD("Standard Mode", null),
        RACE("Race Mode", "Achievement_Race"),
        CHASE("Chase Mode", "Achievement_Chase"),
        MEMORY("Memory Mode", "Achievement_Memory");

        /**
         * Per constant and so per process: unlocking lasts until the process ends.
         */
        boolean unlocked = false;
        final String title;
        final String achievementId;

        GameMode(String title, String achievementId) {
            this.title = title;
            this.achievementId = achievementId;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Only standard and race modes keep scores and allow auto scaling.
         */
        public boolean isScored() {
            return this == STANDARD || this == RACE;
        }

        public boolean isUnlocked() {
            return unlocked;
        }

        public void unlock() {
            unlocked = true;
        }

        public boolean supportsAutoScale() {
            return this == STANDARD || this == RACE;
        }
    }

    /**
     * Reacts to ad events by managing the board foreground, the ad overlay and interstitial
     * attempts.
     */
    private class AdListener implements AdManager.Listener {
        @Override
        public void onAdOpened() {}

        @Override
        public void onAdFailed() {}

        @Override
        public void onAdClosed() {
            // Removes the black foreground set when the interstitial was shown.
            if (Build.VERSION.SDK_INT >= 23 && boardContainer != null) {
                boardContainer.setForeground(null);
            }
        }

        @Override
        public void onAdViewAttached(View view) {
            if (overlayContainer != null) {
                // The new ad view replaces any earlier one in the overlay.
                overlayContainer.removeAllViews();
                overlayContainer.addView(view);
            }
        }

        @Override
        public void onAdClicked() {}

        @Override
        public void onAdLoaded() {
            // A loaded ad queues an interstitial attempt after 100 ms, but only while the app is
            // in the foreground.
            handler.removeMessages(18);
            if (isInForeground()) {
                handler.sendEmptyMessageDelayed(18, 100L);
            }
        }
    }

    /**
     * Bit masks of the screen features active in each game state.
     */
    private abstract static class StateMask {
        /**
         * One bit per screen feature that may switch on a state change: clock, spin and toolbar
         * menu.
         */
        static final int CLOCK_BIT      = 1;
        static final int SPIN_BIT       = 1 << 1;
        static final int MENU_BIT       = 1 << 2;

        static int bitsFor(GameState state) {
            // A null state counts as no features, as in the first transition.
            if (state == null) return 0;

            switch (state) {
                case STARTING:
                case RUNNING:
                    // STARTING and RUNNING show everything, the memory hint hides the toolbar, and
                    // a stopped clock keeps the toolbar but not the clock.
                    return MENU_BIT | CLOCK_BIT | SPIN_BIT;
                case RUNNING_MEMORY_HINT:
                    return CLOCK_BIT | SPIN_BIT;
                case RUNNING_CLOCK_STOPPED:
                    return MENU_BIT | SPIN_BIT;
                default:
                    return 0;
            }
        }
    }
}
