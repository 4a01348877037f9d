package app.dialog;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/** A plain host for the dialogs whose callers do not run in a test: it records what it is told. */
public class DialogHost extends AppCompatActivity
        implements BaseDialogFragment.DialogCallback, HelpDialog.HelpDialogHost {
    String call;
    int code;
    Bundle bundle;
    int dismissed = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }

    private void record(String call, int code, Bundle bundle) {
        this.call = call;
        this.code = code;
        this.bundle = bundle;
    }

    @Override public void onDialogResult(int requestCode, Bundle result) { record("result", requestCode, result); }
    @Override public void onDialogAction(int requestCode, Bundle params) { record("action", requestCode, params); }
    @Override public void onDialogValue(int requestCode, Bundle values) { record("value", requestCode, values); }
    @Override public void onDialogCancelled(int requestCode) { record("cancelled", requestCode, null); }
    @Override public void onDialogDismissed(int requestCode) { dismissed = requestCode; }
    @Override public boolean onOurApps() { return false; }
    @Override public boolean onThisApp() { return false; }
}
