package app.dialog;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ButtonBarLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syvorio.mahjong.ActivityMahjong;
import com.syvorio.mahjong.AppConfig;
import com.syvorio.mahjong.GameType;
import com.syvorio.mahjong.ItemPopup;
import com.syvorio.mahjong.R;

import app.tips.HelpContext;
import app.tips.HelpOverlay;
import app.tips.HelpStep;
import app.tiles.Board;
import app.tiles.TileSet;
import app.util.BoxSides;
import app.util.GridPosition;
import app.util.PopupPlacement;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Displays the selected GridSelector dialog.
 *
 */
public final class GridSelectorDialog extends BaseDialogFragment
        implements View.OnClickListener, ItemPopup.ItemListener {

    /** Filter bit: show all boards, solved or not. */
    private static final int FLAG_ALL_BOARDS  = 0x01;

    /** Filter bit: show only unsolved boards. */
    private static final int FLAG_UNSOLVED    = 0x02;

    /** Filter bit: show layouts of every kind. */
    private static final int FLAG_ALL_LAYOUTS = 0x04;

    /** Filter bit: show standard layouts. */
    private static final int FLAG_STANDARD    = 0x08;

    /** Filter bit: show layered layouts. */
    private static final int FLAG_LAYERED     = 0x10;

    /** Filter bit: show trio layouts. */
    private static final int FLAG_TRIO        = 0x20;

    /** Filter bit: show halves layouts. */
    private static final int FLAG_HALVES      = 0x40;

    /** Bitmask of the solved-state filter group. */
    private static final int GROUP_SOLVED = FLAG_ALL_BOARDS | FLAG_UNSOLVED;

    /** Bitmask of the layout kind filter group. */
    private static final int GROUP_LAYOUT =
        FLAG_ALL_LAYOUTS | FLAG_STANDARD | FLAG_LAYERED | FLAG_TRIO | FLAG_HALVES;

    /** The default filter settings. */
    private static final int DEFAULT_FILTER = FLAG_ALL_BOARDS | FLAG_ALL_LAYOUTS;

    /** Smallest tile image width passed to the grid adapter. */
    private static final int MIN_TILE_WIDTH = 96;

    /** The width of the tile margin area. */
    private int tileMargin;

    /** The number of columns to display in the tile grid. */
    private int columnCount;

    /** Index of the selected layout. */
    private int selectedPosition = 0;

    /** The selector type dialog to display. */
    private GameType gameType;

    /** The selected {@link ActivityMahjong.GameMode}. */
    private ActivityMahjong.GameMode gameMode;

    /** SharedPreferences holding the saved games of the current game type and mode. */
    private SharedPreferences savedGames;

    /** Filter bit array to determine which tile layouts are visible. */
    private int filterFlags = DEFAULT_FILTER;

    /** Used to preserve the previous layout selector position. */
    private String gameId;

    /** The list of virtual Board objects to display. */
    private Board[] layouts;

    /** The width of the device screen, measured in density-independent pixels. */
    private int screenWidthDp;

    /** The dialog's root view. */
    private ViewGroup rootView;

    /** The text box with an explanation of the current mode. */
    private TextView titleView;

    /** The text box next to the filter button. */
    private TextView subtitleView;

    /** Container for filter and help icons. */
    private View optionsRow;

    /** Container for the board grid fragment. */
    private ViewGroup gridContainer;

    /** Element contains the board selector layout. */
    private RecyclerView gridView;

    /** The provider for help tip popup text. */
    private HelpContext promptHelper;

    /** The button that discards any saved game and starts the selected layout. */
    private Button playButton;

    /** The button that starts the selected layout, enabled while a saved game exists. */
    private Button newGameButton;

    /**
     * The grid layout adapter displays a grid of a game type's standard tile layouts
     * and manages the user's interaction with them.
     */
    public static class GridAdapter extends RecyclerView.Adapter {

        /** Reference to the parent dialog. */
        private final GridSelectorDialog dialog;

        /** Listener notified when the selected layout changes. */
        private final OnLayoutSelectedListener listener;

        /** The array of layouts to display in the grid. */
        private Board[] layouts;

        /** The width of a single tile in pixels. */
        private final int tileWidth;

        /** The height of a single tile in pixels. */
        private final int tileHeight;

        /** The amount of spacing to leave between tiles in the grid. */
        private final int tilePadding;

        /** The background color of the selected tile frame. */
        private final int highlightColor;

        /** The background color drawn behind a layout preview. */
        private final int backgroundColor;

        /** Recycle master tile bitmaps for reuse where size is identical. */
        private final ArrayList<Bitmap[]> cachedBitmapArrays = new ArrayList<>(MAX_CACHED_BITMAPS);

        /** The master Bitmaps, scaled to current screen dimensions, used for background drawing. */
        private final ArrayList<Bitmap> cachedBitmaps =
                new ArrayList<>(MAX_CACHED_BITMAPS);

        /** Index of the selected layout, or -1 for none. */
        private int selectedPosition = -1;

        /** The active tile graphic theme. */
        private final TileSet tileSet;

        /** Canvas object used to draw the tile face and background. */
        final Canvas tileCanvas;

        /** Background paint filter used to adjust background lightness. */
        final Paint tilePaint;

        /** Recycled LayoutInflater for inflating tiles. */
        private final LayoutInflater inflater;

        /**
         * Create a new GridAdapter object.
         * @param dialog     a reference to the parent dialog
         * @param layouts    an array containing the tile layouts to display
         * @param tileWidth  pixel width of a tile image in the grid
         * @param tileHeight pixel height of a tile image in the grid
         * @param tilePadding  amount of spacing to leave between tiles in the grid
         * @param listener   listener for layout selected callback
         */
        GridAdapter(GridSelectorDialog dialog, Board[] layouts,
                    int tileWidth, int tileHeight, int tilePadding,
                    OnLayoutSelectedListener listener) {
            // The dialog must be attached, since the activity, prefs and resources are read here.
            this.dialog     = dialog;
            this.layouts    = layouts;
            this.listener   = listener;
            this.tileWidth  = tileWidth;
            this.tileHeight = tileHeight;
            this.tilePadding  = tilePadding;
            FragmentActivity activity = dialog.getActivity();
            this.inflater   = LayoutInflater.from(activity);
            String themeTag = dialog.prefs
                    .getString("tile_set", dialog.getString(R.string.theme1_tag));
            this.tileSet    = TileSet.getTileSet(activity, themeTag);
            this.tileCanvas = new Canvas();
            this.tilePaint  = new Paint();
            // Multiplies each colour channel by the tile set's background colour and adds 1. This
            // is the paint used on odd layers of random layouts.
            tilePaint.setColorFilter(new LightingColorFilter(tileSet.getBackgroundColor(), 1));
            Resources res = dialog.getResources();
            backgroundColor = Color.LTGRAY;
            highlightColor  = res.getColor(R.color.colorAccent);
        }

        /** {@inheritDoc */
        @Override
        public TileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.grid_tile_layout, parent, false);
            return new TileViewHolder(view);
        }

        /** {@inheritDoc */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((TileViewHolder) holder, position);
        }

        /**
         * Binds the layout at the given position to the holder.
         */
        public void bindHolder(TileViewHolder holder, int position) { holder.bind(position); }

        /** {@inheritDoc */
        @Override
        public int getItemCount() {
            return layouts.length;
        }

        /**
         * Changes the layout collection to be displayed in the grid.
         * @param newLayouts the new layout array
         */
        public void setLayouts(Board[] newLayouts) {
            layouts = newLayouts;
            // Rebinds every visible cell; the boundKey check in bind skips redrawing boards a
            // holder already shows.
            notifyDataSetChanged();
        }

        /**
         * Changes the selected position and refreshes the affected grid cells.
         * @param index the new selected position
         */
        public void selectPosition(int index) {
            // Reselecting the current index does nothing, and the listener is not called.
            if (selectedPosition != index) {
                int lastPosition = selectedPosition;
                this.selectedPosition = index;
                // Redraws the previous cell so it loses its highlight; -1 means nothing was
                // selected.
                if (lastPosition != -1) {
                    notifyItemChanged(lastPosition);
                }
                Board selectedLayout = null;
                // An index outside the array refreshes no new cell, and the listener then receives
                // a null layout.
                if (index > -1 && index < layouts.length) {
                    notifyItemChanged(index);
                    selectedLayout = layouts[index];
                }
                listener.onSelected(index, selectedLayout);
            }
        }

        /** Callback interface notified when a layout is selected. */
        public interface OnLayoutSelectedListener {
            /**
             * Handles a change of the selected layout.
             * @param pos    position of the selected layout
             * @param layout the newly selected layout, or null
             */
            void onSelected(int pos, Board layout);
        }

        /** ViewHolder for one button element in the grid control. */
        public class TileViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener {

            /** HashCode of the bound board.  Used to indicate reuse in bind(). */
            private int boundKey = 0;

            /** The bitmap used to draw the tile image. */
            private final Bitmap tileBitmap;

            /** The image view displaying the tile. */
            private final ImageView tileImage;

            /** The TextView element for the layout's title. */
            private final TextView nameView;

            /** The TextView element for the layout's label. */
            private final TextView detailView;

            /** The FrameLayout element for the button border. */
            private final FrameLayout tileFrame;

            /**
             * Constructor assigns itemView field required by super class.
             * @param view view to wrap
             */
            @SuppressWarnings("WeakerAccess")
            TileViewHolder(View view) {
                super(view);
                this.tileFrame  = view.findViewById(R.id.tile_container);
                this.nameView   = view.findViewById(R.id.tile_title);
                this.detailView = view.findViewById(R.id.tile_label);
                this.tileImage  = view.findViewById(R.id.tile_image);
                // Each holder owns one bitmap of the adapter's tile size and reuses it on every
                // bind; the cached backgrounds, by contrast, are shared across holders.
                this.tileBitmap = Bitmap.createBitmap(tileWidth, tileHeight,
                        Bitmap.Config.ARGB_8888);
                // DENSITY_NONE draws the bitmap at its pixel size, without density scaling.
                tileBitmap.setDensity(Bitmap.DENSITY_NONE);
                tileFrame.setOnClickListener(this);
            }

            /**
             * Draws the provided grid layout on the surface of the controlled
             * ImageView present on the launch dialog.
             * @param layout the layout to draw on the surface of the control
             * @param bitsRGB bitmap object used to render tile image
             */
            void drawTile(Board layout, Bitmap bitsRGB) {
                final int width  = bitsRGB.getWidth();
                final int height = bitsRGB.getHeight();
                tileCanvas.setBitmap(bitsRGB);
                // Kept at density 0 to match the bitmap, so draw calls are not rescaled.
                tileCanvas.setDensity(Bitmap.DENSITY_NONE);
                // SRC overwrites every pixel, alpha included, erasing the previous board drawn
                // into this reused bitmap.
                tileCanvas.drawColor(backgroundColor, PorterDuff.Mode.SRC);
                Board.TileLayout tileLayout = layout.createTileLayout(
                        tileSet,
                        width - tilePadding,
                        height - tilePadding);
                int tileHeightTemp = tileLayout.getTileHeight();
                int tileWidthTemp = tileLayout.getTileWidth();
                int pixelHeight = tileLayout.getPixelHeight();
                int pixelWidth = tileLayout.getPixelWidth();
                final BoxSides bounds = tileLayout.getBoundsNone();

                Bitmap backgroundBM;
                int idx;
                Bitmap[] wallsBM;
                // Cached backgrounds are found by exact pixel size. cachedBitmaps and
                // cachedBitmapArrays are parallel lists, so an index found in one is valid in the
                // other.
                for (idx = 0; idx < cachedBitmaps.size(); ++idx) {
                    Bitmap cachedBM = cachedBitmaps.get(idx);
                    if (pixelWidth == cachedBM.getWidth()
                                && pixelHeight == cachedBM.getHeight()) {
                        break;
                    }
                }
                if (idx < cachedBitmaps.size()) {
                    backgroundBM = cachedBitmaps.get(idx);
                    wallsBM = cachedBitmapArrays.get(idx);
                } else {
                    backgroundBM = tileSet.scaleBackground(pixelWidth, pixelHeight);
                    wallsBM = tileSet.scaleWalls(pixelWidth, pixelHeight);

                    // Cache a maximum of MAX_CACHED_BITMAPS sizes.
                    if (cachedBitmaps.size() >= MAX_CACHED_BITMAPS) {
                        cachedBitmaps.remove(0);
                        cachedBitmapArrays.remove(0);
                    }
                    cachedBitmaps.add(backgroundBM);
                    cachedBitmapArrays.add(wallsBM);
                }

                // Centres the layout bounds in the bitmap. For example, width 300, bounds width
                // 200 and left 10 give origin_x 40, so the bounds' left edge lands at 50.
                final int origin_x = (width - bounds.getWidth()) / 2 - bounds.getLeft();
                final int origin_y = (height - bounds.getHeight()) / 2 - bounds.getTop();
                int span_y = tileLayout.getSpanY();
                int span_x = tileLayout.getSpanX();

                Board.PairIterator itr = layout.new PairIterator(false, false);
                Paint drawPaint = layout.isRandom() ? tilePaint : null;
                while (itr.hasNext()) {
                    GridPosition tilePos = itr.next();
                    // Columns and rows count half tiles. For example, column 3 with tile width 40
                    // starts 60 pixels from the origin, and each layer adds one more layer shift.
                    int x = tilePos.getColumn() * tileWidthTemp / 2
                        + origin_x + tilePos.getLayer() * span_x;
                    int y = tilePos.getRow() * tileHeightTemp / 2
                        + origin_y + tilePos.getLayer() * span_y;
                    // An extra value of 0 selects the plain background; any other value is a
                    // 1-based index into the walls array.
                    Bitmap backing = tilePos.getExtra() == 0
                        ? backgroundBM
                        : wallsBM[tilePos.getExtra() - 1];
                    // The lighting filter applies only to odd layers, and only for random layouts;
                    // every other tile is drawn unfiltered.
                    tileCanvas.drawBitmap(backing, x, y,
                        ((tilePos.getLayer() & 1) != 0 ? drawPaint : null));
                }
            }

            /**
             * Update the status drawings in response to updates to the
             * ViewHolder object.
             */
            void bind(int index) {
                itemView.setSelected(index == selectedPosition);
                if (itemView.isSelected()) {
                    tileFrame.setBackgroundColor(highlightColor);
                } else {
                    tileFrame.setBackgroundColor(Color.WHITE);
                }
                Board layout = layouts[index];
                // Redraws only when a different board is bound, so rebinding the same cell after a
                // selection change just recolours the frame. reload and restoreBackup bracket the
                // drawing and must stay around drawTile.
                if (layout.getIdHash() !=  boundKey) {
                    boundKey = layout.getIdHash();
                    layout.reload(dialog.getActivity());
                    drawTile(layout, tileBitmap);
                    layout.restoreBackup();
                    tileImage.setImageBitmap(tileBitmap);
                }
                nameView.setText(layout.getTitle());
                detailView.setText(layout.getLabel());
            }

            /** Handles an item click by forwarding to the owning adapter. */
            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // No position (-1) and positions at or past the end of the current array are
                // ignored.
                if (position >= 0 && position < GridAdapter.this.layouts.length) {
                    GridAdapter.this.selectPosition(position);
                }
            }
        }
    }

    /**
     * Creates a new instance of the GridSelectorDialog class.
     * @param requestCode the dialog request code
     * @param gameTypeName the name of the requested {@link GameType}
     * @return the new dialog object
     */
    @SuppressWarnings("unused")
    public static GridSelectorDialog newInstance(int requestCode, String gameTypeName) {
        return GridSelectorDialog.createInstance(requestCode,
                WindowStyle.NO_TITLE, DialogTheme.FULL_SCREEN, DialogSize.DEFAULT, gameTypeName);
    }


    /**
     * Creates and returns a new instance of the dialog with the given
     * appearance.
     * @param requestCode the dialog request code
     * @param style the desired window title style
     * @param theme the desired theme
     * @param size the desired dialog size
     * @param gameType the selector type dialog to display
     * @return the new dialog object
     */
    @SuppressWarnings("WeakerAccess")
    static GridSelectorDialog createInstance(int requestCode,
            WindowStyle style, DialogTheme theme, DialogSize size, String gameType) {
        GridSelectorDialog fragment = new GridSelectorDialog();
        Bundle args = new Bundle();
        // The request code is read back in onClick; the style, theme and size are stored by enum
        // name.
        args.putInt("requestCode", requestCode);
        args.putString("style", style.name());
        args.putString("theme", theme.name());
        args.putString("size", size.name());
        args.putString(KEY_GAME_TYPE, gameType);
        fragment.setArguments(args);
        return fragment;
    }

    /** {@inheritDoc */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        promptHelper = new HelpContext(activity, "DlgGridSelector");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView  = (ViewGroup) inflater.inflate(R.layout.dialog_container, container, false);
        Resources res = getResources();
        tileMargin  = res.getDimensionPixelSize(R.dimen.activity_margin);
        columnCount = res.getInteger(R.integer.grid_selector_theme_cols);
        DisplayMetrics metrics = res.getDisplayMetrics();
        // Converts pixels to dp. For example, 1080 pixels at density 3.0 give 360 dp.
        screenWidthDp = (int) (metrics.widthPixels / metrics.density);

        // Load board template spreadsheets for both game versions.
        Board.loadAllBoards(activity, AppConfig.flavor,
                res.getStringArray(R.array.BoardLayouts));

        Bundle args = getArgsOrEmpty();
        bindViews(rootView);
        String gameTypeName = args.getString(KEY_GAME_TYPE);
        // A missing or empty argument falls back to the saved game type, then to MAHJONG_GENIUS.
        // valueOf throws if the name matches no constant.
        if (gameTypeName == null || gameTypeName.isEmpty()) {
            gameTypeName = prefs.getString("game_type", "MAHJONG_GENIUS");
        }
        this.gameType = GameType.valueOf(gameTypeName);
        this.gameMode = ActivityMahjong.GameMode.valueOf(
            prefs.getString("game_mode", "STANDARD"));

        this.savedGames = gameType.getSavedState(activity, gameMode);
        gameId = gameType.getLastPlayed(activity);
        layouts = loadLayouts();

        // Delayed so the container has been measured; layoutGrid keeps re-posting itself every 50
        // ms until it has a nonzero size.
        gridContainer.postDelayed(this::layoutGrid, 100);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showPrompts();
    }

    /**
     * Loads game layouts filtered according to most recent selection by user.
     * @return the filtered array of {@link Board}
     */
    private Board[] loadLayouts() {
        String sourceFilter = buildFilterString();
        return Board.filterBoards(null, sourceFilter, null);
    }

    /**
     * Converts the filter bit array into a sequence of filter substrings.
     * @return the filter string
     */
    private String buildFilterString() {
        // Each set flag appends its own segment. For example, FLAG_UNSOLVED and FLAG_TRIO give
        // "|Unsolved|Trio". The all-boards and all-layouts flags add nothing, so the default
        // filter yields an empty string.
        String filter = "";
        if ((filterFlags & FLAG_UNSOLVED) != 0) { filter += "|Unsolved"; }
        if ((filterFlags & FLAG_STANDARD) != 0) { filter += "|Standard"; }
        if ((filterFlags & FLAG_LAYERED) != 0)  { filter += "|Layered"; }
        if ((filterFlags & FLAG_TRIO) != 0)     { filter += "|Trio"; }
        if ((filterFlags & FLAG_HALVES) != 0)   { filter += "|Halves"; }
        return filter;
    }

    /**
     * A utility that returns the horizontal padding of <i>view</i> and its
     * ancestors up to and including <i>ancestor</i>.
     * @param  view the element to be measured
     * @param ancestor the ancestor of <i>view</i> at which to stop
     * @return the total padding
     */
    private int paddingSum(View view, View ancestor) {
        // Sums the padding of both view and ancestor. If ancestor is never reached, the sum
        // continues up to the first parent that is not a View.
        int paddingSum = 0;
        while (true) {
            paddingSum += view.getPaddingLeft() + view.getPaddingRight();
            if (view == ancestor || !(view.getParent() instanceof View)) {
                break;
            }
            view = (View) view.getParent();
        }
        return paddingSum;
    }

    /**
     * Tests for the presence of a specified filter flag.
     * @param filterVal the board filter bit array
     * @param flag the flag to test
     * @return {@code true} if the filter is on
     */
    private boolean hasFlag(int filterVal, int flag) {
        // All bits of flag must be set, so a group mask passes only when every bit in the group is
        // on.
        return (filterVal & flag) == flag;
    }

    /**
     * Binds view fields.
     * @param view the root view to Bind
     */
    private void bindViews(ViewGroup view) {
        ViewGroup titleRow = view.findViewById(R.id.grid_selector_header);
        titleView = titleRow.findViewById(R.id.mode_options);
        View modeHelp = titleRow.findViewById(R.id.button_mode_help);
        modeHelp.setOnClickListener(this);

        subtitleView = titleRow.findViewById(R.id.subtitle);
        View filterHelp = titleRow.findViewById(R.id.button_filter_help);
        filterHelp.setOnClickListener(this);

        // titleView is assigned above; setModeLabel writes to it.
        setModeLabel(prefs.getString("game_mode", ""));
        optionsRow = titleRow.findViewById(R.id.filter_options);
        gridView   = view.findViewById(R.id.grid_selector_preview);

        ButtonBarLayout buttonRow = view.findViewById(R.id.button_row);
        playButton = buttonRow.findViewById(R.id.button_ok);
        newGameButton = buttonRow.findViewById(R.id.button_new_game);
        playButton.setOnClickListener(this);
        newGameButton.setOnClickListener(this);
        buttonRow.findViewById(R.id.button_cancel).setOnClickListener(this);

        gridContainer = view.findViewById(R.id.grid_container);
    }

    /**
     * Calculates appropriate image width to fit grid cells and sets up the grid adapter.
     */
    private void layoutGrid() {
        // Tile sizes are derived from the container size, which is 0 before layout.
        if (gridContainer.getHeight() <= 0
                || gridContainer.getWidth() <= 0) {
            // Wait until views are measured.
            gridContainer.postDelayed(this::layoutGrid, 50);
            return;
        }
        ViewGroup infobox = gridContainer.findViewById(R.id.tile_infobox);
        View imageView = infobox.findViewById(R.id.tile_image);

        int margin = gridContainer.getResources().getDimensionPixelSize(R.dimen.grid_tile_margin);
        int unusableHeight = gridContainer.getPaddingTop()
                + gridContainer.getPaddingBottom() + margin;
        int unusableWidth = gridContainer.getPaddingLeft()
                + gridContainer.getPaddingRight() + margin;
        // The grid scrolls horizontally, so columnCount is the number of cells stacked vertically;
        // the usable height is shared among them while each cell may use the full width.
        int maxTileHeight = (gridContainer.getHeight() - unusableHeight) / columnCount;
        int maxTileWidth  = gridContainer.getWidth() - unusableWidth;

        // Subtracts the rest of a sample cell: the info box height and the image's horizontal
        // padding up to the info box.
        maxTileHeight -= infobox.getHeight();
        maxTileWidth  -= paddingSum(imageView, infobox);

        // Width-to-height ratio of a tile image: 1.5 in the paid edition, about 0.667 otherwise.
        float imageRatio = AppConfig.paidEdition ? 1.5f : 1.0f / 1.5f;
        // Shrink whichever side overshoots the ratio. For example, with maxTileHeight 200,
        // maxTileWidth 400 and ratio 1.5, the width becomes 300; with maxTileWidth 240 instead,
        // the height becomes 160.
        if (imageRatio * maxTileHeight < maxTileWidth) {
            // Imposed height.
            maxTileWidth = (int) (imageRatio * maxTileHeight);
        } else {
            // Imposed width.
            maxTileHeight = (int) (maxTileWidth / imageRatio);
        }
        // Only the width is raised to the minimum; the height keeps its computed value, so the
        // ratio no longer holds in that case.
        if (maxTileWidth < MIN_TILE_WIDTH) {
            maxTileWidth = MIN_TILE_WIDTH;
        }
        gridView.setLayoutManager(new GridLayoutManager(
            activity, columnCount, RecyclerView.HORIZONTAL,false));
        gridView.setHasFixedSize(true);
        gridView.setAdapter(new GridAdapter(this, layouts,
            maxTileWidth, maxTileHeight, tileMargin, (pos, layout) -> onTileSelected(pos, layout)));
        // Runs after setAdapter, because it selects through the grid's adapter.
        restoreSelection();
    }

    /**
     * Restores the selection to the layout determined to be previously played by the user.
     */
    private void restoreSelection() {
        // Picks the first layout, in array order, whose id compares at or after gameId. When none
        // does, the loop ends at layouts.length and the modulo wraps it to 0. With no layouts
        // nothing is selected (-1).
        for (selectedPosition = 0; selectedPosition < layouts.length; ++selectedPosition) {
            if (layouts[selectedPosition].getId().compareTo(gameId) >= 0) { break; }
        }
        selectedPosition = layouts.length > 0 ? selectedPosition % layouts.length : -1;
        final GridAdapter adapter = (GridAdapter) gridView.getAdapter();
        if (adapter != null) {
            adapter.selectPosition(selectedPosition);
        } else {
            Log.w("DlgGridSelector", "setAdapterPosition: Adapter unexpectedly null");
        }
        gridView.scrollToPosition(selectedPosition);
    }

    /**
     * Processes a change to the selected grid layout position.  The "new game" button
     * will be enabled or disabled depending upon whether any saved state exists for the
     * selected layout.
     * @param pos the selected grid index
     * @param layout the selected layout
     */
    private void onTileSelected(int pos, Board layout) {
        selectedPosition = pos;
        // The layout is null when nothing is selected, and then neither button plays. New game is
        // enabled only while savedGames holds a saved game for that board.
        playButton.setEnabled(layout != null);
        newGameButton.setEnabled(layout != null && savedGames.contains(layout.getHashId()));
    }

    /**
     * Condition for the game mode prompt.
     * @param conv the {@link HelpContext.ConversationRecord} to test
     * @return {@code true} if a game mode other than standard is stored
     */
    private boolean isGameModeChosen(HelpContext.ConversationRecord conv) {
        // A missing game_mode counts as STANDARD.
        return !prefs.getString("game_mode", "STANDARD")
            .equals("STANDARD");
    }

    /**
     * Records that the first appearance tips were shown, in response
     * to the Help Overlay's <i>complete</i> callback.
     * @param shown true if every tip was shown, false if the overlay was dismissed
     *              before the last one
     */
    private void recordFirstAppearanceTips(boolean shown) {
        // Marked as shown even when the overlay was dismissed early.
        promptHelper.record("firstAppearance2");
    }

    /**
     * Records that the game mode tips were shown, in response
     * to the prompt's <i>complete</i> callback.
     * @param shown true if every tip was shown, false if the overlay was dismissed
     *              before the last one
     */
    private void recordGameModeTips(boolean shown) {
        promptHelper.record("promptGameMode");
    }

    /** Displays the first appearance tips. */
    private void showFirstAppearanceTips() {
        final HelpStep[] filterTips = {
            new HelpStep(R.string.help_tile_theme, rootView,
                    0.0f, PopupPlacement.NONE),
            new HelpStep(R.string.first_appearance, subtitleView,
                    0.0f, PopupPlacement.AUTO),
            new HelpStep(R.string.help_game_mode, titleView,
                    0.0f, PopupPlacement.AUTO)
        };
        HelpOverlay overlay =
            new HelpOverlay(1, filterTips);
        overlay.showSteps(rootView.getRootView(), this::recordFirstAppearanceTips);
    }

    /** Displays the game mode tips. */
    private void showGameModeTips() {
        final HelpStep[] modeTips = {
            new HelpStep(R.string.help_mode_button, rootView,
                0.0f, PopupPlacement.NONE),
            new HelpStep(R.string.help_game_mode, titleView,
                0.0f, PopupPlacement.AUTO)
        };
        HelpOverlay overlay =
            new HelpOverlay(1, modeTips);
        overlay.showSteps(rootView.getRootView(), this::recordGameModeTips);
    }

    /**
     * Updates the mode label with a description of the specified
     * {@code GameMode}.
     */
    private void setModeLabel(String gameModeName) {
        switch (gameModeName) {
            case "MEMORY":
                titleView.setText(R.string.mode_description_memory);
                break;
            case "CHASE":
                titleView.setText(R.string.mode_description_chase);
                break;
            case "RACE":
                titleView.setText(R.string.mode_description_race);
                break;
            default:
                titleView.setText(R.string.mode_description_standard);
        }
    }

    /**
     * Hides the filter options row if the default filter settings are in effect.
     */
    private void updateOptionsRowVisibility() {
        // Below 480 dp the options row is never shown or hidden here and keeps its current
        // visibility.
        if (screenWidthDp < 480) { return; }
        boolean isDefault = (filterFlags == DEFAULT_FILTER);
        optionsRow.setVisibility(isDefault ? View.GONE: View.VISIBLE);
    }

    /**
     * Triggered by the filter options overflow menu button.  Creates and displays
     * the board filter options menu.
     */
    private void showFilterMenu(View anchor) {
        // Radio group 1 holds the solved-state filters and group 2 the layout kinds. Shisen-Sho
        // offers Layered, while other game types offer Trio and Halves.
        ArrayList itemList = new ArrayList<>();
        itemList.add(new ItemPopup.RadioItem(ItemPopup.MenuLevel.FIXED, 1,
            R.string.filter_all_boards, hasFlag(this.filterFlags, FLAG_ALL_BOARDS)));
        itemList.add(new ItemPopup.RadioItem(ItemPopup.MenuLevel.FIXED, 1,
            R.string.filter_unsolved, hasFlag(this.filterFlags, FLAG_UNSOLVED)));
        itemList.add(new ItemPopup.MoreItem(ItemPopup.MenuLevel.FIXED));
        if (gameType == GameType.SHISEN_SHO) {
            itemList.add(new ItemPopup.RadioItem(ItemPopup.MenuLevel.FIXED, 2,
                R.string.filter_all_layouts, hasFlag(this.filterFlags, FLAG_ALL_LAYOUTS)));
            itemList.add(new ItemPopup.RadioItem(ItemPopup.MenuLevel.FIXED, 2,
                R.string.filter_standard, hasFlag(this.filterFlags, FLAG_STANDARD)));
            itemList.add(new ItemPopup.RadioItem(ItemPopup.MenuLevel.FIXED, 2,
                R.string.filter_layered, hasFlag(this.filterFlags, FLAG_LAYERED)));
        } else {
            itemList.add(new ItemPopup.RadioItem(ItemPopup.MenuLevel.FIXED, 2,
                R.string.filter_all_layouts, hasFlag(this.filterFlags, FLAG_ALL_LAYOUTS)));
            itemList.add(new ItemPopup.RadioItem(ItemPopup.MenuLevel.FIXED, 2,
                R.string.filter_standard, hasFlag(this.filterFlags, FLAG_STANDARD)));
            itemList.add(new ItemPopup.RadioItem(ItemPopup.MenuLevel.FIXED, 2,
                R.string.filter_trio, hasFlag(this.filterFlags, FLAG_TRIO)));
            itemList.add(new ItemPopup.RadioItem(ItemPopup.MenuLevel.FIXED, 2,
                R.string.filter_halves, hasFlag(this.filterFlags, FLAG_HALVES)));
        }
        ItemPopup newPopup = new ItemPopup(itemList, this);
        newPopup.show(anchor, PopupPlacement.AUTO);
    }

    /** Shows the {@link ActivityMahjong.GameMode} select menu. */
    private void showModeMenu(View anchor) {
        ArrayList itemList = new ArrayList<>();
        String gameModeName =
            prefs.getString("game_mode", "");
        itemList.add(new ItemPopup.RadioItem(ItemPopup.MenuLevel.FIXED, 1,
            R.string.choice_standard, gameModeName.equalsIgnoreCase("STANDARD")));
        itemList.add(new ItemPopup.RadioItem(ItemPopup.MenuLevel.FIXED, 1,
            R.string.choice_race, gameModeName.equalsIgnoreCase("RACE")));
        itemList.add(new ItemPopup.RadioItem(ItemPopup.MenuLevel.FIXED, 1,
            R.string.choice_chase, gameModeName.equalsIgnoreCase("CHASE")));
        itemList.add(new ItemPopup.RadioItem(ItemPopup.MenuLevel.FIXED, 1,
            R.string.choice_memory, gameModeName.equalsIgnoreCase("MEMORY")));

        ItemPopup popup = new ItemPopup(itemList, this);
        // Unlike the filter menu, this popup sets clickDismisses.
        popup.clickDismisses = true;
        popup.show(anchor, PopupPlacement.AUTO);
    }

    /**
     * Shows the help tips that are due.
     */
    private void showPrompts() {
        // Both tips can be due on the same resume, in which case both overlays are shown.
        if (promptHelper.shouldShow(
                "firstAppearance2", 1, null)) {
            showFirstAppearanceTips();
        }
        if (promptHelper.shouldShow(
                "promptGameMode", 1, this::isGameModeChosen)) {
            showGameModeTips();
        }
    }

    /** Applies the filter or game mode chosen from a popup menu.
     * @param item the MenuItem that was clicked
     */
    @Override
    public void onItemClicked(ItemPopup.MenuItem item) {
        int filterBits = 0;
        int groupBits = 0;
        String newMode = "";
        // Ids not listed leave filterBits at 0 and newMode empty, so the click changes nothing.
        switch (item.getId()) {
            case R.string.filter_all_boards:
                groupBits = GROUP_SOLVED;
                filterBits = FLAG_ALL_BOARDS;
                break;
            case R.string.filter_unsolved:
                groupBits = GROUP_SOLVED;
                filterBits = FLAG_UNSOLVED;
                break;
            case R.string.filter_all_layouts:
                groupBits = GROUP_LAYOUT;
                filterBits = FLAG_ALL_LAYOUTS;
                break;
            case R.string.filter_standard:
                groupBits = GROUP_LAYOUT;
                filterBits = FLAG_STANDARD;
                break;
            case R.string.filter_layered:
                groupBits = GROUP_LAYOUT;
                filterBits = FLAG_LAYERED;
                break;
            case R.string.filter_trio:
                groupBits = GROUP_LAYOUT;
                filterBits = FLAG_TRIO;
                break;
            case R.string.filter_halves:
                groupBits = GROUP_LAYOUT;
                filterBits = FLAG_HALVES;
                break;
            case R.string.choice_standard:
                newMode = "STANDARD";
                break;
            case R.string.choice_chase:
                newMode = "CHASE";
                break;
            case R.string.choice_race:
                newMode = "RACE";
                break;
            case R.string.choice_memory:
                newMode = "MEMORY";
                break;
        }
        if (filterBits != 0) {
            // Remove filter bits for the item's group, add selected filter bit.
            filterFlags &= ~groupBits;
            filterFlags |= filterBits;
            layouts = loadLayouts();
            final GridAdapter adapter = (GridAdapter) gridView.getAdapter();
            if (adapter != null) {
                adapter.setLayouts(layouts);
            }
            // The selection is recomputed from gameId against the new array rather than kept at
            // the old index, which may no longer exist.
            restoreSelection();
            updateOptionsRowVisibility();
        }
        if (!newMode.isEmpty()) {
            // The saved games of the new mode decide the new game button from now on.
            prefs.edit().putString("game_mode", newMode).apply();
            setModeLabel(newMode);
            gameMode = ActivityMahjong.GameMode.valueOf(newMode);
            savedGames = gameType.getSavedState(activity, gameMode);
            onTileSelected(selectedPosition,
                selectedPosition < 0 ? null : layouts[selectedPosition]);
        }
    }

    /**
     * Called when the menu items change.
     */
    @Override
    public void onItemsChanged(Collection itemList) {
        // Nothing to do.  Selectable items are handled by onItemClicked.
    }

    /** {@inheritDoc */
    @Override
    public void onClick(View view) {
        // The activity must implement DialogCallback, or this cast throws. It is null only when
        // the fragment has no activity.
        final BaseDialogFragment.DialogCallback callback =
                (BaseDialogFragment.DialogCallback) getActivity();
        Bundle results;
        final int requestCode = getArgsOrEmpty().getInt("requestCode");
        int id = view.getId();
        if (id == R.id.button_mode_help) {
            showModeMenu(view);
        } else if (id == R.id.button_filter_help) {
            showFilterMenu(view);
        } else if (id == R.id.button_cancel) {
            if (callback != null) {
                callback.onDialogCancelled(requestCode);
            }
            dismiss();
        } else if (id == R.id.button_ok) {
            // Play discards any saved game for the selected board before starting; the new game
            // button does not.
            savedGames.edit().remove(layouts[selectedPosition].getHashId()).apply();
            results = new Bundle();
            prefs.edit().putString("game_type", gameType.name()).apply();
            // Recorded so restoreSelection preselects this board the next time the dialog opens.
            gameType.setLastPlayed(activity, layouts[selectedPosition].getId());
            results.putBoolean("play", true);
            results.putString(KEY_GAME_TYPE, gameType.name());
            if (callback != null) {
                callback.onDialogResult(requestCode, results);
            }
            dismiss();
        } else if (id == R.id.button_new_game) {
            results = new Bundle();
            prefs.edit().putString("game_type", gameType.name()).apply();
            gameType.setLastPlayed(activity, layouts[selectedPosition].getId());
            results.putBoolean("play", true);
            results.putString(KEY_GAME_TYPE, gameType.name());
            if (callback != null) {
                callback.onDialogResult(requestCode, results);
            }
            dismiss();
        }
    }

    /** The argument and result key for the game type. */
    public static final String KEY_GAME_TYPE = "gameType";

    /**
     * The maximum number of bitmap sizes to keep in the tile bitmap cache.
     */
    private static final int MAX_CACHED_BITMAPS = 20;
}
