package app.dialog;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.syvorio.mahjong.GameType;
import com.syvorio.mahjong.R;

/**
 * Display a message in an adjustable manner.
 *
 */
public final class MessageDialog extends BaseDialogFragment implements View.OnClickListener
{
    private TextView headerView;
    private TextView bodyView;
    private TextView footerView;
    private View     separator;
    private ViewGroup rootView;
    private String appTitle;
    private GameType gameType;

    /**
     * Inject our views.
     *
     * @param rootView root view
     */
    private void bindViews(ViewGroup rootView)
    {
        headerView = rootView.findViewById(R.id.txtHeader);
        bodyView   = rootView.findViewById(R.id.txtBody);
        footerView = rootView.findViewById(R.id.txtFooter);
        separator  = rootView.findViewById(R.id.separator);
    }

    /**
     * Set up arguments for this modal dialog.
     *
     * @param requestCode for the dialog's requester
     * @return dialog fragment
     */
    public static MessageDialog newInstance(
        int requestCode,
        int titleResourceId,
        int headerResourceId,
        int bodyResourceId,
        int footerResourceId,
        int yesButtonResourceId,
        int noButtonResourceId,
        int extraButtonResourceId)
    {
        return createInstance
            (requestCode,
             WindowStyle.NO_TITLE,
             DialogTheme.DIALOG,
             DialogSize.V_LARGE,
             titleResourceId,
             headerResourceId,
             bodyResourceId,
             footerResourceId,
             yesButtonResourceId,
             noButtonResourceId,
             extraButtonResourceId);
    }

    /**
     * Factory method assigns all possible dialog arguments.
     *
     * @param requestCode requestCode
     * @param windowStyle window no-title style
     * @param dialogTheme dialog theme
     * @param insetStyle dialog inset style
     * @param titleResourceId title resource id
     * @param headerResourceId header resource id
     * @param bodyResourceId body resource id
     * @param footerResourceId footer resource id
     * @param yesButtonResourceId yes button resource id
     * @param noButtonResourceId no button resource id
     * @param extraButtonResourceId extra button resource id
     * @return dialog
     */
    static MessageDialog createInstance
        (int requestCode,
         WindowStyle windowStyle,
         DialogTheme dialogTheme,
         DialogSize insetStyle,
         int titleResourceId,
         int headerResourceId,
         int bodyResourceId,
         int footerResourceId,
         int yesButtonResourceId,
         int noButtonResourceId,
         int extraButtonResourceId)
    {
        MessageDialog self = new MessageDialog();
        Bundle args = new Bundle();

        args.putInt("requestCode", requestCode);
        args.putString("style", windowStyle.name());
        args.putString("theme", dialogTheme.name());
        args.putString("size", insetStyle.name());
        args.putInt("title", titleResourceId);
        args.putInt("header", headerResourceId);
        args.putInt("body", bodyResourceId);
        args.putInt("footer", footerResourceId);
        args.putInt("yesButton", yesButtonResourceId);
        args.putInt("noButton", noButtonResourceId);
        args.putInt("extraButton", extraButtonResourceId);

        self.setArguments(args);

        // The dialog is cancelable only when one of the buttons is Cancel. Otherwise back or an
        // outside touch cannot close it and a button must be chosen.
        self.setCancelable
            (R.string.btnCancel == yesButtonResourceId
                  || R.string.btnCancel == noButtonResourceId
                  || R.string.btnCancel == extraButtonResourceId);

        return self;
    }

    private void bindText(TextView view, int resourceId)
    {
        // An id of 0 or less means no text, and the view keeps its layout text.
        if (resourceId > 0) {
            // The string may use %1$s for the app title and %2$s for the game title. Both are set
            // in onCreate, which must run first.
            view.setText(resources.getString(resourceId, appTitle, gameType.getTitle(activity)));
        }
    }

    @Override
    public void onClick(View view)
    {
        // This cast throws ClassCastException if the activity is not a DialogCallback.
        DialogCallback host = (DialogCallback) getActivity();
        Bundle args = getArgsOrEmpty();
        int requestCode = args.getInt("requestCode");
        Bundle bundle = new Bundle();
        int id = view.getId();

        if (id == R.id.yesButton) {
            // Each result Bundle carries exactly one key: "yes", "no" or "extra". The dialog is
            // dismissed even when there is no host.
            bundle.putBoolean("yes", true);
            if (host != null) {
                host.onDialogResult(requestCode, bundle);
            }
            dismiss();
        } else if (id == R.id.noButton) {
            bundle.putBoolean("no", true);
            if (host != null) {
                host.onDialogResult(requestCode, bundle);
            }
            dismiss();
        } else if (id == R.id.extraButton) {
            bundle.putBoolean("extra", true);
            if (host != null) {
                host.onDialogResult(requestCode, bundle);
            }
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // use localized app title as per locale
        appTitle = getString(R.string.app_name);
        // The stored text must match a GameType constant, or valueOf throws
        // IllegalArgumentException. MAHJONG_GENIUS is used only when the key is absent.
        gameType = GameType.valueOf(prefs.getString("game_type", "MAHJONG_GENIUS"));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = (ViewGroup) inflater.inflate(R.layout.dialog_message, container, false);

        bindViews(rootView);
        Bundle args = getArgsOrEmpty();
        bindText(headerView, args.getInt("header"));
        bindText(footerView, args.getInt("footer"));
        // Marquee scrolling runs only while the TextView is selected.
        footerView.setSelected(true);                       // start marquee
        if (isSmallScreen()) {
            separator.setVisibility(View.GONE);
        }
        // Only a dialog without footer text hides the footer.
        if (args.getInt("footer") <= 0) {
            footerView.setVisibility(View.GONE);
        }
        bindText(bodyView, args.getInt("body"));
        // Linkify scans the text present now, so it must follow bindText. Setting the text again
        // later would lose the links.
        Linkify.addLinks(bodyView, Linkify.ALL);

        // Setup 3 buttons depending on argument IDs
        //
        setupButtons(rootView.findViewById(R.id.DialogButtons), args, this);

        return rootView;
    }
}
