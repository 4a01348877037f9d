/*
 * Robolectric tests that show dialog fragments inside DialogHost, tap their buttons by view id,
 * and check the request code and Bundle that reach the host's onDialogResult. They also check
 * whether the fragment tagged "dialog" is still attached. Each test gets a fresh host from
 * openHost. show then adds the dialog and drains the main looper, so its view exists before any
 * lookup or click.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.syvorio.mahjong.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Dialogs whose callers a test cannot easily reach, opened in a host: their buttons and what the host gets. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private DialogHost host;

    @Before
    public void openHost() {
        // setup() drives the host to the resumed state, so the fragment manager can commit the
        // dialog straight away.
        host = Robolectric.buildActivity(DialogHost.class).setup().get();
    }

    private <T extends BaseDialogFragment> T show(T dialog) {
        dialog.show(host.getSupportFragmentManager(), "dialog");
        // The fragment transaction is posted to the main looper, and idling runs it; without this,
        // requireView would find no view yet.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private void click(BaseDialogFragment dialog, int id) {
        dialog.requireView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean isOpen() {
        // Only the tag passed in show is looked up, so null means the dialog was dismissed and
        // removed from the host.
        return host.getSupportFragmentManager().findFragmentByTag("dialog") != null;
    }

    @Test
    public void messageButtonsReportTheChoice() {
        // Request code 11 is what the host must receive back. The fifth argument, menu_no_ads, is
        // the text the footer must show below.
        MessageDialog message = show(MessageDialog.newInstance(11, 0, R.string.title_remove_ads,
                R.string.dialog_remove_ads, R.string.menu_no_ads, R.string.button_yes,
                R.string.button_no, 0));
        TextView footer = message.requireView().findViewById(R.id.txtFooter);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals(host.getString(R.string.menu_no_ads), footer.getText().toString());
        click(message, R.id.yesButton);
        assertEquals(11, host.code);
        // The yes button answers with the boolean "yes" in the result Bundle, and the dialog is
        // gone afterwards.
        assertTrue(host.bundle.getBoolean("yes"));
        assertFalse(isOpen());
    }

    @Test
    public void aDialogClosedFromItsWindowLeavesTheHost() {
        // Here the dialog is cancelled through its own window, not a button, and the idle below
        // lets the fragment manager finish removing it.
        show(MessageDialog.newInstance(11, 0, R.string.title_remove_ads,
                R.string.dialog_remove_ads, 0, R.string.button_yes, R.string.btnCancel, 0))
                .requireDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(isOpen());
    }

    @Test
    public void gameSelectOffersANewGame() {
        // The new_game button must report request code 9 with newGame set to true and close the
        // dialog.
        GameSelectDialogFragment select = show(GameSelectDialogFragment.newInstance(9, false, "Pyramid", "1:01"));
        click(select, R.id.new_game);
        assertEquals(9, host.code);
        assertTrue(host.bundle.getBoolean("newGame"));
        assertFalse(isOpen());
    }
}
