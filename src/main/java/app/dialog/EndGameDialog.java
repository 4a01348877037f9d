package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.notice.Notifier;
import app.tiles.Board;
import com.syvorio.mahjong.ActivityMahjong;
import com.syvorio.mahjong.GameType;
import com.syvorio.mahjong.R;
import com.syvorio.mahjong.ThemeManager;

import java.util.Locale;

/**
 * To parent Activity:
 * <p/>
 * You must implement the BaseDialogFragment.DialogCallback interface to handle the end game
 * events.
 * <p/>
 * To create:
 * <p/>
 * Use the newInstance static factory methods to create an instance. You must specify the requestCode
 * that is passed back to you through DialogCallback.onDialogResult().
 * <p/>
 * The return Bundle will contain one of
 * "newGame": true <-- player requested a new game
 * "restartGame": true <-- player requested a restart
 */
public final class EndGameDialog extends BaseDialogFragment implements View.OnClickListener {

    private ViewGroup rootView;
    private TextView descriptionView;
    private ListView scoreList;
    private TextView timeView;
    private View facebookButton;

    public EndGameDialog() {
    }

    private void bindViews(ViewGroup view) {
        timeView = view.findViewById(R.id.time);
        descriptionView = view.findViewById(R.id.description);
        scoreList = view.findViewById(R.id.scores);
        ViewGroup buttonBar = view.findViewById(R.id.button_bar);
        // New game and restart are always wired. The share button is wired only in onCreateView,
        // and only when enabled.
        buttonBar.findViewById(R.id.new_game_button).setOnClickListener(this);
        buttonBar.findViewById(R.id.restart_button).setOnClickListener(this);
        facebookButton = buttonBar.findViewById(R.id.facebook_button);
    }

    /**
     * Create a new dialog instance with the specified options.
     *
     * @param requestCode request code used to check callback return result from this dialog
     * @return a new instance.
     */
    static EndGameDialog newInstanceWithOptions(int requestCode,
        WindowStyle windowStyleOption,
        DialogTheme dialogTheme,
        DialogSize dialogSize,
        boolean enableFacebookButton,
        String gameDescription,
        String gameTime,
        int highScorePosition)

    {
        EndGameDialog endGameDialog = new EndGameDialog();
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        // Enums are stored by name, so the Bundle holds only strings.
        args.putString("style", windowStyleOption.name());
        args.putString("theme", dialogTheme.name());
        args.putString("size", dialogSize.name());
        args.putBoolean("useFacebook", enableFacebookButton);
        args.putString("gameDescription", gameDescription);
        args.putString("gameTime", gameTime);
        args.putInt("highScorePosition", highScorePosition);
        endGameDialog.setArguments(args);
        // Back and outside taps cannot close the dialog, so it only goes away once the player
        // picks new game or restart.
        endGameDialog.setCancelable(false);
        return endGameDialog;
    }

    /**
     * Create a new dialog with default options.
     *
     * @param requestCode        request code used to check callback return result from this dialog
     * @param highScorePosition  the position of the score on the high scores list
     * @param enableFacebookShare whether to show a Facebook Share button
     * @param gameDescription     the name of the game
     * @param gameTime            the time the game took to complete
     * @return a new instance
     */
    public static EndGameDialog newInstance(int requestCode, boolean enableFacebookShare, String gameDescription,
        String gameTime, int highScorePosition) {
        // The defaults are no title, the full theme on small screens, and the largest size.
        return newInstanceWithOptions(requestCode, WindowStyle.NO_TITLE,
            DialogTheme.FULL_IF_SMALL, DialogSize.HUGE, enableFacebookShare, gameDescription,
            gameTime, highScorePosition);
    }

    @Override
    public void onClick(View v) {
        // The host activity must implement DialogCallback or this cast throws. It is null after
        // detaching, so results are then dropped but the dialog still dismisses.
        DialogCallback callback = (DialogCallback) getActivity();

        int requestCode = getArgsOrEmpty().getInt("requestCode");
        Bundle result = new Bundle();
        switch (v.getId()) {
            case R.id.new_game_button:
                result.putBoolean("newGame", true);
                if (callback != null) {
                    callback.onDialogResult(requestCode, result);
                }
                dismiss();
                break;
            case R.id.restart_button:
                result.putBoolean("restartGame", true);
                if (callback != null) {
                    callback.onDialogResult(requestCode, result);
                }
                dismiss();
                break;
            case R.id.facebook_button:
                // This needs the host to be ActivityMahjong. On success the dialog stays open. On
                // failure the button is disabled so the player cannot retry a failing share.
                if (!((ActivityMahjong) activity).shareScreenshot()) {
                    Notifier.showMessage(activity, R.string.failed_to_save_screenshot_for_sharing,
                        Notifier.Severity.WARNING);
                    facebookButton.setEnabled(false);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.end_game_dialog, container, false);
        bindViews(rootView);

        Bundle args = getArgsOrEmpty();

        timeView.setText(activity.getString(R.string.time, args.get("gameTime")));
        // The default applies only when the key is absent. A stored name that matches no GameType
        // makes valueOf throw.
        GameType gameType = GameType.valueOf(prefs.getString("game_type", GameType.MAHJONG_GENIUS.name()));

        descriptionView.setText(args.getString("gameDescription"));
        // The share button is wired and shown only when enabled. Otherwise it keeps the visibility
        // set in the layout.
        if (args.getBoolean("useFacebook", false)) {
            facebookButton.setOnClickListener(this);
            facebookButton.setVisibility(View.VISIBLE);
        }
        scoreList
            .setAdapter(new EndGameDialog.ScoreAdapter(activity, gameType, args.getInt("highScorePosition")));
        return rootView;
    }

    public static class ScoreAdapter extends BaseAdapter {
        Activity activity;
        final String[] names;
        private final Board board;
        private final int highlightPosition;
        private final LayoutInflater inflater;

        ScoreAdapter(Activity activity, GameType gameType, int highlightPosition) {
            this.activity = activity;
            this.highlightPosition = highlightPosition;
            // The scores are read once, when the adapter is built. Later changes to the board do
            // not show until a new adapter is created.
            board = Board.getBoard(gameType.getLastPlayed(activity));
            names = board.formatScores();
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return names.length;
        }

        @Override
        public Object getItem(int position) {
            return names[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ThemeManager.Theme theme = ThemeManager.INSTANCE.getCurrentTheme();
            ThemeManager.Theme.DialogColors dialog = theme.dialog;
            // highlightPosition is zero-based and matches the list position. A value outside 0 to
            // count-1 highlights no row.
            int color = (position == highlightPosition) ? Color.RED : dialog.text;
            String item = (String) getItem(position);
            View view;
            // Rows are recycled, so every field below is reset on each bind. Otherwise a reused
            // row would keep an earlier row's colour.
            if (convertView == null) {
                view = inflater.inflate(R.layout.score_row, parent, false);
            } else {
                view = convertView;
            }
            TextView textView = view
                .findViewById(R.id.name);
            textView.setText(String.format(Locale.US, "%s", item));
            textView.setTextColor(color);
            TextView rankView = view.findViewById(R.id.rank);
            rankView.setTextColor(color);
            // Ranks are shown one-based, so position 0 displays "1." and position 2 displays "3.".
            rankView.setText(String.format(Locale.US, "%d.", position + 1));
            ImageView imageView = view.findViewById(R.id.icon);
            // The icon is hidden on every row. INVISIBLE still reserves its space, which keeps the
            // row layout fixed.
            imageView.setVisibility(View.INVISIBLE);
            return view;
        }
    }
}
