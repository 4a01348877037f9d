/*
 * Decides whether the app may serve ads and drives the consent flow that ads need, as one
 * process-wide instance. A check call first reads the ad serving status. Only when that status is
 * at or past CANNOT_REQUEST does it fetch consent info, once per instance, passing a consumer
 * object. A result comes back in through the static on…AllowedResult methods, which reset a retry
 * counter and load the consent or privacy options form. Error code 4 during loading is retried on
 * the main looper after 15 seconds, at most retryLimit times. status records progress through the
 * ordered FormStatus values.
 */
package com.syvorio.mahjong;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.consent.ConsentConfig;
import app.consent.ConsentForm;
import app.consent.ConsentInformation;
import consent.ConsentRequest;
import app.consent.ConsentSupport;
import app.consent.FormError;
import app.game.EntitlementStore;
import app.game.PrivacyOptionsConsumer;
import app.game.GamePrefs;
import app.game.ConsentFormConsumer;
import app.util.AdServingPolicy;
import app.util.StringUtils;
import app.util.TimeUtils;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConsentManager
{ 
	/**
	 * Double-checked locking on a volatile field creates one instance. The application context is
	 * used, so the Activity of the first caller is not what the stores are built from.
	 */
	public static ConsentManager getInstance(Context context) 
	{
		if (instance == null)
		{
			synchronized (ConsentManager.class)
			{
				if (instance == null)
				{
					instance = new ConsentManager(context.getApplicationContext());
				}
			}
		}

		return instance;
	}

	private ConsentManager(Context context)
	{
		super();

		preferences = GamePrefs.getPrefs(context);
		adFreeStore = EntitlementStore.getInstance(context);
		mainHandler = new Handler(Looper.getMainLooper());
		consentInformation = ConsentSupport.getConsentInformation(context);
	}

	/**
	 * Below CANNOT_REQUEST the callback gets true at once and no consent info is requested.
	 */
	void checkAndRequestConsent(Activity activity, Consumer<Boolean> callback)
	{
		var servingStatus = this.getAdServingStatus();

		if (servingStatus.isAtLeast(AdServingPolicy.Status.CANNOT_REQUEST))
		{
			this.updateConsentInfo(
				activity,
				new ConsentFormConsumer(this, activity, callback));
		}
		else
		{
			callback.accept(true);
		}
	}

	void checkAndRequestPrivacyOptions(Activity activity, Consumer<Boolean> callback)
	{
		var servingStatus = this.getAdServingStatus();

		if (servingStatus.isAtLeast(AdServingPolicy.Status.CANNOT_REQUEST))
		{
			this.updateConsentInfo(
				activity,
				new PrivacyOptionsConsumer(this, activity, callback));
		}
		else
		{
			callback.accept(true);
		}
	}

	public boolean isAdsAllowed()
	{
		// False in free builds and for anyone holding the "no_ads" entitlement.
		return !AppConfig.isFree && !adFreeStore.hasEntitlement("no_ads");
	}

	/**
	 * True only after a successful info update, or a later status, while ads are allowed and the
	 * consent information reports REQUIRED.
	 */
	boolean isConsentFormRequired()
	{
		return this.isAdsAllowed() &&
			status.isAtLeast(FormStatus.INFO_UPDATED) &&
			consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED;
	}

	public ConsentInformation getConsentInfo()
	{
		return consentInformation;
	}

	boolean isConsentPending()
	{
		// Ads are allowed and the consent they need is still to be given.
		return this.isAdsAllowed() &&
			consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED;
	}

	public boolean isTrialActive()
	{
		// Ads run exactly while they are allowed, so owning "no_ads" ends it.
		return this.isAdsAllowed();
	}

	/**
	 * Recomputed on each call from the entitlement, the privacy options requirement and stored
	 * preferences, so it can change between calls.
	 */
	public AdServingPolicy.Status getAdServingStatus()
	{
		return AdServingPolicy.resolve(
			this.isAdsAllowed(),
			consentInformation.getPrivacyOptionsRequirementStatus(),
			preferences);
	}

	public String getStatusSummary()
	{
		return "Update status is " + status.toDisplayName() +
			"; Ad serving status is " + this.getAdServingStatus().toDisplayName() + ".";
	}

	public boolean isInfoUpdated()
	{
		return status.isAtLeast(FormStatus.INFO_UPDATED);
	}

	public JSONObject getStatusJson()
	{
		try
		{
			return new JSONObject()
				.put("formStatus", status.toDisplayName())
				.put("servingStatus", this.getAdServingStatus().toDisplayName());
		}
		catch (JSONException ex)
		{
			return new JSONObject();
		}
	}

	/**
	 * Once status ranks INFO_UPDATED or higher, the callback gets true with no new request. After
	 * INFO_UPDATE_FAILED, which ranks lower, the next call asks again.
	 */
	private void updateConsentInfo(Activity activity, Consumer<Boolean> callback)
	{
		if (status.isAtLeast(FormStatus.INFO_UPDATED))
		{
			callback.accept(true);
		}
		else
		{
			var config = new ConsentConfig.Builder(activity)
				.setForceTestDevice(false)
				.build();

			var request = new ConsentRequest.Builder()
				.setTagForUnderAge(false)
				.setConfig(config)
				.build();

			consentInformation.requestInfoUpdate(
				activity,
				request,
				() -> this.onInfoUpdated(callback),
				error -> this.onInfoUpdateFailed(callback, error));
		}
	}

	private void onInfoUpdated(Consumer<Boolean> callback)
	{
		status = FormStatus.INFO_UPDATED;
		callback.accept(true);
	}

	private void onInfoUpdateFailed(Consumer<Boolean> callback, FormError error)
	{
		Log.w(tag, String.format(
			"requestConsent: UMP info update failed - %s: %s",
			error.getErrorCode(),
			error.getMessage()));
		// A failed update leaves status below INFO_UPDATED, so isConsentFormRequired stays false
		// until an update succeeds.
		status = FormStatus.INFO_UPDATE_FAILED;
		callback.accept(false);
	}

	private void loadConsentFormIfAllowed(Activity activity, Consumer<Boolean> callback, Boolean isAllowed)
	{
		if (isAllowed)
		{
			// The counter is reset for each allowed request, so each one gets up to retryLimit
			// retries, five load attempts in all.
			consentRetryCount = 0;
			this.loadConsentForm(activity, callback);
		}
		else
		{
			callback.accept(false);
		}
	}

	private void loadConsentForm(Activity activity, Consumer<Boolean> callback)
	{
		ConsentSupport.loadConsentForm(activity, error -> this.onConsentFormLoaded(callback, activity, error));
	}

	private void onConsentFormLoaded(Consumer<Boolean> callback, Activity activity, FormError error)
	{
		if (error == null)
		{
			// FORM_COMPLETED is the highest status, so isInfoUpdated stays true after the form
			// loads.
			status = FormStatus.FORM_COMPLETED;
			callback.accept(true);
		}
		else
		{
			Log.w(tag, String.format(
				"requestConsent: UMP Consent form error - %s: %s",
				error.getErrorCode(),
				error.getMessage()));

			// error code 4 is retried after a delay, a limited number of times
			if (error.getErrorCode() == 4 && (consentRetryCount < retryLimit))
			{
				consentRetryCount++;
				// The retry goes through mainHandler, so it runs on the main thread 15 seconds
				// later, whichever thread reported the error.
				mainHandler.postDelayed(() -> this.retryLoadConsentForm(activity, callback), retryDelayMs);
			}
			else
			{
				status = FormStatus.FORM_LOAD_FAILED;
				callback.accept(false);
			}
		}
	}

	private void retryLoadConsentForm(Activity activity, Consumer<Boolean> callback)
	{
		loadConsentForm(activity, callback);
	}

	private void loadPrivacyOptionsIfAllowed(Activity activity, Consumer<Boolean> callback, Boolean isAllowed)
	{
		if (isAllowed)
		{
			privacyRetryCount = 0;
			this.loadPrivacyOptionsForm(activity, callback);
		}
		else
		{
			callback.accept(false);
		}
	}

	/**
	 * The privacy options path asks for a consent info update with a form callback and shows that
	 * form. It has its own retry counter, separate from the consent form's.
	 */
	private void loadPrivacyOptionsForm(Activity activity, Consumer<Boolean> callback)
	{
		ConsentSupport.requestConsentInfoUpdate(
			activity,
			form -> this.showPrivacyOptionsForm(activity, callback, form),
			error -> this.onPrivacyOptionsLoadFailed(activity, callback, error));
	}

	private void showPrivacyOptionsForm(
		Activity activity,
		Consumer<Boolean> callback,
		ConsentForm form)
	{
		form.show(activity, error -> this.onPrivacyOptionsFormShown(callback, error));
	}

	private void onPrivacyOptionsFormShown(Consumer<Boolean> callback, FormError error)
	{
		if (error == null)
		{
			callback.accept(true);
		}
		else
		{
			Log.w(tag, String.format(
				"showPrivacyOptionsForm: UMP Consent form error - %s: %s",
				error.getErrorCode(),
				error.getMessage()));
			callback.accept(false);
		}
	}

	private void onPrivacyOptionsLoadFailed(
		Activity activity,
		Consumer<Boolean> callback,
		FormError formError)
	{
		Log.w(tag, String.format(
			"showPrivacyOptionsForm: UMP Consent form error - %s: %s",
			formError.getErrorCode(),
			formError.getMessage()));

		if (formError.getErrorCode() == 4 && (privacyRetryCount < retryLimit))
		{
			privacyRetryCount++;
			mainHandler.postDelayed(() -> this.retryPrivacyOptionsForm(activity, callback), retryDelayMs);
		}
		else
		{
			// This sets the same FORM_LOAD_FAILED status as the consent form path. That status
			// still ranks above INFO_UPDATED, so later updateConsentInfo calls skip the request.
			status = FormStatus.FORM_LOAD_FAILED;
			callback.accept(false);
		}
	}

	private void retryPrivacyOptionsForm(Activity activity, Consumer<Boolean> callback)
	{
		loadPrivacyOptionsForm(activity, callback);
	}

	/**
	 * A static entry point that takes the instance explicitly and forwards a yes/no result to the
	 * consent form loader. A false value makes the callback get false.
	 */
	public static void onConsentFormAllowedResult(
		ConsentManager instance,
		Activity activity,
		Consumer<Boolean> callback,
		Boolean isAllowed)
	{
		instance.loadConsentFormIfAllowed(activity, callback, isAllowed);
	}

	public static void onPrivacyOptionsAllowedResult(
		ConsentManager instance,
		Activity activity,
		Consumer<Boolean> callback,
		Boolean isAllowed)
	{
		instance.loadPrivacyOptionsIfAllowed(activity, callback, isAllowed);
	}

	private volatile static ConsentManager instance = null;

	private static final  long retryDelayMs   = TimeUtils.secondsToMillis(15);

	private final Handler          mainHandler;
	private final EntitlementStore adFreeStore;
	private final ConsentInformation consentInformation;
	private final SharedPreferences preferences;
	private final String tag = "CMPUtils";

	/**
	 * Only instance methods change this. It does not go back to UNKNOWN.
	 */
	private       FormStatus status  = FormStatus.UNKNOWN;
	private final long	 retryLimit = 4L;

	private int consentRetryCount = 0;
	private int privacyRetryCount = 0;

	private enum FormStatus
	{
		UNKNOWN,
		INFO_UPDATE_FAILED,
		INFO_UPDATED,
		FORM_LOAD_FAILED,
		FORM_COMPLETED;

		public String toDisplayName()
		{
			return StringUtils.toCamelCase(this.name(), true);
		}

		/**
		 * Compares by declaration order, so INFO_UPDATE_FAILED ranks below INFO_UPDATED, and
		 * FORM_LOAD_FAILED and FORM_COMPLETED rank above it.
		 */
		public boolean isAtLeast(FormStatus other)
		{
			return this.compareTo(other) >= 0;
		}
	}
}
