package app.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.syvorio.mahjong.AppConfig;
import com.syvorio.mahjong.R;

import app.game.EntitlementStore;
import app.tiles.Board;

/**
 * The shop cannot be cancelled. Both buttons report through onDialogResult, told apart by a
 * "purchase" or "cancel" flag.
 */
public final class ShopDialogFragment
        extends BaseDialogFragment
        implements View.OnClickListener {
// ------------------------------------------------------------------------------------------------------
    // Instance data

    private RadioGroup radioGroup;
    private SharedPreferences entitlementPrefs;
    private SharedPreferences pricePrefs;
    private int itemCount;

    // Returns true if the supplied key has a corresponding entry in the entitlement table.
    // As a fallback, handles the case where the key might be dotted
    // and, if no entry is found for the full key value, it will look for each of its parts.

    private boolean isEntitled(String key) {
        // The main case,
        if (EntitlementStore.hasEntitlementBit(entitlementPrefs.getInt(key, 0)))
            return true;
        // Failing that, check for the existence of partial key matches.
        if (key.indexOf('.') != -1) {
            // The dot is escaped because split takes a regular expression.
            String[] keys = key.split("\\.");
            for (String part : keys)
                if (EntitlementStore.hasEntitlementBit(entitlementPrefs.getInt(part, 0)))
                    return true;
        }
        return false;
    }

    // This method labels the radio buttons with their prices, and removes buttons corresponding to
// ones that the user has already paid for.
    private void populateRadioButtons(ViewGroup v) {
        radioGroup = (RadioGroup) v.findViewById(R.id.radioGroup);

        // Walk the radio buttons from last to first. Remove the ones that are paid for!
        for (int i=radioGroup.getChildCount(); i-- > 0;) {
            RadioButton rb = (RadioButton) radioGroup.getChildAt(i);
            String uid = (String)rb.getTag();
            if (isEntitled(uid)) radioGroup.removeView(rb);
            else {
                // An item with no stored price is labelled with an empty price.
                String localPrice = pricePrefs.getString(uid, "");
                // A string resource "shop_item_<uid>" must exist and accept the price and item
                // count as format arguments. getIdentifier returns 0 when it does not, and
                // getString then throws.
                int id = resources.getIdentifier("shop_item_" + uid, "string", packageName);
                rb.setText(activity.getString(id, localPrice, itemCount));
            }
        }
        // At this point, either there are no more radio buttons (all sold-out status),
        // or there is at least one radio button that should now be checked.
        // The following code checks that.

        RadioButton rb = (RadioButton) radioGroup.getChildAt(0);
        // When every item has been removed, nothing is checked.
        if (rb != null) radioGroup.check(rb.getId());
    }
// ------------------------------------------------------------------------------------------------------
    // Static extensions

    public static ShopDialogFragment newInstance(int requestCode) {
        // V_HUGE sets only the width. NORMAL style shows the shop_title from the arguments.
        return create(requestCode, WindowStyle.NORMAL, DialogTheme.DIALOG, DialogSize.V_HUGE);
    }

    static ShopDialogFragment create(int requestCode,
                                 BaseDialogFragment.WindowStyle style,
                                 BaseDialogFragment.DialogTheme theme,
                                 BaseDialogFragment.DialogSize size) {
        ShopDialogFragment dialog = new ShopDialogFragment();
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putString("style", style.name());
        args.putString("theme", theme.name());
        args.putString("size", size.name());
        args.putInt("title", R.string.shop_title);
        args.putInt("yesButton", R.string.purchase_button_lbl);
        args.putInt("noButton", R.string.exit_button_lbl);
        dialog.setArguments(args);
        // Back and outside touches do not cancel the dialog, so the exit button is the way out.
        dialog.setCancelable(false);
        return dialog;
    }

    // ------------------------------------------------------------------------------------------------------
    // Override DialogFragment methods

    @Override
    public void onClick(View v) {
        DialogCallback parent = (DialogCallback) getActivity();
        int requestCode = this.getArgsOrEmpty().getInt("requestCode");
        Bundle options = new Bundle();
        int id = v.getId();
        if (id == R.id.yesButton) {
            int optionId = this.radioGroup.getCheckedRadioButtonId();
            // With nothing checked, "purchase" is still sent but without a "uid".
            if (optionId != RadioGroup.NO_ID) {
                RadioButton rb = radioGroup.findViewById(optionId);
                String uid = (String) rb.getTag();
                options.putString("uid", uid);
            }
            options.putBoolean("purchase", true);
            if (parent != null) parent.onDialogResult(requestCode, options);
            dismiss();
        } else if (id == R.id.noButton) {
            options.putBoolean("cancel", true);
            if (parent != null) parent.onDialogResult(requestCode, options);
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // These must be loaded here, since onCreate runs before onCreateView, which reads them in
        // populateRadioButtons.
        this.pricePrefs = this.activity.getSharedPreferences("PricePreferences", Context.MODE_PRIVATE);
        this.entitlementPrefs = this.activity.getSharedPreferences("EntitlementPreferences", Context.MODE_PRIVATE);
        Board.loadAllBoards(activity, AppConfig.flavor, resources.getStringArray(R.array.BoardLayouts));
        Board[] ids = Board.filterBoards("All", "Full", null);
        // This count is passed to every item label as a format argument.
        itemCount = ids.length;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_shop, container, false);
        populateRadioButtons(rootView);
        Bundle args = getArguments();
        // The buttons are looked up inside button_panel. setupButtons returns early if the
        // arguments are null.
        setupButtons(rootView.findViewById(R.id.button_panel), args,this);
        return rootView;
    }

    private ViewGroup rootView;
}
