/*
 * Adapts a raw Consumer callback into a call to ConsentManager.onPrivacyOptionsAllowedResult,
 * passing on the manager, activity and follow-up callback fixed at construction together with the
 * Boolean result it receives.
 */
package app.game;

import android.app.Activity;

import com.syvorio.mahjong.ConsentManager;


import java.util.function.Consumer;

public final class PrivacyOptionsConsumer implements Consumer
{
    public final ConsentManager consentManager;
    public final Activity activity;
    public final Consumer callback;
    
    public PrivacyOptionsConsumer(final ConsentManager consentManager, final Activity activity, final Consumer callback) {
        this.consentManager = consentManager;
        this.activity = activity;
        this.callback = callback;
    }
    
    @Override
    public final void accept(final Object o) {
        // Any argument that is not a Boolean throws ClassCastException at the cast.
        ConsentManager.onPrivacyOptionsAllowedResult(this.consentManager, this.activity, this.callback, (Boolean)o);
    }

    public Consumer andThen(final Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
