package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syvorio.mahjong.AppConfig;
import com.syvorio.mahjong.R;
import com.syvorio.mahjong.ThemeManager;

import app.tiles.Board;

import java.util.Locale;

/**
 * Shows the scores of a board layout and lets the player replay or undo.
 *
 */
public final class ChoiceDialog extends BaseDialogFragment implements View.OnClickListener
{
    private ListView listView;

    String layoutId;
    private ViewGroup rootView;

    /**
     * Set up list when arguments are present and views available.
     */
    private void setUpList()
    {
        // All boards are reloaded before the backup, so resetAllBackups saves the freshly loaded
        // state that undo returns to.
        Board.loadAllBoards(activity, AppConfig.flavor, this.getResources().getStringArray(R.array.BoardLayouts));

        // make a backup in case we want to undo a new game/replay
        Board.resetAllBackups();

        // The adapter must be set before refreshView, which reads it back with a cast.
        listView.setAdapter(new OptionAdapter(activity));

        refreshView();
    }

    /**
     * Inject our views.
     *
     * @param rootView root view
     */
    private void bindViews(ViewGroup rootView)
    {
        rootView.findViewById(R.id.btnUndo).setOnClickListener(this);
        rootView.findViewById(R.id.btnDone).setOnClickListener(this);
        listView = rootView.findViewById(R.id.lvChoice);
    }

    /**
     * Set up arguments for this modal dialog.
     *
     * @param requestCode for the dialog's requester
     * @param layoutId layout id
     * @return dialog fragment
     */
    public static ChoiceDialog newInstance(int requestCode, String layoutId)
    {
        return createInstance
            (requestCode,
             WindowStyle.NO_TITLE,
             DialogTheme.FULL_IF_SMALL,
             DialogSize.HUGE,
             layoutId);
    }

    /**
     * Factory method assigns all possible dialog arguments.
     *
     * @param requestCode requestCode
     * @param windowStyle window no-title style
     * @param dialogTheme dialog theme
     * @param insetStyle  dialog inset style
     * @param layoutId    layout id
     * @return dialog
     */
    static ChoiceDialog createInstance
        (int requestCode,
         WindowStyle windowStyle,
         DialogTheme dialogTheme,
         DialogSize insetStyle,
         String layoutId)
    {
        // layoutId travels in the arguments and is read back in onCreateView.
        ChoiceDialog self = new ChoiceDialog();
        Bundle args = new Bundle();

        args.putInt("requestCode", requestCode);
        args.putString("style", windowStyle.name());
        args.putString("theme", dialogTheme.name());
        args.putString("size", insetStyle.name());
        args.putString("layoutId", layoutId);

        self.setArguments(args);
        return self;
    }

    /**
     * Refresh view after changes.
     */
    public void refreshView()
    {
        OptionAdapter adapter = (OptionAdapter) listView.getAdapter();
        // The layoutId is the same one each time, so both the caption and the score list follow
        // that one board.
        Board board = Board.getBoard(layoutId);
        adapter.update(board);
        adapter.notifyDataSetInvalidated();

        TextView captionView = rootView.findViewById(R.id.txtLevel);
        captionView.setText(board.getDisplayName());

        // undo button action changes by context
        //
        Button undoButton = rootView.findViewById(R.id.btnUndo);
        // The label is inverted: once a replay has undo state, the button offers redo. Otherwise
        // it is enabled only when a best game exists to replay.
        if (board.hasUndo())
        {
            undoButton.setText(R.string.btnRedo);
            undoButton.setEnabled(true);
        }
        else
        {
            undoButton.setText(R.string.btnUndo);
            undoButton.setEnabled(board.hasBest());     // we can restore a best game (replay)
        }
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        if (id == R.id.btnUndo)
        {
            // replay best game so far
            //
            OptionAdapter adapter = (OptionAdapter) listView.getAdapter();
            // This uses the adapter's selection, which refreshView sets, so refreshView must have
            // run before any click.
            Board board = adapter.getSelection();
            if (board.hasUndo())
            {
                // undo replay
                //
                board.restoreUndoScores(activity);
                Button undoButton = (Button) view;
                undoButton.setText(R.string.btnUndo);
            }
            else
            {
                board.undo(activity);
                Button undoButton = (Button) view;
                undoButton.setText(R.string.btnRedo);
            }

            // Scores are re-read after a replay or undo, and invalidating rebuilds every row.
            adapter.update(board);
            adapter.notifyDataSetInvalidated();
        }
        else if (id == R.id.btnDone)
        {
            // just dismiss popup
            //
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = (ViewGroup) inflater.inflate(R.layout.dialog_choice, container, false);
        Bundle args = getArgsOrEmpty();
        // This is an empty string when the argument is absent.
        layoutId = args.getString("layoutId", "");
        bindViews(rootView);
        // setUpList needs rootView and listView, so the inflate and bindViews must come first.
        setUpList();
        return rootView;
    }

    /**
     * Adapter with formatted scores.
     */
    private static class OptionAdapter extends BaseAdapter
    {
        private final LayoutInflater inflater;
        /**
         * The list shows one blank row until update supplies scores.
         */
        String[] items = { "" };
        private Board selection;

        /**
         * Constructor - please include activity.
         *
         */
        OptionAdapter(Activity activity)
        {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Show the formatted scores of the given board.
         *
         */
        void update(Board board)
        {
            this.selection = board;
            items = board.formatScores();
        }

        public Board getSelection()
        {
            return selection;
        }

        @Override
        public int getCount()
        {
            return items.length;
        }

        @Override
        public Object getItem(int i)
        {
            return items[i];
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        /**
         * Custom view building.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            final int itemColor = ThemeManager.INSTANCE.getCurrentTheme().dialog.text;

            String label = (String) getItem(i);

            if (view == null) {
                // A recycled row is reused, and a new one is inflated only when none is given.
                view = inflater.inflate(R.layout.row_reorder, viewGroup, false);
            }

            TextView tvLabel = view.findViewById(R.id.tvName);
            tvLabel.setText(String.format(Locale.US, "%s", label));
            tvLabel.setTextColor(itemColor);

            TextView rankView = view.findViewById(R.id.rankInfo);
            rankView.setTextColor(itemColor);
            // Ranks are 1-based: row 0 shows "1.".
            rankView.setText(String.format(Locale.US,"%d.", i + 1));

            ImageView ivDrag = view.findViewById(R.id.ivDrag);
            // INVISIBLE keeps the drag handle's space, so rows line up with the reorder layout.
            ivDrag.setVisibility(View.INVISIBLE);

            return view;
        }
    }
}
