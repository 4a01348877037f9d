package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.tabs.TabLayout;
import com.syvorio.mahjong.R;
import com.syvorio.mahjong.ThemeManager;
import app.util.OnceValue;

/**
 * BaseDialogFragment takes its whole setup from the arguments bundle. "style", "theme" and "size"
 * must hold enum constant names, because onCreate passes them to valueOf. "requestCode" is handed
 * back to the DialogCallback on every callback.
 */
public abstract class BaseDialogFragment extends AppCompatDialogFragment {
// ------------------------------------------------------------------------------------------------------
    // Instance extensions

    // DialogCallback is to be implemented by Activities that
    // need to know what the user chose in a BaseDialogFragment instance.
    //
    public interface DialogCallback {
        void onDialogResult(int requestCode, Bundle result);
        default void onDialogAction(int requestCode, Bundle params) {}
        default void onDialogValue(int requestCode, Bundle values) {}
        default void onDialogShown(int requestCode) {}
        default void onDialogCancelled(int requestCode) {}
        default void onDialogDismissed(int requestCode) {}
    }

    // Indicates the window decoration style of a BaseDialogFragment.
    public enum WindowStyle {
        NORMAL,         // Dialog with normal title/background frame etc.
        NO_FRAME,       // Transparent frame; only the BaseDialogFragment widgets are visible.
        NO_INPUT,       // No title bar and can't receive input events
        NO_TITLE        // Like NORMAL but without title bar
    }

    // Indicates the "theme" of a BaseDialogFragment.
    // This determines the basic appearance of dialogs.
    //
    public enum DialogTheme {
        DIALOG,         // Normal dialog
        FULL_SCREEN,    // Occupies the whole screen
        FULL_IF_SMALL,  // Full for small screens, normal dialog otherwise
        PANEL,          // Panel-like
        DIALOG_EMPHATIC
    }

    // Selects the dimension resources used for the size of the dialog window.
    //
    public enum DialogSize {
        DEFAULT, SMALL, V_SMALL, MEDIUM, V_MEDIUM, LARGE, V_LARGE, HUGE, V_HUGE
    }
// ------------------------------------------------------------------------------------------------------
    // Instance data

    protected Activity activity;
    protected Resources resources;
    protected SharedPreferences prefs;
    protected String packageName;

    private ThemeManager.Theme theme;

    private int windowFeature;                  // Used in onCreateDialog
    private int dialogWidth = 0;                // Used in onCreateDialog, onStart
    private int dialogHeight = 0;

    private boolean suppressImmersive = false;  // Use to disable immersive mode.

    // Use this for onCreate() to get Arguments; if that is null, use a dummy empty bundle.
    //
    protected Bundle getArgsOrEmpty() {
        // When no arguments were set, each call returns a new Bundle, so anything the setters put
        // into it is not kept.
        Bundle b = getArguments(); return (b != null) ? b : new Bundle();
    }

