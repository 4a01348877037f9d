/*
 * Shows a configurable alert dialog with title, body and footer text, up to three buttons, an
 * optional do-not-ask checkbox and an optional delayed fade-in of the button bar. The Builder or
 * the newInstance factories pack the options into the fragment's argument Bundle. onCreateView
 * reads them back to fill the inflated layout, and onResume starts the fade-in. A button click
 * builds a result Bundle with the checkbox state and the pressed button, hands it to the hosting
 * activity as a DialogCallback under the request code, then dismisses the dialog.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syvorio.mahjong.R;
import com.syvorio.mahjong.ThemeManager;

import game.HtmlImageGetter;

public final class AlertDialogFragment extends BaseDialogFragment
	implements View.OnClickListener {

    /**
     * Root of the inflated dialog_alert layout; setTextFromBundle looks up its text views here, so
     * it must be assigned before those calls.
     */
    private ViewGroup contentView;
    private CheckBox checkBox;
    private View buttonBar;
    /**
     * Milliseconds to wait before fading in the button bar; zero or less leaves the bar shown at
     * once.
     */
    private long buttonDelay = 0;


    /**
     * Collects options and turns them into an argument Bundle in build(). A non-empty string
     * title, body or footer is stored in place of its resource id, and zero ids are left out of
     * the Bundle.
     */
    public static class Builder {
	private final BaseDialogFragment.WindowStyle style = WindowStyle.NO_TITLE;
	private BaseDialogFragment.DialogTheme theme = DialogTheme.DIALOG;
	private BaseDialogFragment.DialogSize size = DialogSize.DEFAULT;
	private final int requestCode;

	private int titleRes = 0;  // Use 0 for none resource.
	private int bodyRes = 0;
	private int footerRes = 0;
	/**
	 * Negative means no limit was set; build() stores maxLines only when it is zero or more.
	 */
	private int maxLines = -1;

	private String title = "";
	private String body = "";
	private String footer = "";

	private int yesButton = 0;
	private int noButton = 0;
	private int extraButton = 0;

	private long buttonDelay;
	private boolean doNotAsk = false;
	private boolean noCancel = true;
	private boolean accentPositiveButton = false;

	public Builder(final int requestCode) {
	    this.requestCode = requestCode;
	}

	/**
	 * Skipping zero ids keeps the key absent, so readers fall back to their own defaults.
	 */
	private void putResId(final Bundle args, final String key, final int id) {
	    if (id != 0) {
		args.putInt(key, id);
            }
	}

	/**
	 * A missing title, body or positive button only produces an error log; the fragment is still
	 * built. Example: new Builder(7).setTitle(t).setBody(b) logs the button message and yields
	 * arguments with no yesButton key.
	 */
	public AlertDialogFragment build() {
	    if ((titleRes == 0) && title.isEmpty())
		Log.e("DlgAlert", "DlgAlert: Alert dialog with no Header");

	    if ((bodyRes == 0) && body.isEmpty())
		Log.e("DlgAlert", "DlgAlert: Alert dialog with no Body");

	    if (yesButton == 0)
		Log.e("DlgAlert", "DlgAlert: Alert dialog with Positive action button");

	    AlertDialogFragment fragment = new AlertDialogFragment();
	    Bundle args = new Bundle();
	    args.putInt("requestCode", this.requestCode);
	    args.putString("style", this.style.name());
	    args.putString("theme", this.theme.name());
	    args.putString("size", this.size.name());

	    // setTitle clears the string, so after it the resource id is what gets stored here; a
	    // non-empty string is stored under the same key instead.
	    if (this.title.isEmpty())
	        putResId(args, "title", titleRes);
	    else
		args.putString("title", this.title);

	    if (this.body.isEmpty())
	        putResId(args, "body", this.bodyRes);
	    else
		args.putString("body", this.body);

	    if (this.footer.isEmpty())
	        putResId(args, "footer", this.footerRes);
	    else
		args.putString("footer", this.footer);

	    putResId(args, "yesButton", yesButton);
	    putResId(args, "noButton", noButton);
	    putResId(args, "extraButton", extraButton);

	    args.putBoolean("doNotAsk", this.doNotAsk);
	    args.putBoolean("accentPositiveButton", this.accentPositiveButton);

	    if (this.maxLines >= 0)
		args.putInt("maxLines", this.maxLines);

	    // The value held in noCancel is both stored for onCreateView and passed to setCancelable,
	    // so setCancelable(true) on the Builder makes the fragment cancelable.
	    args.putBoolean("noCancel", noCancel);
	    args.putLong("buttonBarDelay", this.buttonDelay);
	    args.putBoolean("accentPositiveButton", this.accentPositiveButton);

	    fragment.setArguments(args);
	    fragment.setCancelable(noCancel);

	    return fragment;
	}

	public Builder setAccentPositiveButton(boolean accent) {
	    this.accentPositiveButton = accent;
	    return this;
	}

	public Builder setBody(int bodyId) {
	    this.bodyRes = bodyId;
	    this.body = "";
	    return this;
	}

	/**
	 * Seconds are converted to whole milliseconds by truncation: 1.5f becomes 1500 and 0.0004f
	 * becomes 0.
	 */
	public Builder setButtonBarDelay(float durationInSecs) {
	    this.buttonDelay = (long)(durationInSecs * 1000);
	    return this;
	}

	public Builder setCancelable(boolean cancelable) {
	    this.noCancel = cancelable;
	    return this;
	}

	public Builder setTitle(int titleId) {
	    this.titleRes = titleId;
	    this.title = "";
	    return this;
	}

	public Builder setNoButton(int noButtonId) {
	    this.noButton = noButtonId;
	    return this;
	}

	public Builder setYesButton(int yesButtonId) {
	    this.yesButton = yesButtonId;
	    return this;
	}
    }

    public static AlertDialogFragment newInstance(final int requestCode,
	    int titleId, int bodyId, int footerId,
	    int yesButton, int noButton, int extraButton, boolean doNotAsk) {
	return newInstanceWithArgs(requestCode,
		WindowStyle.NO_TITLE, DialogTheme.DIALOG, DialogSize.DEFAULT,
		titleId, bodyId, footerId,
		yesButton, noButton, extraButton,
		doNotAsk);
    }

    /**
     * Unlike build(), every id is stored even when zero, and no noCancel or buttonBarDelay keys
     * are written, so onCreateView uses false and 0 for them.
     */
    static AlertDialogFragment newInstanceWithArgs(int requestCode,
	    final WindowStyle style, final DialogTheme theme, final DialogSize size,
	    int titleId, int bodyId, int footerId,
	    int yesButton, int noButton, int extraButton, boolean doNotAsk) {
	AlertDialogFragment fragment = new AlertDialogFragment();

	Bundle args = new Bundle();
	args.putInt("requestCode", requestCode);
	args.putString("style", style.name());
	args.putString("theme", theme.name());
	args.putString("size", size.name());
	args.putInt("title", titleId);
	args.putInt("body", bodyId);
	args.putInt("footer", footerId);
	args.putInt("yesButton", yesButton);
	args.putInt("noButton", noButton);
	args.putInt("extraButton", extraButton);
	args.putBoolean("doNotAsk", doNotAsk);
	fragment.setArguments(args);

	// Cancelable only when one of the buttons is the OK button.
	fragment.setCancelable(R.string.btn_ok == yesButton
	    || R.string.btn_ok == noButton || R.string.btn_ok == extraButton);

	return fragment;
    }

    /**
     * Fills one text view from a resource id in the arguments and makes it visible; a missing or
     * non-positive id leaves the view as the layout defines it. A plain String containing src= is
     * parsed as HTML with images from HtmlImageGetter and skips link detection. Any other text,
     * including styled text, has all link types made clickable.
     */
    private void setTextFromBundle(final Bundle args,
                                   final String name, final int viewId) {
	int resId = args.getInt(name, 0);
	if (resId > 0) {
	    CharSequence text = this.resources.getText(resId);
	    TextView view = contentView.findViewById(viewId);
	    view.setVisibility(View.VISIBLE);

	    if (text instanceof String) {
		String html = (String)text;
		if (html.contains("src=")) {
		    view.setText(Html.fromHtml(html
			    , new HtmlImageGetter(this.requireContext())
			    , null));
		    return;
		}
            }

	    view.setText(text);
	    Linkify.addLinks(view, Linkify.ALL);
	    view.setMovementMethod(LinkMovementMethod.getInstance());
	}
    }


    /**
     * Each case adds one flag (yes, no or extra) next to dontAsk and delivers the Bundle before
     * dismissing. Delivery is skipped when there is no activity, and a click from any other view
     * does nothing.
     */
    @Override
    public void onClick(final View view) {
	DialogCallback callback = (DialogCallback)getActivity();
	int requestCode
		= this.getArgsOrEmpty().getInt("requestCode");

	Bundle bundle = new Bundle();
	bundle.putBoolean("dontAsk", checkBox.isChecked());
	switch (view.getId()) {
	case R.id.yesButton:
	    bundle.putBoolean("yes", true);
	    if (callback != null)
		callback.onDialogResult(requestCode, bundle);
	    this.dismiss();
	    break;

	case R.id.noButton:
	    bundle.putBoolean("no", true);
	    if (callback != null)
		callback.onDialogResult(requestCode, bundle);
	    this.dismiss();
	    break;

	case R.id.extraButton:
	    bundle.putBoolean("extra", true);
	    if (callback != null)
		callback.onDialogResult(requestCode, bundle);
	    this.dismiss();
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
	super.onCreateView(inflater, container, savedInstanceState);
	// The window feature from the base class decides where the title goes: inside the layout for a
	// no-title window, otherwise on the dialog window itself.
	int style = getWindowFeature();

	contentView =
		(ViewGroup)inflater.inflate(R.layout.dialog_alert, container, false);

	final Dialog dialog = getDialog();
        final Bundle args = this.getArgsOrEmpty();

        // When noCancel is true, taps outside the dialog no longer cancel it; getDialog() is null
        // when the fragment is not shown as a dialog, hence the check.
        boolean noCancel = args.getBoolean("noCancel", false);
	if (noCancel && (dialog != null)) {
	    dialog.setCanceledOnTouchOutside(false);
        }

        this.buttonDelay = args.getLong("buttonBarDelay", 0);

	if (style == Window.FEATURE_NO_TITLE) {
	    setTextFromBundle(args, "title", R.id.dialog_title);
	} else {
	    //if there is a title resource
	    int titleId = args.getInt("title", 0);
	    if ((titleId != 0) && (dialog != null)) {
		dialog.setTitle(titleId);
	    }
	}

	setTextFromBundle(args, "body", R.id.dialog_body);
	setTextFromBundle(args, "footer", R.id.dialog_footer);

	buttonBar = contentView.findViewById(R.id.dialog_buttons);
        setupButtons(buttonBar, args, this);
	// onResume starts the fade only from INVISIBLE, so this is the state that arms the delayed
	// appearance.
	if (buttonDelay > 0) {
	    buttonBar.setVisibility(View.INVISIBLE); // Invisible, but takes space.
        }

	// The checkbox is always looked up, since onClick and onViewCreated read it, but it is shown
	// only when doNotAsk was requested.
	checkBox = contentView.findViewById(R.id.check);
	checkBox.setVisibility(
		args.getBoolean("doNotAsk", false) ? View.VISIBLE : View.GONE);

	return contentView;
    }

    @Override
    public void onResume() {
	super.onResume();

	// The INVISIBLE check keeps a later resume from restarting the fade once the bar is visible.
	// Example: a delay of 1500 makes the bar start appearing after 1500 ms and reach full opacity
	// 500 ms later.
	if ((buttonDelay > 0) && (buttonBar.getVisibility() == View.INVISIBLE)) {
	    buttonBar.setAlpha(0.0f);
	    buttonBar.setVisibility(View.VISIBLE);
	    buttonBar.animate().alpha(1.0f).setStartDelay(buttonDelay).setDuration(500);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);

	final ThemeManager.Theme.DialogColors colors =
		ThemeManager.INSTANCE.getCurrentTheme().dialog;

	// Tints the checkbox with the current theme's dialog text colors; this runs after
	// onCreateView, which assigned checkBox.
	androidx.core.widget.CompoundButtonCompat.setButtonTintList(this.checkBox, colors.textColors);
    }
}
