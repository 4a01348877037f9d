/*
 * Drives a first-launch screen through consent checks and a terms dialog, then opens
 * ActivityOpeningMenu. Each step is a ScheduledTask held in one field and run by runScheduledTask
 * on a main-thread handler. Scheduling a step replaces any pending one, and steps are posted only
 * while the activity is resumed. onPause drops posted runs, and onResume runs the stored step
 * again. Consent results come back through the static dispatch methods, and dialog results for ids
 * 27 and 28 choose the next step. The stored step, or a consent request still in flight, is
 * written to the instance state so the flow can continue after recreation.
 */
package com.syvorio.mahjong;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.consent.ConsentState;
import app.dialog.AlertDialogFragment;
import app.dialog.BaseDialogFragment;
import app.game.GamePrefs;
import app.game.OnboardingConsentConsumer;
import app.game.OnboardingPrivacyOptionsConsumer;
import app.util.TimeUtils;

public final class ActivityOnboarding extends AppCompatActivity implements BaseDialogFragment.DialogCallback {

  /**
   * The constant names are what get saved to and restored from the instance state.
   */
  private enum ScheduledTask {
    Initial,
    ConsentRequired,
    ShowConsentForm,
    ConsentNotRequired,
    ContinueOnboarding,
    CompleteOnboarding;

    /**
     * Returns null for an unknown name instead of throwing, so an unrecognised saved value leaves
     * no step scheduled.
     */
    static ScheduledTask fromName(String name) {
      try {
        return ScheduledTask.valueOf(name);
      } catch (IllegalArgumentException e) {
        return null;
      }
    }
  }

  private final Handler handler = new Handler(Looper.getMainLooper());
  private ConsentManager consentManager;
  private SharedPreferences prefs;
  private boolean resumed = false;
  /**
   * At most one pending step, where null means none. scheduleTaskDelayed sets it, and
   * runScheduledTask clears it before dispatching.
   */
  private volatile ScheduledTask scheduledTask = null;
  /**
   * Each flag stays true from the start of a consent request until its result arrives.
   * onSaveInstanceState uses them to re-queue that request when no step is stored.
   */
  private boolean consentRequestPending = false;
  private boolean consentFormPending = false;
  /**
   * Stays at Long.MAX_VALUE until onResume or a dialog result sets a real time;
   * proceedWithConsentCheck measures elapsed time from this value.
   */
  private long lastActionTime = Long.MAX_VALUE;

  private View containerView;
  private View tosView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_onboarding);
    getWindow().setBackgroundDrawableResource(R.color.colorTransparent);
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

    prefs = GamePrefs.getPrefs(this);
    consentManager = ConsentManager.getInstance(this);
    // A fresh start begins at Initial. A restored state overrides this and yields null when no
    // step was saved, so nothing runs after resume.
    scheduledTask = ScheduledTask.Initial;

    if (savedInstanceState != null) {
      String value = savedInstanceState.getString("ScheduledTask");
      scheduledTask = value != null ? ScheduledTask.fromName(value) : null;
    }

    bindContainerView();
    onSetupComplete();
  }

  private void onSetupComplete() {
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    resumed = false;
    // Only the posted runner is dropped; scheduledTask is kept so the next onResume runs it.
    handler.removeCallbacksAndMessages(null);
  }

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    lastActionTime = System.currentTimeMillis();
    // Runs the stored step 250 ms after every resume; with no step stored, the runner returns at
    // once.
    handler.postDelayed(scheduledTaskRunner, 250);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Priority when saving: an explicit step first, then an unfinished consent request, then an
    // unfinished consent-form request.
    if (scheduledTask != null) {
      outState.putString("ScheduledTask", scheduledTask.name());
    } else if (consentRequestPending) {
      outState.putString("ScheduledTask", ScheduledTask.ConsentRequired.name());
    } else if (consentFormPending) {
      outState.putString("ScheduledTask", ScheduledTask.ShowConsentForm.name());
    }
    super.onSaveInstanceState(outState);
  }

  private void bindContainerView() {
    containerView = findViewById(R.id.container_onboarding);
    setupOnboardingView(containerView);
  }
