/*
 * Presents a game menu dialog that shows a description and an elapsed-time text, with buttons to
 * start a new game, restart the current one and, optionally, share a screenshot. The factories
 * store the texts and the share flag in the arguments. onCreateView binds and fills the views, and
 * onClick reports the chosen action to the activity under the request code.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvorio.mahjong.ActivityMahjong;
import com.syvorio.mahjong.R;

import app.notice.Notifier;

public final class GameSelectDialogFragment extends BaseDialogFragment
	implements View.OnClickListener {

    private ViewGroup rootView;
    private TextView descriptionText;
    private TextView timeText;
    private View facebookButton;

    /**
     * Only the new-game and restart buttons get the click listener here; the share button is just
     * remembered, and onCreateView wires it up when sharing is enabled.
     */
    private void bindViews(final ViewGroup view) {
	descriptionText = view.findViewById(R.id.game_description);
	timeText = view.findViewById(R.id.game_time);

	ViewGroup parent = view.findViewById(R.id.dialog_buttons);
	parent.findViewById(R.id.new_game).setOnClickListener(this);
	parent.findViewById(R.id.restart_game).setOnClickListener(this);
	facebookButton = parent.findViewById(R.id.dialog_share);
    }

    /**
     * Always non-cancelable, so the dialog is closed by the dismiss calls in onClick.
     */
    static GameSelectDialogFragment newInstanceWithArgs(int requestCode,
	    final WindowStyle style, final DialogTheme theme, final DialogSize size,
	    boolean useFacebook, String gameDescription,
	    String gameTime) {
	GameSelectDialogFragment fragment = new GameSelectDialogFragment();

	Bundle args = new Bundle();
	args.putInt("requestCode", requestCode);
	args.putString("style", style.name());
	args.putString("theme", theme.name());
	args.putString("size", size.name());
	args.putBoolean("useFacebook", useFacebook);
	args.putString("gameDescription", gameDescription);
	args.putString("gameTime", gameTime);
	args.putInt("title", R.string.dlgGames);
	fragment.setArguments(args);
	fragment.setCancelable(false);

	return fragment;
    }

    public static GameSelectDialogFragment newInstance(final int requestCode,
	    boolean useFacebook, String gameDescription,
	    String gameTime) {
	return newInstanceWithArgs(requestCode,
		WindowStyle.NO_TITLE, DialogTheme.DIALOG, DialogSize.V_LARGE,
		useFacebook, gameDescription, gameTime);
    }

    @Override
    public void onClick(final View view) {
	DialogCallback callback = (DialogCallback)getActivity();
	int requestCode = this.getArgsOrEmpty().getInt("requestCode");

	Bundle bundle = new Bundle();
	switch (view.getId()) {
	case R.id.new_game:
	    bundle.putBoolean("newGame", true);
	    if (callback != null)
		callback.onDialogResult(requestCode, bundle);
	    this.dismiss();
	    break;

	case R.id.restart_game:
	    bundle.putBoolean("restartGame", true);
	    if (callback != null)
		callback.onDialogResult(requestCode, bundle);
	    this.dismiss();
	    break;

	// Sharing keeps the dialog open. On failure a warning is shown and the share button is
	// disabled, so it cannot be tried again in this dialog. The cast expects the host activity to
	// be an ActivityMahjong.
	case R.id.dialog_share:
	    if (!((ActivityMahjong)activity).shareScreenshot()) {
	        Notifier.showMessage(activity, R.string.sentScreenshotFailed
			, Notifier.Severity.WARNING);
		facebookButton.setEnabled(false);
            }
	    break;
	}
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
	rootView = (ViewGroup)inflater.inflate(
		R.layout.dialog_new_game_alt, container, false);

	bindViews(rootView);
	Bundle args = this.getArgsOrEmpty();
	descriptionText.setText(args.getString("gameDescription"));
	// gameTime is passed as the format argument of the gameTime string resource.
	timeText.setText(activity.getString(R.string.gameTime, args.get("gameTime")));
	// Without useFacebook the share button keeps its layout visibility and gets no listener.
	if (args.getBoolean("useFacebook", false)) {
	    facebookButton.setOnClickListener(this);
	    facebookButton.setVisibility(View.VISIBLE);
        }
	return rootView;
    }
}
