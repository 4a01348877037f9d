/*
 * Drives ActivityOnboarding under Robolectric and checks each branch of the terms step. It covers
 * the defaults written at launch, the terms dialog, acceptance leading to ActivityOpeningMenu with
 * "tosAgreedX" saved, and a cancel that finishes with nothing saved. It also covers a failed
 * consent result that still shows the terms, and a stored agreement that skips the dialog. start()
 * sets the activity up and advances the main looper, so delayed work has run before any assertion.
 * The last test calls ApplicationBase.onPurchase directly and reads the events and user properties
 * recorded on the FirebaseAnalytics instance.
 */
package com.syvorio.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.time.Duration;

import app.billing.BillingBase;
import app.dialog.AlertDialogFragment;
import app.game.GamePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The application starts, then onboarding shows the terms and moves on. */
@RunWith(RobolectricTestRunner.class)
public class ActivityOnboardingTest {

    /**
     * Takes the activity through create, start and resume, then runs every main-looper task due
     * within six seconds, so work the activity posts with a delay has happened before a test
     * looks.
     */
    private ActivityController<ActivityOnboarding> start() {
        ActivityController<ActivityOnboarding> controller =
                Robolectric.buildActivity(ActivityOnboarding.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        return controller;
    }

    /**
     * Asserts on the type rather than relying on the cast, so a missing fragment fails here with a
     * clear assertion; instanceof is false for null.
     */
    private static AlertDialogFragment termsDialog(ActivityOnboarding activity) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog instanceof AlertDialogFragment);
        return (AlertDialogFragment) dialog;
    }

    @Test
    public void applicationSetsDefaultsAndTheTermsDialogShows() {
        ActivityOnboarding activity = start().get();

        // The null default makes an unwritten market key fail the comparison instead of matching a
        // default.
        assertEquals("google", GamePrefs.getPrefs(activity).getString("installMarket", null));
        AlertDialogFragment dialog = termsDialog(activity);
        assertTrue(dialog.getDialog().isShowing());
        TextView title = dialog.getDialog().findViewById(R.id.dialog_title);
        assertEquals(activity.getString(R.string.tos_title), title.getText().toString());
    }

    @Test
    public void acceptingTheTermsOpensTheMenu() {
        ActivityOnboarding activity = start().get();

        View yes = termsDialog(activity).getDialog().findViewById(R.id.yesButton);
        assertTrue(yes.performClick());
        // The click only queues the dismissal and navigation; idling one second lets them run
        // before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ActivityOpeningMenu.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The flag must be persisted, because agreedTermsGoStraightToTheMenu shows that a stored
        // true skips the dialog on the next launch.
        assertTrue(GamePrefs.getPrefs(activity).getBoolean("tosAgreedX", false));
    }

    @Test
    public void decliningTheTermsEndsTheActivity() {
        ActivityOnboarding activity = start().get();

        // Cancelling the dialog is the decline path: the activity finishes, the flag stays false
        // and no next activity is started.
        termsDialog(activity).getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(activity.isFinishing());
        assertFalse(GamePrefs.getPrefs(activity).getBoolean("tosAgreedX", false));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aConsentRequestThatFailsStillShowsTheTerms() {
        // Built without start(), so the looper has not run yet when the failed consent result is
        // dispatched; the six-second idle afterwards shows that false still leads to the terms
        // dialog.
        ActivityOnboarding activity = Robolectric.buildActivity(ActivityOnboarding.class).setup().get();
        ActivityOnboarding.dispatchConsentResult(activity, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        TextView title = termsDialog(activity).getDialog().findViewById(R.id.dialog_title);
        assertEquals(activity.getString(R.string.tos_title), title.getText().toString());
        assertFalse(GamePrefs.getPrefs(activity).getBoolean("tosAgreedX", false));
    }

    @Test
    public void agreedTermsGoStraightToTheMenu() {
        // commit writes synchronously, so the flag is in place before the activity is built and
        // reads it.
        GamePrefs.getPrefs(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("tosAgreedX", true).commit();
        ActivityOnboarding activity = start().get();

        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals(ActivityOpeningMenu.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPurchaseReachesTheApplicationsAnalytics() {
        ApplicationBase application = ApplicationBase.getInstance();
        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(application);
        // Counting events first lets the assertions index exactly the purchase event, whatever the
        // application logged before.
        int events = firebase.events.size();

        // A "no_ads" purchase through the application's handler must set purchaser to "true" and
        // has_ads to "false", and log a "purchase" event whose item_id is the product.
        application.onPurchase("no_ads", new BillingBase.Transaction.Builder(
                "google", "GPA.1", "$1.99", 1.99, "USD").build(application));

        assertEquals("true", firebase.userProperties.get("purchaser"));
        assertEquals("false", firebase.userProperties.get("has_ads"));
        assertEquals("purchase", firebase.events.get(events).first);
        assertEquals("no_ads", firebase.events.get(events).second.getString("item_id"));
    }
}