////////////// Onboarding View //////////////
  private void setupOnboardingView(View onboardingView) {
    if (onboardingView == null) {
      return;
    }

    tosView = onboardingView.findViewById(R.id.tos_container);

    ThemeManager.Theme.DialogColors dc = ThemeManager.INSTANCE.getCurrentTheme().dialog;

    BubbleArrowDrawable drawable =
        new BubbleArrowDrawable(this)
            .setStyle(BubbleArrowDrawable.Style.REGULAR)
            .setFillColor(dc.translucentBackground)
            .setStrokeColor(dc.border)
            .setShadowColor(0x1F000000)
            .setArrowSizeDp(16.0f)
            .setPaddingDp(16);
    ViewCompat.setBackground(tosView, drawable);
    ((TextView) tosView.findViewById(R.id.tos_text)).setTextColor(dc.text);
    // Starts fully transparent so showOnboardingView can fade it in over 150 ms.
    tosView.setAlpha(0);

    showOnboardingView();
  }

  private void showOnboardingView() {
    // Fades in only when the view is hidden or transparent, so a second call does not restart the
    // animation.
    if (tosView.getAlpha() == 0 || tosView.getVisibility() != View.VISIBLE) {
      tosView.setVisibility(View.VISIBLE);
      tosView.animate().setDuration(150).alpha(1);
    }
  }

  private void fadeOutView() {
    tosView.animate().setDuration(50).alpha(0);
  }
