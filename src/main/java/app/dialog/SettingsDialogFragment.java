/*
 * Shows the game settings as a dialog. onCreate opens the default shared preferences, then
 * onCreateView inflates the settings layout, binds each checkbox to a boolean preference and
 * applies the layout changes for the game variant. onClick writes each toggled box back. The xmas
 * box controls whether the music box and the soundtrack spinner are enabled, and that state is
 * refreshed from the stored value after every xmas change. Spinner selections are stored as
 * strings taken from tags on the spinner.
 */
package app.dialog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridLayout;

import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.FragmentActivity;

import com.syvorio.mahjong.AppConfig;
import com.syvorio.mahjong.R;
import com.syvorio.mahjong.ThemeManager;

import app.game.GameVariant;

/**
 * Each checkbox is saved as soon as it is clicked. Only the done button and the music box notify
 * the DialogCallback.
 */
public final class SettingsDialogFragment
        extends BaseDialogFragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {
// ------------------------------------------------------------------------------------------------------
    // Instance data
    SharedPreferences defaultPrefs;
    /**
     * Set only in onCreateView, so setupCheckBox and updateXmasButtons must not run before the
     * layout is inflated.
     */
    private ViewGroup rootView;

    /**
     * cbId must exist in fragment_preferences, otherwise findViewById returns null and this
     * throws. Boxes are tinted with the current theme, not the one captured by BaseDialogFragment.
     */
    private void setupCheckBox(int cbId, String pref, boolean def) {
        CheckBox cb = rootView.findViewById(cbId);
        cb.setOnClickListener(this);
        cb.setChecked(defaultPrefs.getBoolean(pref, def));
        ThemeManager.Theme currentTheme = ThemeManager.INSTANCE.getCurrentTheme();
        CompoundButtonCompat.setButtonTintList(cb, currentTheme.dialog.textColors);
    }

    // Enable or disable the related UI elements according to the xmas theme setting.
    private void updateXmasButtons() {
        // Reads the stored preference rather than the checkbox, so the result depends on
        // savePreference having run first.
        boolean xmasState = defaultPrefs.getBoolean("xmas_theme", false);
        rootView.findViewById(R.id.musicCheckBox).setEnabled(xmasState);
        rootView.findViewById(R.id.soundtrackSpinner).setEnabled(xmasState);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both tags must be attached to the spinner: prefName is the preference key and prefValues
        // holds the stored string for each position.
        String tag = (String) parent.getTag(R.id.prefName);
        String[] prefVals = (String[]) parent.getTag(R.id.prefValues);
        // A missing tag or an out-of-range position is ignored silently. For example, with three
        // values, position 2 stores prefValues[2] and position 3 writes nothing.
        if ((tag != null) && (prefVals != null) && (position < prefVals.length)){
            SharedPreferences.Editor editor = defaultPrefs.edit();
            editor.putString(tag, prefVals[position]);
            editor.apply();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

// ------------------------------------------------------------------------------------------------------
    // Static extensions

    public static SettingsDialogFragment newInstance(int requestCode) {
        // With NO_TITLE, onCreateDialog requests a window with no title bar.
        BaseDialogFragment.WindowStyle style = BaseDialogFragment.WindowStyle.NO_TITLE;
        boolean showAds = AppConfig.showAds;
        // DIALOG without the isEmphasised argument gives the Theme_BaseDialog_NoBg style. DEFAULT
        // leaves both size ids at 0, so the window keeps the size its theme gives it.
        BaseDialogFragment.DialogTheme theme = BaseDialogFragment.DialogTheme.DIALOG;
        BaseDialogFragment.DialogSize size = BaseDialogFragment.DialogSize.DEFAULT;
        return create(requestCode, style, theme, size);
    }

    static SettingsDialogFragment create(int requestCode, BaseDialogFragment.WindowStyle style, BaseDialogFragment.DialogTheme theme, BaseDialogFragment.DialogSize size) {
        SettingsDialogFragment dialog = new SettingsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        // Stored as enum names because BaseDialogFragment.onCreate turns them back into constants
        // with valueOf. A missing or misspelled name would throw there.
        args.putString("style", style.name());
        args.putString("theme", theme.name());
        args.putString("size", size.name());
        dialog.setArguments(args);
        return dialog;
    }

// ------------------------------------------------------------------------------------------------------
    // Override DialogFragment methods

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup parent, Bundle savedInstance) {
        rootView = (ViewGroup)inf.inflate(R.layout.fragment_preferences, parent, false);
        View b = rootView.findViewById(R.id.doneButton);
        b.setOnClickListener(this);
        // The third argument is the value shown when the preference has never been saved.
        setupCheckBox(R.id.musicCheckBox,    "music_required", true);
        setupCheckBox(R.id.soundCheckBox,    "sound_required", true);
        setupCheckBox(R.id.immersiveCheckBox,"immersive", true);
        setupCheckBox(R.id.trainingCheckBox, "training_mode", true);
        setupCheckBox(R.id.autoScalingCheckbox, "auto_scale", true);
        setupCheckBox(R.id.xmasCheckBox, "xmas_theme", false);
        // Must follow the xmas checkbox setup so the dependent controls match the stored theme
        // setting when the dialog opens.
        updateXmasButtons();

        if (AppConfig.flavor.getParent() == GameVariant.SHISEN_SHO) {
            GridLayout glb = rootView.findViewById(R.id.grid_layout);
            // Lowers the row count by one from its current value, for example from 7 rows to 6, to
            // make up for the hidden soundtrack row.
            int r = glb.getRowCount();
            // Drop one grid row
            glb.setRowCount(r-1);
            rootView.findViewById(R.id.qualifiedSoundtracks).setVisibility(View.GONE);
            // Hide the training mode option
            rootView.findViewById(R.id.trainingCheckBox).setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity a = getActivity();
        // This is the same default preferences file BaseDialogFragment reads, so a changed "immersive"
        // value is picked up by the next dialog's onCreate. onCreate runs before onCreateView, so
        // defaultPrefs is set before setupCheckBox uses it.
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(a);
    }

    // Stores a boolean preference.
    private void savePreference(String prefName, boolean prefValue) {
        SharedPreferences.Editor e = defaultPrefs.edit();
        e.putBoolean(prefName, prefValue);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // reads made right after this call already see the new value.
        e.apply();
    }

    @Override
    public void onClick(View v) {
        DialogCallback parent = (DialogCallback) getActivity();
        int requestCode = this.getArgsOrEmpty().getInt("requestCode");
        int id = v.getId();
        if (id == R.id.doneButton) {
            // The result is delivered before dismiss, so the host receives onDialogResult and then
            // onDialogDismissed from BaseDialogFragment.onDismiss.
            if (parent != null) { Bundle u = new Bundle(); u.putBoolean("yes", true); parent.onDialogResult(requestCode, u); }
            this.dismiss();
        } else if (id == R.id.musicCheckBox) {
            CheckBox   cb = (CheckBox) v;
            // By the time the click listener runs, the checkbox has already toggled, so isChecked
            // gives the new state.
            boolean state = cb.isChecked();
            savePreference("music_required", state);
            if (parent != null) {
                Bundle u = new Bundle();
                u.putBoolean("musicState", state);
                parent.onDialogAction(requestCode, u);
            }
        } else if (id == R.id.soundCheckBox) {
            CheckBox   cb = (CheckBox) v; boolean state = cb.isChecked();
            savePreference("sound_required", state);
        } else if (id == R.id.immersiveCheckBox) {
            CheckBox cb = (CheckBox)v; boolean state = cb.isChecked();
            savePreference("immersive", state);
        } else if (id == R.id.trainingCheckBox) {
            CheckBox cb = (CheckBox)v; boolean state = cb.isChecked();
            savePreference("training_mode", state);
        } else if (id == R.id.autoScalingCheckbox) {
            CheckBox cb = (CheckBox)v; boolean state = cb.isChecked();
            savePreference("auto_scale", state);
        } else if (id == R.id.xmasCheckBox) {
            CheckBox cb = (CheckBox)v; boolean state = cb.isChecked();
            savePreference("xmas_theme", state);
            // Runs after the save so that the enabled state of the music box and spinner follows
            // the new value at once.
            updateXmasButtons();
        }
    }
}
