/*
 * Shows a dialog with two horizontal pick lists, one for the board background and one for the tile
 * set, with a tab strip that flips between them. Each adapter keeps its selected row, draws that
 * row enlarged, and passes the tapped position and key to a listener. The dialog's listeners store
 * the key in preferences and send it straight to the hosting activity through onDialogValue; the
 * yes button only reports a "yes" flag and closes. Tile-set previews are painted into one bitmap
 * per row by drawing a small selector board with each tile set, using a single Canvas shared by
 * the adapter.
 */
package app.dialog;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.syvorio.mahjong.AppConfig;
import com.syvorio.mahjong.R;

import app.game.SpacingItemDecoration;

import app.tiles.Board;
import app.tiles.TileSet;

import app.util.BitmapUtils;
import app.util.BoxSides;
import app.util.GridPosition;

/**
 * Dialog for picking the board background and the tile set.
 */
public final class BoardSettingsDialog extends BaseDialogFragment
		implements View.OnClickListener, TabLayout.OnTabSelectedListener {

	private ViewGroup rootView;
	/**
	 * Holds the two list pages; every tab selection flips it to the other page.
	 */
	private ViewSwitcher switcher;
	private RecyclerView backgroundList;
	private RecyclerView tileSetList;

	/**
	 * Uses fixed values: no title, the plain dialog theme and the huge size.
	 */
	public static BoardSettingsDialog newInstance(int ident) {
		return create(ident, WindowStyle.NO_TITLE, DialogTheme.DIALOG, DialogSize.V_HUGE);
	}

	/**
	 * The request code and the enum names go into the fragment arguments, so they can be read back
	 * with getArgsOrEmpty after the fragment is recreated.
	 */
	static BoardSettingsDialog create(int ident, WindowStyle style, DialogTheme theme, DialogSize size) {
		BoardSettingsDialog dialog = new BoardSettingsDialog();
		Bundle args = new Bundle();
		args.putInt("requestCode", ident);
		args.putString("style", style.name());
		args.putString("theme", theme.name());
		args.putString("size", size.name());
		dialog.setArguments(args);
		dialog.setCancelable(true);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment hands this view back to the framework rather
		// than adding it to the container itself.
		rootView = (ViewGroup) inflater.inflate(R.layout.dialog_board_settings, container, false);
		bindViews(rootView);
		return rootView;
	}

	/**
	 * Must run after inflation, because the list setup methods read the switcher and list fields
	 * that are assigned here.
	 */
	private void bindViews(ViewGroup view) {
		TextView title = view.findViewById(R.id.title);
		// On small screens the title is hidden so the lists get more room.
		if (isSmallScreen()) {
			title.setVisibility(View.GONE);
		}
		TabLayout tabLayout = view.findViewById(R.id.tabLayout);
		tabLayout.addOnTabSelectedListener(this);
		switcher = view.findViewById(R.id.viewSwitcher);
		backgroundList = view.findViewById(R.id.backgrounds);
		tileSetList = view.findViewById(R.id.tileSets);
		setupBackgroundList();
		setupTileSetList();
		view.findViewById(R.id.yes).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// If an activity is attached but does not implement DialogCallback, this cast throws; a
		// detached fragment yields null, and then no result is sent.
		DialogCallback callback = (DialogCallback) getActivity();
		Bundle args = getArgsOrEmpty();
		int requestCode = args.getInt("requestCode");
		Bundle result = new Bundle();
		// Only the yes button is wired to this listener, so other ids fall through and do nothing.
		if (view.getId() == R.id.yes) {
			result.putBoolean("yes", true);
			if (callback != null) {
				callback.onDialogResult(requestCode, result);
			}
			// The dialog closes whether or not a callback received the result.
			dismiss();
		}
	}

	private void setupBackgroundList() {
		// With no stored value the key is "RANDOM"; a key missing from the key array falls back to
		// index 0 through indexOf.
		String selectedBackgroundKey = prefs.getString("background", "RANDOM");
		int selectedPosition = indexOf(selectedBackgroundKey, R.array.background_keys);
		int padding = getResources().getDimensionPixelOffset(R.dimen.dimen_12);
		SpacingItemDecoration decor
				= new SpacingItemDecoration(SpacingItemDecoration.Orientation.HORIZONTAL, padding, false);
		backgroundList.addItemDecoration(decor);
		LinearLayoutManager layoutManager
				= new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
		backgroundList.setLayoutManager(layoutManager);
		// Item sizes never change the list's own size, so RecyclerView can skip a full relayout
		// when items change.
		backgroundList.setHasFixedSize(true);
		// requireActivity throws if the fragment is not attached, so this must be called only
		// while it is.
		BackgroundAdapter adapter = new BackgroundAdapter(requireActivity(), selectedPosition,
				(position, key) -> saveBackground(position, key));
		backgroundList.setAdapter(adapter);
		// Brings the stored choice into view when the dialog opens, even if it lies far along the
		// row.
		backgroundList.scrollToPosition(selectedPosition);
	}

	/**
	 * A linear search of the string array, where the first match wins; a missing key gives 0
	 * rather than -1, so the first entry is then shown as selected.
	 */
	private int indexOf(String key, int keysId) {
		String[] keys = resources.getStringArray(keysId);
		for (int i = 0; i < keys.length; i++) {
			if (key.equals(keys[i])) {
				return i;
			}
		}
		return 0;
	}

	private void setupTileSetList() {
		String selectedTileSetKey = prefs.getString("tile_set", "tile_set_oriental");
		int selectedPosition = indexOf(selectedTileSetKey, R.array.tile_set_keys);
		// The paid edition and the other builds load different board layouts for the preview.
		String selectorName = AppConfig.paidEdition ? "tile_set_selector" : "tile_set_selector_portrait";
		Board board = Board.loadBoard(getContext(), selectorName);
		int padding = getResources().getDimensionPixelOffset(R.dimen.dimen_12);
		SpacingItemDecoration decor
				= new SpacingItemDecoration(SpacingItemDecoration.Orientation.HORIZONTAL, padding, false);
		tileSetList.addItemDecoration(decor);
		LinearLayoutManager layoutManager
				= new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
		tileSetList.setLayoutManager(layoutManager);
		tileSetList.setHasFixedSize(true);
		// The adapter receives the same selected index that the scroll call below uses, so the
		// enlarged row is the one brought into view.
		TileSetAdapter adapter = new TileSetAdapter(activity, selectedPosition, board,
				(position, key) -> saveTileSet(position, key));
		tileSetList.setAdapter(adapter);
		tileSetList.scrollToPosition(selectedPosition);
	}

	private void saveBackground(int position, String key) {
		prefs.edit()
				.putString("background", key)
				.apply();
		// Each pick is reported at once through onDialogValue, while the dialog is still open.
		// The yes button later sends only the "yes" flag.
		DialogCallback callback = (DialogCallback) getActivity();
		Bundle args = getArgsOrEmpty();
		int requestCode = args.getInt("requestCode");
		Bundle result = new Bundle();
		result.putString("background", key);
		if (callback != null) {
			callback.onDialogValue(requestCode, result);
		}
	}

	/**
	 * Both preference entries get the same key, and the key sent to the activity is "tileset",
	 * which differs from the preference name "tile_set".
	 */
	private void saveTileSet(int position, String key) {
		prefs.edit()
				.putString("tile_set", key)
				.putString("preferred_tile_set", key)
				.apply();
		DialogCallback callback = (DialogCallback) getActivity();
		Bundle args = getArgsOrEmpty();
		int requestCode = args.getInt("requestCode");
		Bundle result = new Bundle();
		result.putString("tileset", key);
		if (callback != null) {
			callback.onDialogValue(requestCode, result);
		}
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {
	}

	/**
	 * A ViewSwitcher holds two children, so each newly selected tab shows the page that was
	 * hidden.
	 */
	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		switcher.showNext();
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	/**
	 * Lists backgrounds in the order of the title array and looks up the key at the same index, so
	 * the title and key arrays line up by position.
	 */
	private static class BackgroundAdapter
			extends RecyclerView.Adapter<BackgroundAdapter.BackgroundViewHolder> {

		interface BackgroundPickListener {
			void onPick(int position, String key);
		}

		private final Activity activity;
		private final String packageName;
		private final BackgroundPickListener listener;
		private final LayoutInflater inflater;
		private final String[] keys;
		private final String[] titles;
		private final int imageWidth;
		private final int imageHeight;
		/**
		 * Kept so that only one row is drawn enlarged; taps change it.
		 */
		private int selectedIndex;

		BackgroundAdapter(Activity activity, int selectedIndex, BackgroundPickListener listener) {
			this.activity = activity;
			this.selectedIndex = selectedIndex;
			this.packageName = activity.getPackageName();
			Resources resources = activity.getResources();
			this.titles = resources.getStringArray(R.array.backgrounds);
			this.keys = resources.getStringArray(R.array.background_keys);
			this.imageWidth = resources.getDimensionPixelOffset(R.dimen.dimen_64);
			this.imageHeight = resources.getDimensionPixelOffset(R.dimen.dimen_36);
			this.listener = listener;
			this.inflater = LayoutInflater.from(activity);
		}

		@Override
		public BackgroundViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = inflater.inflate(R.layout.background_item, parent, false);
			return new BackgroundViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(BackgroundViewHolder holder, int position) {
			bindBackground(holder, position);
		}

		@Override
		public int getItemCount() {
			// The count comes from the titles, so the key array must have at least as many
			// entries.
			return titles.length;
		}

		public void bindBackground(BackgroundViewHolder viewHolder, int position) {
			boolean showAds = AppConfig.showAds;
			// The first two entries share the random-background preview image
			String id = position == 0 || position == 1  ?
					(showAds ? "random_images_port" : "random_images") : keys[position];
            // The drawable is looked up by name at run time, so each key must match a drawable
            // name in the package.
            int resourceId = viewHolder.imageView.getResources().getIdentifier(
                    id, "drawable", packageName);
            Bitmap bitmap = BitmapUtils.decodeFitResource(activity, resourceId,
                    imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
			// Only the second entry gets this alpha and grey backdrop, which sets it apart from
			// the first entry that uses the same image.
			if (position == 1) {
				BitmapUtils.applyAlphaAndBackground(bitmap, 95, 0xff9F9F9F);
			}
			viewHolder.imageView.setImageBitmap(bitmap);
			viewHolder.titleView.setText(titles[position]);
			// The scale is set on every bind, not only for the selected row, because recycled
			// holders would otherwise keep the enlarged size of a row they showed before.
			float scale = position == selectedIndex ? 1.13f : 1.0f;
			viewHolder.container.setScaleX(scale);
			viewHolder.container.setScaleY(scale);
		}

		class BackgroundViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

			private final ViewGroup container;
			private final ImageView imageView;
			private final TextView titleView;

			BackgroundViewHolder(View itemView) {
				super(itemView);
				container = itemView.findViewById(R.id.container);
				imageView = itemView.findViewById(R.id.imageView);
				titleView = itemView.findViewById(R.id.titleView);
				itemView.setOnClickListener(this);
			}

			@Override
			public void onClick(View view) {
				// Both the old and the new rows are marked changed so each one rebinds with its
				// new scale; tapping the row that is already selected skips that but still reports
				// the pick.
				int oldPosition = selectedIndex;
				int position = getAdapterPosition();
				if (position != oldPosition) {
					BackgroundAdapter.this.notifyItemChanged(oldPosition);
					BackgroundAdapter.this.notifyItemChanged(position);
					selectedIndex = position;
				}
				listener.onPick(position, keyAt(position));
			}
		}

		private String keyAt(int position) {
			return keys[position];
		}
	}

	/**
	 * Shows a preview of each tile set in the same item layout as the backgrounds, counting rows
	 * by the key array.
	 */
	public static class TileSetAdapter
			extends RecyclerView.Adapter<TileSetAdapter.TileSetViewHolder> {

		interface TileSetPickListener {
			void onPick(int position, String key);
		}

		private final Activity activity;
		/**
		 * A single board is shared by every row; bind reloads it before each drawing and restores
		 * its backup afterwards.
		 */
		private final Board tileSetSelector;
		private final TileSetPickListener listener;
		private final LayoutInflater inflater;
		private final String[] keys;
		private final String[] titles;
		private final int imageWidth;
		private final int imageHeight;
		private final int padding;
		private int selectedIndex;
		/**
		 * One canvas is shared by all holders and is pointed at a holder's bitmap each time that
		 * holder draws.
		 */
		final Canvas canvas;

		TileSetAdapter(Activity activity, int selectedIndex, Board tileSetSelector,
					   TileSetPickListener listener) {
			this.activity = activity;
			this.tileSetSelector = tileSetSelector;
			this.listener = listener;
			this.selectedIndex = selectedIndex;
			Resources res = activity.getResources();
			this.keys = res.getStringArray(R.array.tile_set_keys);
			this.titles = res.getStringArray(R.array.tile_sets);
			this.imageWidth = res.getDimensionPixelOffset(R.dimen.dimen_64);
			this.imageHeight = res.getDimensionPixelOffset(R.dimen.dimen_36);
			this.padding = res.getDimensionPixelOffset(R.dimen.dimen_4);
			this.inflater = LayoutInflater.from(activity);
			this.canvas = new Canvas();
		}

		@Override
		public TileSetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = inflater.inflate(R.layout.background_item, parent, false);
			return new TileSetViewHolder(itemView);
		}

		@Override
		public void onBindViewHolder(TileSetViewHolder holder, int position) {
			bindTileSet(holder, position);
		}

		@Override
		public int getItemCount() {
			return keys.length;
		}

		public void bindTileSet(TileSetViewHolder viewHolder, int position) {
			viewHolder.bind(position);
			float scale = position == selectedIndex ? 1.13f : 1.0f;
			viewHolder.container.setScaleX(scale);
			viewHolder.container.setScaleY(scale);
		}

		public class TileSetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

			private final ViewGroup container;
			private final TextView titleView;
			private final ImageView imageView;
			/**
			 * Each holder owns one bitmap of imageWidth by imageHeight pixels, which is redrawn on
			 * every bind instead of being allocated again.
			 */
			private final Bitmap bitmap;

			TileSetViewHolder(View itemView) {
				super(itemView);
				container = itemView.findViewById(R.id.container);
				titleView = itemView.findViewById(R.id.titleView);
				imageView = itemView.findViewById(R.id.imageView);
				// The grey backdrop shows through wherever the preview bitmap stays transparent
				// after drawing.
				imageView.setBackgroundColor(0xffCCCCCC);
				bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
				itemView.setOnClickListener(this);
			}

			/**
			 * The steps run in a fixed order: reload the shared board, load the tile set for this
			 * row, draw it, then restore the board, so the next row starts from the same board
			 * state.
			 */
			void bind(int position) {
				boolean isSelected = position == selectedIndex;
				itemView.setSelected(isSelected);
				tileSetSelector.reload(activity);
				TileSet tileSet = TileSet.loadTileSet(activity, keys[position]);
				drawTiles(tileSetSelector, bitmap, tileSet);
				tileSetSelector.restoreBackup();
				imageView.setImageBitmap(bitmap);
				titleView.setText(titles[position]);
			}

			/**
			 * Draws a preview of the selector board with the given tile set.
			 *
			 * @param selector the board layout to draw
			 * @param bitmap   the bitmap to draw tiles into
			 * @param tileSet  the tile set to draw with
			 */
			void drawTiles(Board selector, Bitmap bitmap, TileSet tileSet) {
				// The filter multiplies each pixel by the tile set's background color and is used
				// only when the selector board is random.
				Paint selectorPaint = new Paint();
				int selectorAlphaColor = tileSet.getBackgroundColor();
				LightingColorFilter selectorFilter = new LightingColorFilter(selectorAlphaColor, 1);
				selectorPaint.setColorFilter(selectorFilter);
				int contentWidth = bitmap.getWidth();
				int contentHeight = bitmap.getHeight();
				// The bitmap is reused from earlier binds, so it is cleared first to keep the old
				// preview from showing through.
				canvas.setBitmap(bitmap);
				// Clear the canvas to full transparency.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				// The layout is sized to the bitmap minus the padding, which leaves a small margin
				// around the drawn board.
				Board.TileLayout dims = selector.createTileLayout(tileSet,
						contentWidth - padding, contentHeight - padding);
				int tileVSpacing = dims.getTileHeight();
				int tileHSpacing = dims.getTileWidth();
				int pieceVSpacing = dims.getPixelHeight();
				int pieceHSpacing = dims.getPixelWidth();
				BoxSides tileInsets = dims.getFrame();
				BoxSides pieceInsets = dims.getBoundsNone();

				Bitmap stackingBackground = tileSet.scaleBackground(pieceHSpacing, pieceVSpacing);
				Bitmap[] tiles = tileSet.getTiles(dims.getMarginX(), dims.getMarginY());

				int boardWidth = pieceInsets.getWidth();
				int boardHeight = pieceInsets.getHeight();
                // For example, with a 64 px wide bitmap and a 50 px wide board, gridLeft is 7;
                // subtracting the left inset then moves the origin so the board's bounds start at
                // 7.
                int gridLeft = (contentWidth - boardWidth) / 2;
                int gridTop = (contentHeight - boardHeight) / 2;
                int boardLeft = gridLeft - pieceInsets.getLeft();
                int boardTop = gridTop - pieceInsets.getTop();

				int stackLayerSpacingY = dims.getSpanY();
				int stackLayerSpacingX = dims.getSpanX();

				Board.PairIterator iterator = selector.new PairIterator(
						false, false);
				Paint paint = null;
				if (selector.isRandom()) {
					paint = selectorPaint;
				}
				// The faces repeat every nine positions, so the tenth position uses indices[0]
				// again; the tiles array must have more than 41 entries.
				int[] indices = new int[] { 2, 9, 17, 23, 27, 31, 36, 41, 18 };
				int tileStep = 0;
				while (iterator.hasNext()) {
					GridPosition xy = iterator.next();
					// Columns and rows count in half-tile steps, so with tiles 20 px wide column 3
					// lies 30 px right of boardLeft, and each layer adds one more span of offset.
					int left = boardLeft + xy.getColumn() * tileHSpacing / 2
							+ xy.getLayer() * stackLayerSpacingX;
					int top = boardTop + xy.getRow() * tileVSpacing / 2
							+ xy.getLayer() * stackLayerSpacingY;
					// Odd layers are tinted when the selector asks for it
					Paint p = (xy.getLayer() & 1) != 0 ? paint : null;
					canvas.drawBitmap(stackingBackground, left, top, p);
					// Cycle through a fixed selection of tile faces.
					int tileIndex = indices[tileStep++ % 9];
					// The face is drawn after its stacking background and moved inward by the
					// frame insets, so it sits inside the tile's frame.
					canvas.drawBitmap(tiles[tileIndex], left + tileInsets.left, top
							+ tileInsets.top, null);
				}
			}

			@Override
			public void onClick(View view) {
				// Works like the background adapter's tap handling: both changed rows rebind, and
				// the pick is reported even when the same row is tapped again.
				int oldPosition = selectedIndex;
				int position = getAdapterPosition();
				if (position != oldPosition) {
					TileSetAdapter.this.notifyItemChanged(oldPosition);
					TileSetAdapter.this.notifyItemChanged(position);
					selectedIndex = position;
				}
				listener.onPick(position, keyAt(position));
			}
		}

		private String keyAt(int position) {
			return keys[position];
		}
	}
}