//////////// Dialog callbacks ////////////
  @Override
  public void onDialogResult(int id, Bundle resultBundle) {
    // Id 27 is the terms dialog and 28 the optional consent dialog, as built below. Accepting the
    // terms or declining consent moves to CompleteOnboarding. Agreeing to consent waits 1000 ms
    // before asking for the consent form.
    switch (id) {
      case 27:
        lastActionTime = System.currentTimeMillis();
        scheduleTask(ScheduledTask.CompleteOnboarding);
        break;

      case 28:
        if (resultBundle.containsKey("yes")) {
          scheduleTaskDelayed(ScheduledTask.ShowConsentForm, 1000);
        } else {
          lastActionTime = System.currentTimeMillis();
          scheduleTask(ScheduledTask.CompleteOnboarding);
        }
        break;

      case 26:
        if (resultBundle.containsKey("no")) {
          finish();
        }
        lastActionTime = System.currentTimeMillis();
        scheduleTask(ScheduledTask.CompleteOnboarding);
        break;
    }
  }

  @Override
  public void onDialogDismissed(int id) {}

  @Override
  public void onDialogCancelled(int id) {
    // Cancelling the terms dialog (27) closes the activity without recording agreement. Cancelling
    // the consent dialog (28) behaves like choosing later.
    switch (id) {
      case 26:
      case 27:
        finish();
        break;

      case 28:
        {
        lastActionTime = System.currentTimeMillis();
        scheduleTask(ScheduledTask.CompleteOnboarding);
        }
        break;
    }
  }

  @Override
  public void onDialogAction(int id, Bundle resultBundle) {
  }

  private void routeConsentFlow() {
    if (consentManager.isConsentPending()) {
      proceedToConsent();
    } else {
      showTosOrProceed();
    }
  }

  private boolean isTosNotAgreed() {
    // Defaults to false when the key is absent; only finishOnboarding sets it to true.
    return !prefs.getBoolean("tosAgreedX", false);
  }

  private void proceedToConsent() {
    requestConsentInfo();
  }

  /**
   * While minutesSince(lastActionTime) is at most 0.33, each check reschedules itself 250 ms later
   * through scheduleTask, so the retries pause along with the activity.
   */
  private void proceedWithConsentCheck() {
    if (ConsentState.getInstance(this).isReady()) {
      finishOnboarding();
    } else {
      // Shortly after the last user action, check again later; otherwise finish anyway
      float mins = TimeUtils.minutesSince(lastActionTime);
      if (mins <= 0.33f) {
        scheduleTask(ScheduledTask.CompleteOnboarding);
      } else {
        finishOnboarding();
      }
    }
  }

  private void showOptionalConsentDialog() {
    // Skips the dialog when no consent form is available or consent is no longer pending.
    if (!consentManager.getConsentInfo().isConsentFormAvailable() || !consentManager.isConsentPending()) {
      proceedWithConsentCheck();
      return;
    }

    AlertDialogFragment dialog =
        new AlertDialogFragment.Builder(28)
            .setTitle(R.string.consent_app_intro_title)
            .setBody(R.string.consent_app_intro_body)
            .setYesButton(R.string.consent_button_agree)
            .setNoButton(R.string.dialog_button_later)
            .setButtonBarDelay(6.0f)
            .build();
    dialog.setCancelable(true);
    dialog.show(getSupportFragmentManager(), "dialog");
  }

  private void showTosDialog() {
    AlertDialogFragment dialog =
        new AlertDialogFragment.Builder(27)
            .setCancelable(true)
            .setAccentPositiveButton(true)
            .setButtonBarDelay(5.0f)
            .setTitle(R.string.tos_title)
            .setBody(R.string.tos_text)
            .setYesButton(R.string.dialog_button_accept)
            .build();
    dialog.setCancelable(true);
    dialog.show(getSupportFragmentManager(), "dialog");
  }

  private void requestConsentInfo() {
    // Set before the call so that a state saved while the request is running re-queues
    // ConsentRequired.
    consentRequestPending = true;
    consentManager.checkAndRequestConsent(this, new OnboardingConsentConsumer(this));
  }

  private void requestConsentFormFlow() {
    consentFormPending = true;
    consentManager.checkAndRequestPrivacyOptions(this, new OnboardingPrivacyOptionsConsumer(this));
  }

  /**
   * Static entry point that routes a consent-request result back into this activity's step
   * scheduling.
   */
  public static void dispatchConsentResult(ActivityOnboarding context, Boolean consentRequired) {
    context.handleConsentRequestResult(consentRequired);
  }

  public static void dispatchConsentFormResult(ActivityOnboarding context, Boolean optionsAvailable) {
    context.handleConsentFormResult(optionsAvailable);
  }

  private void handleConsentRequestResult(Boolean consentRequired) {
    consentRequestPending = false;
    // A required consent leads to the optional consent dialog; otherwise the flow continues with
    // the terms check.
    if (consentRequired) {
      scheduleTask(ScheduledTask.ContinueOnboarding);
    } else {
      scheduleTask(ScheduledTask.ConsentNotRequired);
    }
  }

  private void handleConsentFormResult(Boolean optionsAvailable) {
    consentFormPending = false;
    // With privacy options available the flow returns to the consent dialog step; otherwise it
    // completes.
    if (optionsAvailable) {
      scheduleTask(ScheduledTask.ContinueOnboarding);
    } else {
      scheduleTask(ScheduledTask.CompleteOnboarding);
    }
  }

  /**
   * A single stable Runnable instance, so removeCallbacks can find and cancel runs posted earlier.
   */
  private final Runnable scheduledTaskRunner = this::runScheduledTask;

  private void runScheduledTask() {
    // Removes any other queued run of this runner, so a step is not dispatched twice.
    handler.removeCallbacks(scheduledTaskRunner);
    if (scheduledTask == null) return;

    ScheduledTask task = scheduledTask;
    // Cleared before dispatch, so a step scheduled during dispatch is kept and the current one is
    // not repeated on the next resume.
    scheduledTask = null;
    switch (task) {
      case Initial:
        routeConsentFlow();
        break;
      case ConsentRequired:
        proceedToConsent();
        break;
      case ShowConsentForm:
        requestConsentFormFlow();
        break;
      case ConsentNotRequired:
        showTosOrProceed();
        break;
      case ContinueOnboarding:
        showOptionalConsentDialog();
        break;
      case CompleteOnboarding:
        proceedWithConsentCheck();
        break;
    }
  }

  private void scheduleTask(ScheduledTask task) {
    scheduleTaskDelayed(task, 250);
  }

  /**
   * The last call wins. While paused, the step is only stored and runs after the next onResume.
   */
  private void scheduleTaskDelayed(ScheduledTask task, long delay) {
    handler.removeCallbacks(scheduledTaskRunner);
    this.scheduledTask = task;
    if (resumed) {
      handler.postDelayed(scheduledTaskRunner, delay);
    }
  }

  private void showTosOrProceed() {
    if (isTosNotAgreed()) {
      showTosDialog();
    } else {
      proceedWithConsentCheck();
    }
  }

  /**
   * Starts the fade-out, records terms agreement, enables analytics collection, opens the menu
   * without a transition animation and closes this activity.
   */
  private void finishOnboarding() {
    fadeOutView();
    if (isTosNotAgreed()) {
      prefs.edit().putBoolean("tosAgreedX", true).apply();
    }
    FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
    Intent mainIntent = new Intent(this, ActivityOpeningMenu.class);
    startActivity(mainIntent);
    overridePendingTransition(0, 0);
    finish(); 
  }
}