    private int getScreenSize() {
        Configuration c =requireActivity().getResources().getConfiguration();
        // Keeps only the size class (SMALL, NORMAL, LARGE, XLARGE or UNDEFINED) and drops the
        // other screenLayout bits.
        return c.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    // If immersive mode is enabled, the dialog window is made non-focusable until it is shown
    // (the flag is cleared again by onDialogShown) and the system bars are hidden or shown
    // according to the "immersive" preference.

    private void applyImmersiveMode() {
        if (!isImmersiveEnabled()) return;
        Dialog dialog = getDialog(); if (dialog == null) return;
        Window window = dialog.getWindow(); if (window == null) return;

        boolean isFullScreen = prefs.getBoolean("immersive", true);
        // The flag is added before the dialog is shown, so the window does not take focus while it
        // first appears.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // This show listener is what clears FLAG_NOT_FOCUSABLE again. Without it the window would
        // stay unable to receive input.
        dialog.setOnShowListener(d -> onDialogShown(dialog, d));
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());

        // When the decor stops fitting system windows, content may extend under the system bars.
        // The insets listener then pads the view.
        if (isFullScreen) {
            setDecorFitsSystemWindows(window, false);
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            setDecorFitsSystemWindows(window, true);
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    private boolean isImmersiveEnabled() {
        if (suppressImmersive) return false;
        return prefs.getBoolean("immersive", true);
    }

    private static void onDialogShown(Dialog d, DialogInterface i) {
        // Assumes the shown dialog has a window. This show listener is needed once, so it is
        // removed; the fragment's own dismiss listener stays.
        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        d.setOnShowListener(null);
    }

    // Get the currently active Activity and inform it that the BaseDialogFragment has been created.
    //
    private void notifyCreated() {
        // The host activity must implement DialogCallback, otherwise this cast throws. A detached
        // fragment (null activity) gets no callback. A missing "requestCode" is reported as 0.
        DialogCallback parent = (DialogCallback) getActivity();
        Bundle args = getArgsOrEmpty();
        int requestCode = args.getInt("requestCode");
        if (parent != null) parent.onDialogShown(requestCode);
    }

    // applySizeDimens resolves the supplied dimension resource ids into the dialog width and height.
    // An id of 0 leaves the corresponding size unchanged.

    private void applySizeDimens(int wid, int hgt) {
        // getDimension gives pixels as a float, rounded here; for example 320.6 becomes 321. A
        // size left at 0 means onCreateDialog and onStart do not override that side of the window.
        if (wid != 0) dialogWidth = Math.round(getResources().getDimension(wid));
        if (hgt != 0) dialogHeight = Math.round(getResources().getDimension(hgt));
    }

    // Walks the view hierarchy under view group vg, applying the text colours and button tints.
    // TextViews tagged "No Theming" keep their own colours.

    private void tintTextColors(ViewGroup vg, ColorStateList cl) {
        for (int i = 0; i < vg.getChildCount(); ++i) {
            View v = vg.getChildAt(i);
            // TabLayout is itself a ViewGroup, so it must be tested first. Its tabs get the faded
            // colours and its children are not walked.
            if (v instanceof TabLayout) {
                ((TabLayout) v).setTabTextColors(theme.dialog.fadedTextColors);
            } else if (v instanceof ViewGroup) {
                tintTextColors((ViewGroup) v, cl);
            } else {
                // A CompoundButton is also a TextView, so it gets both the tint and the text
                // colour. A tag that is not a String throws here. A null tag is themed.
                if (v instanceof CompoundButton)
                    CompoundButtonCompat.setButtonTintList((CompoundButton) v, cl);
                if (v instanceof TextView) {
                    String tag = (String) ((TextView)vg.getChildAt(i)).getTag();
                    if(!("No Theming".equalsIgnoreCase(tag))) {
                        ((TextView) v).setTextColor(cl);
                    }
                }
            }
        }
    }

    // This sets the text colour of the buttons in the panel; the positive button
    // gets the accent colour if the arguments ask for it.
    //
    private void tintButtons(ViewGroup vg, ThemeManager.Theme.DialogColors dc) {
        // Null when the layout has no button_panel. Only direct Button children are coloured, and
        // "accentPositiveButton" defaults to false.
        if (vg == null) return;
        Bundle args = getArgsOrEmpty();
        boolean accentPositiveButton = args.getBoolean("accentPositiveButton");
        for (int i = 0; i < vg.getChildCount(); ++i) {
            View v = vg.getChildAt(i);
            if (v instanceof Button) {
                Button b = (Button) v;
                int id = b.getId();
                if (id == R.id.yesButton && accentPositiveButton) {
                    b.setTextColor(dc.accentColors);
                } else {
                    b.setTextColor(dc.buttonColors);
                }
            }
        }
    }


    // Sets whether the window's decor fits the system windows and refreshes the dialog view.

    private void setDecorFitsSystemWindows(Window window, boolean fits) {
        // Does nothing before the view exists or when the root is not a ViewGroup.
        View v = getView(); if (!(v instanceof ViewGroup)) return;
        final ViewGroup dialogView = (ViewGroup) v;
        WindowCompat.setDecorFitsSystemWindows(window, fits);
         // Asks for insets again so applyWindowInsets re-runs under the new decor setting.
         dialogView.requestApplyInsets();
         dialogView.invalidate();
    }

    // Colours the button text if the arguments ask for a colour highlight.

    private void tintButton(Button b, boolean enable) {
        // setupButton returns null for hidden or absent buttons, so those are skipped.
        if (enable && (b != null)) {
            b.setTextColor(getResources().getColor(R.color.CornellRed));
        }
    }
    public int getWindowFeature() {
        return windowFeature;
    }

    protected boolean isSmallScreen() {
        int size = getScreenSize();
        // SMALL and NORMAL count as small; LARGE, XLARGE and UNDEFINED do not.
        return ((size == Configuration.SCREENLAYOUT_SIZE_SMALL) ||(size == Configuration.SCREENLAYOUT_SIZE_NORMAL));
    }

    protected WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat inset) {
        boolean isFullScreen = prefs.getBoolean("immersive", true);
        // insets need to be applied differently in fullscreen/normal.
        int types = isImmersiveEnabled() ? (WindowInsetsCompat.Type.displayCutout())
                : (WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.systemBars());
        Insets i = inset.getInsets(types);
        // Each side's padding is the value held by its OnceValue plus that side's inset.
        view.setPadding(
                ((Integer) initialPaddingLeft.getOrSet(view.getPaddingLeft())) + i.left,
                ((Integer) initialPaddingTop.getOrSet(view.getPaddingTop())) + i.top,
                ((Integer) initialPaddingRight.getOrSet(view.getPaddingRight())) + i.right,
                ((Integer) initialPaddingBottom.getOrSet(view.getPaddingBottom())) + i.bottom
        );
        // Returning CONSUMED stops the insets from reaching child views.
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * These setters write into the arguments bundle. They only take effect when called after
     * setArguments and before the key is read: onCreate reads "isEmphasised" and
     * "suppressImmersiveMode", and setupButtons reads "colourYesBtn".
     */
    public void setEmphasised(boolean flag) {
        Bundle args = getArgsOrEmpty(); // returns contents of setArguments; houses whatever we set before this
        args.putBoolean("isEmphasised", flag);
    }

    public void setColourYesButton(boolean flag) {
        Bundle args = getArgsOrEmpty(); // returns contents of setArguments; houses whatever we set before this
        args.putBoolean("colourYesBtn", flag);
    }

    public void setSuppressImmersive(boolean flag) {
        Bundle args = getArgsOrEmpty(); // returns contents of setArguments; houses whatever we set before this
        args.putBoolean("suppressImmersiveMode", flag);
    }

    // Implement DialogFragment lifecycle callbacks:-

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        DialogCallback parent = (DialogCallback)getActivity();
        int requestCode = this.getArgsOrEmpty().getInt("requestCode");
        if (parent != null) parent.onDialogCancelled(requestCode);
        // The listener hears about the cancel before the superclass handles it.
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        DialogCallback parent = (DialogCallback)getActivity();
        if (parent != null) parent.onDialogDismissed(this.getArgsOrEmpty().getInt("requestCode"));
    }

    private final OnceValue initialPaddingLeft = new OnceValue();
    private final OnceValue initialPaddingTop = new OnceValue();
    private final OnceValue initialPaddingRight = new OnceValue();
    private final OnceValue initialPaddingBottom = new OnceValue();

    @Override
    public void onCreate(Bundle savedState) {
        // Fragment setup stuff that can really be done independent of the view lifecycle:
        super.onCreate(savedState);
        // requireActivity throws if the fragment is not attached.
        this.activity = this.requireActivity();
        this.resources = activity.getResources();
        this.packageName = activity.getPackageName();
        this.theme = ThemeManager.INSTANCE.getCurrentTheme();
        // "<package>_preferences" is the file Android uses for default shared preferences. The
        // "immersive" value read here is therefore the one the settings dialog writes.
        String pn = this.activity.getPackageName() + "_preferences";
        this.prefs = this.activity.getSharedPreferences(pn, Context.MODE_PRIVATE);

        // Initialise according to the arguments.
        // The style influences whether a frame and a title are used.
        Bundle args = getArgsOrEmpty();
        suppressImmersive = args.getBoolean("suppressImmersiveMode", false);
        // valueOf throws if the name is missing or not a constant of the enum.
        WindowStyle style = BaseDialogFragment.WindowStyle.valueOf(args.getString("style"));
        DialogTheme theme = BaseDialogFragment.DialogTheme.valueOf(args.getString("theme"));
        DialogSize  size = DialogSize.valueOf(args.getString("size"));

        // windowFeature holds a DialogFragment STYLE_ constant; onCreateDialog switches on it.
        switch (style) {
            case NO_FRAME:
                this.windowFeature=
                        STYLE_NO_FRAME;
                break;
            case NO_INPUT:
                this.windowFeature=
                        STYLE_NO_INPUT;
                break;
            case NORMAL:
                this.windowFeature=
                        STYLE_NORMAL;
                break;
            case NO_TITLE:
                this.windowFeature=
                        STYLE_NO_TITLE;
                break;
        }

        // The dialog theme determines the basic appearance of the dialog;
        // full-screen themes don't get a size from the dimension resources.

        boolean isEmphatic = args.getBoolean("isEmphasised");
        int themeId = 0;
        switch (theme) {
            case FULL_IF_SMALL:
                // On a large screen FULL_IF_SMALL acts as a background-less dialog; otherwise it
                // falls through to full screen.
                if (!isSmallScreen()) {
                    themeId = R.style.Theme_BaseDialog_NoBg;
                    break;
                }
                // Fall through
            case FULL_SCREEN:
                themeId = R.style.Theme_BaseDialog_Full;
                break;
            case DIALOG:
                if(isEmphatic) {
                    // Marks "colourYesBtn" so setupButtons later colours the yes button.
                    setColourYesButton(true);
                    themeId=R.style.Theme_BaseDialog;
                }
                else{
                    themeId=R.style.Theme_BaseDialog_NoBg;
                }
                break;
            case DIALOG_EMPHATIC:
                setColourYesButton(true);
                themeId = R.style.Theme_BaseDialog;
                break;
            case PANEL:
                themeId = android.R.style.Theme_Holo_Panel;
                break;
        }

        // Work out the dialog dimensions.
        // DEFAULT leaves the window size unchanged; the V_ sizes only set the width.
        int dialogWidthId = 0;
        int dialogHeightId = 0;
        // A full-screen theme gets no size, so dialogWidth and dialogHeight stay 0. Among the
        // sizes, V_ sets only the width; V_LARGE, for example, leaves the height as the theme lays
        // it out.
        if (themeId != R.style.Theme_BaseDialog_Full) {
            switch (size) {
                case HUGE: dialogWidthId = R.dimen.size_huge_dialog_width;
                    dialogHeightId = R.dimen.size_huge_dialog_height;
                    break;
                case V_HUGE: dialogWidthId = R.dimen.size_huge_dialog_width;
                    break;
                case LARGE: dialogWidthId = R.dimen.size_large_dialog_width;
                    dialogHeightId = R.dimen.size_large_dialog_height;
                    break;
                case V_LARGE: dialogWidthId = R.dimen.size_large_dialog_width;
                    break;
                case MEDIUM: dialogWidthId = R.dimen.size_medium_dialog_width;
                    dialogHeightId = R.dimen.size_medium_dialog_height;
                    break;
                case V_MEDIUM: dialogWidthId = R.dimen.size_medium_dialog_width;
                    break;
                case SMALL: dialogWidthId = R.dimen.size_small_dialog_width;
                    dialogHeightId = R.dimen.size_small_dialog_height;
                    break;
                case V_SMALL: dialogWidthId = R.dimen.size_small_dialog_width;
                    break;
            }
            // setStyle has to run before the dialog is created in onCreateDialog.
            setStyle(windowFeature, themeId);
            applySizeDimens(dialogWidthId, dialogHeightId);
        } else {
            setStyle(this.windowFeature, themeId);
        }
        // Listeners are told of creation here, before any view exists.
        notifyCreated();
    }

    // onCreateDialog creates a Dialog so it can be presented in the code that follows.

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        // Do any setup stuff that needs doing after onCreate() but before onCreateView().
        // The superclass creates an AppCompatDialog; cast to it so its window feature method can be used.
        AppCompatDialog dialog = (AppCompatDialog) super.onCreateDialog(savedState);
        Bundle args = getArgsOrEmpty();
        // Only NORMAL shows a title, and only when "title" holds a non-zero resource id. NO_FRAME
        // also gets a transparent window background.
        switch(this.windowFeature) {
            case STYLE_NO_TITLE:
                dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                break;
            case STYLE_NO_FRAME:
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                break;
            case STYLE_NO_INPUT:
                dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                break;
            case STYLE_NORMAL:
                int titleResId = args.getInt("title", 0);
                if (titleResId != 0) {
                    dialog.setTitle(titleResId);
                }
                break;
        }
        // The window size is applied here and again in onStart.
        if ((dialogWidth !=0) || (dialogHeight != 0)) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            if (dialogWidth != 0) lp.width = dialogWidth;
            if (dialogHeight != 0) lp.height = dialogHeight;
            dialog.getWindow().setAttributes(lp);
        }
        return dialog;
    }

    // onStart is called when the dialog is shown (just before onResume). If necessary,
    // set the size of the dialog window.

    @Override
    public void onStart() {
        // The layout params are built before super.onStart, which shows the dialog, and applied
        // after it so the size holds on the shown window.
        WindowManager.LayoutParams lp = null;
        Dialog dialog = getDialog();

        if ((dialog != null) && ((dialogWidth != 0) || (dialogHeight != 0))) {
            lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            if (dialogWidth != 0) lp.width = dialogWidth;
            if (dialogHeight != 0) lp.height = dialogHeight;
        }
        super.onStart();
        if (lp != null) dialog.getWindow().setAttributes(lp);
    }

    // onViewCreated installs the insets listener, applies immersive mode and themes the view.

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is installed before applyImmersiveMode, whose setDecorFitsSystemWindows asks
        // for insets to be applied again.
        ViewCompat.setOnApplyWindowInsetsListener(view, this::applyWindowInsets);
        applyImmersiveMode();
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;

            // Theme colours are applied after inflation, so they override colours set in the
            // layout.
            vg.setBackgroundColor(theme.dialog.background);
            tintTextColors(vg, theme.dialog.textColors);
            ViewGroup buttonPanel = vg.findViewById(R.id.button_panel);
            tintButtons(buttonPanel, theme.dialog);
        }
    }

