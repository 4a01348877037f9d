package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.syvorio.mahjong.AppConfig;
import com.syvorio.mahjong.R;

import app.tiles.Board;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each dialog opened in a host, its controls clicked, and what the host and preferences get. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private DialogHost host;

    @Before
    public void openHost() {
        host = Robolectric.buildActivity(DialogHost.class).setup().get();
    }

    private <T extends BaseDialogFragment> T show(T dialog) {
        dialog.show(host.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private void click(BaseDialogFragment dialog, int id) {
        dialog.requireView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean isOpen() {
        return host.getSupportFragmentManager().findFragmentByTag("dialog") != null;
    }

    @Test
    public void messageButtonsReportTheChoice() {
        MessageDialog message = show(MessageDialog.newInstance(11, 0, R.string.title_remove_ads,
                R.string.dialog_remove_ads, 0, R.string.button_yes, R.string.button_no, 0));
        click(message, R.id.yesButton);
        assertEquals(11, host.code);
        assertTrue(host.bundle.getBoolean("yes"));
        assertFalse(isOpen());
    }

    private View findText(BaseDialogFragment dialog, int textId) {
        ArrayList<View> found = new ArrayList<>();
        dialog.requireDialog().getWindow().getDecorView()
                .findViewsWithText(found, host.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void endOfGameDialogsOfferNewGameAndRestart() {
        Board.loadAllBoards(host, AppConfig.flavor, host.getResources().getStringArray(R.array.BoardLayouts));
        EndGameDialog end = show(EndGameDialog.newInstance(8, false, "Pyramid", "1:01", 0));
        assertEquals(host.getString(R.string.time, "1:01"),
                ((TextView) end.requireView().findViewById(R.id.time)).getText().toString());
        click(end, R.id.restart_button);
        assertTrue(host.bundle.getBoolean("restartGame"));
        assertFalse(isOpen());

        GameSelectDialogFragment select = show(GameSelectDialogFragment.newInstance(9, false, "Pyramid", "1:01"));
        click(select, R.id.new_game);
        assertEquals(9, host.code);
        assertTrue(host.bundle.getBoolean("newGame"));
        assertFalse(isOpen());
    }
}
