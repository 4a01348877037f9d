/*
 * Wraps an onboarding activity so that a Boolean delivered to accept is forwarded to
 * ActivityOnboarding.dispatchConsentFormResult for that activity; a non-Boolean argument throws
 * ClassCastException at the cast.
 */
package app.game;

import com.syvorio.mahjong.ActivityOnboarding;


import java.util.function.Consumer;

public final class OnboardingPrivacyOptionsConsumer implements Consumer
{
    public final ActivityOnboarding activity;
    
    public OnboardingPrivacyOptionsConsumer(final ActivityOnboarding activity) {
        this.activity = activity;
    }
    
    @Override
    public final void accept(final Object o) {
        ActivityOnboarding.dispatchConsentFormResult(this.activity, (Boolean)o);
    }

    public Consumer andThen(final Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
