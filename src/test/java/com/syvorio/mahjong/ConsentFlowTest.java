/*
 * Runs the consent path under two locale qualifiers. Under de-rDE, onboarding opens with a consent
 * introduction followed by a form; under en-rUS, only the terms show and ads are personalised
 * without asking. The ConsentManager and EntitlementStore singletons are nulled by reflection
 * before and after each test, so no decision carries over between tests. Each test walks
 * onboarding() then menu(), answering the app's alerts by button id and the platform AlertDialog
 * form by its button constant, then reads ConsentManager's ad-serving status.
 */
package com.syvorio.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;

import app.dialog.AlertDialogFragment;
import app.dialog.GridSelectorDialog;
import app.game.EntitlementStore;
import app.util.AdServingPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The consent the device's locale calls for, from the launcher through onboarding to the menu. */
@RunWith(RobolectricTestRunner.class)
public class ConsentFlowTest {

    @Before
    @After
    public void forgetStores() {
        ReflectionHelpers.setStaticField(ConsentManager.class, "instance", null);
        ReflectionHelpers.setStaticField(EntitlementStore.class, "instance", null);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static ActivityOnboarding onboarding() {
        ActivityOnboarding activity =
                Robolectric.buildActivity(ActivityOnboarding.class).setup().get();
        // Seven seconds of virtual time let delayed onboarding work run, so the first alert is
        // showing before the test answers it.
        idle(7);
        return activity;
    }

    private static ActivityOpeningMenu menu() {
        ActivityOpeningMenu activity =
                Robolectric.buildActivity(ActivityOpeningMenu.class).setup().get();
        idle(1);
        return activity;
    }

    private static AdServingPolicy.Status ads(AppCompatActivity activity) {
        return ConsentManager.getInstance(activity).getAdServingStatus();
    }

    /** Checks the shown alert's title, then presses one of its buttons (none: presses nothing). */
    private static void answerAlert(AppCompatActivity activity, int title, int button) {
        // The title is checked before any click, so showing the wrong alert fails the test here
        // instead of taking another branch. A button of 0 leaves the alert open.
        AlertDialogFragment alert = (AlertDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("dialog");
        TextView titleView = alert.getDialog().findViewById(R.id.dialog_title);
        assertEquals(activity.getString(title), titleView.getText().toString());
        if (button != 0) assertTrue(alert.getDialog().findViewById(button).performClick());
        idle(2);
    }

    /** Answers the consent stand-in's form, which must be showing. */
    private static void answerForm(int button) {
        // BUTTON_POSITIVE or BUTTON_NEGATIVE picks the form's accept or decline; the form must
        // still be showing, or the test fails before clicking.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(form.isShowing());
        assertTrue(form.getButton(button).performClick());
        idle(1);
    }

    /** Opens the overflow menu; gives its Privacy item, or null where it isn't listed. */
    private static View privacyItem(ActivityOpeningMenu menu) {
        assertTrue(menu.findViewById(R.id.settingsMenu).performClick());
        idle(1);
        return find(menu.getWindow().getDecorView());
    }

    /**
     * Depth-first search for the view tagged with an ItemPopup.MenuItem whose id is the privacy
     * string; it gives the first match, or null. The ViewGroup check sits in the loop condition,
     * so leaves end at once.
     */
    private static View find(View view) {
        if (view.getTag() instanceof ItemPopup.MenuItem
                && ((ItemPopup.MenuItem) view.getTag()).getId() == R.string.menu_privacy_pref) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void inTheEeaOnboardingOffersTheConsentFormAndItsAnswerReachesTheMenu() {
        ActivityOnboarding onboarding = onboarding();
        // Yes on the introduction, then accepting the form, starts the menu with status
        // PERSONALISED_ADS.
        answerAlert(onboarding, R.string.consent_app_intro_title, R.id.yesButton);
        answerForm(DialogInterface.BUTTON_POSITIVE);

        assertEquals(ActivityOpeningMenu.class.getName(),
                shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
        assertEquals(AdServingPolicy.Status.PERSONALISED_ADS, ads(onboarding));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void laterLeavesPrivacyInTheMenuAndUpgradeOffersToPersonaliseAds() {
        ActivityOnboarding onboarding = onboarding();
        // No on the introduction skips the form, but onboarding still starts the menu; declining
        // later from the Privacy item leaves the status at CANNOT_REQUEST.
        answerAlert(onboarding, R.string.consent_app_intro_title, R.id.noButton);
        assertEquals(ActivityOpeningMenu.class.getName(),
                shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());

        ActivityOpeningMenu menu = menu();
        assertTrue(privacyItem(menu).performClick());
        idle(1);
        answerForm(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(AdServingPolicy.Status.CANNOT_REQUEST, ads(menu));

        // In that state, Upgrade first asks to personalise ads; agreeing and then accepting the
        // form changes the status to PERSONALISED_ADS.
        assertTrue(menu.findViewById(R.id.optionUpgrade).performClick());
        idle(1);
        answerAlert(menu, R.string.title_personalise_ads, R.id.yesButton);
        answerForm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AdServingPolicy.Status.PERSONALISED_ADS, ads(menu));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void elsewhereTheTermsShowAndAdsArePersonalisedWithNoPrivacyOptions() {
        ActivityOnboarding onboarding = onboarding();
        // Under en-rUS the first alert is the terms, which stay unanswered, and the status is
        // already PERSONALISED_ADS.
        answerAlert(onboarding, R.string.tos_title, 0);
        assertEquals(AdServingPolicy.Status.PERSONALISED_ADS, ads(onboarding));

        ActivityOpeningMenu menu = menu();
        // The overflow menu has no Privacy item, and Upgrade goes straight to the board selector.
        assertNull(privacyItem(menu));
        assertTrue(menu.findViewById(R.id.optionUpgrade).performClick());
        idle(1);
        assertTrue(menu.getSupportFragmentManager().findFragmentByTag("dialog")
                instanceof GridSelectorDialog);
    }
}
