package app.dialog;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/** A plain host for the dialogs whose callers do not run in a test: it records the result. */
public class DialogHost extends AppCompatActivity implements BaseDialogFragment.DialogCallback {
    int code;
    Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }

    @Override
    public void onDialogResult(int requestCode, Bundle result) {
        code = requestCode;
        bundle = result;
    }
}