// ------------------------------------------------------------------------------------------------------
    // Helpers

    // The setupButton method installs a listener on a button of interest and updates its text
    // if the button exists and the text id is valid.
    // The return value is the button if everything succeeds, or null if not.
    //
    protected Button setupButton(View v, int id, int textId, View.OnClickListener listener) {
        // Returns null when the button is absent. It also returns null, and hides the button, when
        // textId is 0 or less, so callers skip styling it.
        Button b = v.findViewById(id); if (b == null) return b;
        if (textId > 0) {
            b.setText(textId); b.setVisibility(View.VISIBLE);
            b.setOnClickListener(listener);
        } else {
            b.setVisibility(View.GONE); b = null;
        }
        return b;
    }

    /**
     * A missing "yesButton", "noButton" or "extraButton" key reads as 0, which hides that button.
     */
    protected void setupButtons(View v, Bundle args, View.OnClickListener listener) {
        if ((v == null)||(args==null)) return;
        Button b = setupButton(v, R.id.yesButton, args.getInt("yesButton"), listener);
        tintButton(b, args.getBoolean("colourYesBtn"));
        Button noButton = setupButton(v, R.id.noButton, args.getInt("noButton"), listener);
        tintButton(noButton, args.getBoolean("colourNoBtn"));
        setupButton(v, R.id.extraButton, args.getInt("extraButton"), listener);
    }
}
