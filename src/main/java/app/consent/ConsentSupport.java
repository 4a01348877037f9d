package app.consent;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.internal.consent_sdk.zza;
import com.google.android.gms.internal.consent_sdk.zzbl;
import com.google.android.gms.internal.consent_sdk.zzbn;
import com.google.android.gms.internal.consent_sdk.zzcr;

public abstract class ConsentSupport
{
    public interface ConsentInfoCallback
    {
        void onConsentFormLoaded(ConsentForm consentForm);
    }

    public interface FormLoadCallback
    {
        void onFormFailed(FormError formError);
    }

/*--------------------------------------------------------------------------------------------*/

    public static ConsentInformation getConsentInformation
    (
        final Context context
    )
    {
        return zza.a(context).b();
    }

    public static void loadConsentForm
    (
        final Activity                 activity,
        final ConsentForm.LoadCallback loadCallback
    )
    {
        // On this path the callback receives a null form, so onLoaded implementations must accept
        // null.
        if (zza.a(activity).b().canRequestAds())
        {
            loadCallback.onLoaded(null);
        }
        else
        {
            final zzbn consentManager = zza.a(activity).c();
            zzcr.a();
            final zzbl formLoader = new zzbl(activity, loadCallback);

            // onLoaded is passed a second time as a method reference, so the same callback serves
            // both arguments.
            consentManager.b
            (
                formLoader,
                loadCallback::onLoaded
            );
        }
    }

    public static void requestConsentInfoUpdate
    (
        final Context                context,
        final ConsentInfoCallback             callback,
        final FormLoadCallback loadErrorCallback
    )
    {
        // Success goes to callback and failures go to loadErrorCallback; exactly which is called
        // depends on zza.
        zza.a(context).c().b(callback, loadErrorCallback);
    }
}
