/*
 * Static entry points over the consent SDK singleton, which each call fetches with
 * ConsentSdk.getInstance. One returns the stored consent information, and one loads a consent form
 * unless ads may already be requested. One runs the form loader with separate success and failure
 * callbacks, and the two nested interfaces are the single-method callback types that loader
 * receives.
 */
package app.consent;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.internal.consent_sdk.ConsentFormLoader;
import com.google.android.gms.internal.consent_sdk.ConsentSdk;
import com.google.android.gms.internal.consent_sdk.FormPresenter;
import com.google.android.gms.internal.consent_sdk.ThreadCheck;

public abstract class ConsentSupport
{
    public interface FormLoadedCallback
    {
        void onConsentFormLoaded(ConsentForm consentForm);
    }

    public interface FormFailedCallback
    {
        void onFormFailed(FormError formError);
    }

/*--------------------------------------------------------------------------------------------*/

    public static ConsentInformation getConsentInformation
    (
        final Context context
    )
    {
        return ConsentSdk.getInstance(context).getConsentInformation();
    }

    /**
     * When the consent information already allows ad requests, loadCallback gets null at once and
     * no form is loaded. Otherwise the main-thread requirement is checked before the FormPresenter
     * is built, and the loader's result goes on to loadCallback.onLoaded.
     */
    public static void loadConsentForm
    (
        final Activity                 activity,
        final ConsentForm.LoadCallback loadCallback
    )
    {
        if (ConsentSdk.getInstance(activity).getConsentInformation().canRequestAds())
        {
            loadCallback.onLoaded(null);
        }
        else
        {
            final ConsentFormLoader formLoader = ConsentSdk.getInstance(activity).getFormLoader();
            ThreadCheck.requireMainThread();
            final FormPresenter presenter = new FormPresenter(activity, loadCallback);

            formLoader.load
            (
                presenter,
                loadCallback::onLoaded
            );
        }
    }

    public static void requestConsentInfoUpdate
    (
        final Context                context,
        final FormLoadedCallback             callback,
        final FormFailedCallback loadErrorCallback
    )
    {
        // Success goes to callback and failures go to loadErrorCallback; exactly which is called
        // depends on ConsentFormLoader.
        ConsentSdk.getInstance(context).getFormLoader().load(callback, loadErrorCallback);
    }
}
