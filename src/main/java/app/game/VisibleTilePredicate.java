package app.game;

import android.view.View;

import com.syvorio.mahjong.ActivityMahjong;


import java.util.function.Predicate;

public final class VisibleTilePredicate implements Predicate
{
    public final ActivityMahjong activity;
    
    public VisibleTilePredicate(final ActivityMahjong activity) {
        this.activity = activity;
    }

    /**
     * and, negate and or forward to the interface defaults, matching the java.util.function.Predicate
     * defaults.
     */
    public Predicate and(final Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(final Predicate predicate) {
        return Predicate.super.or(predicate);
    }
    
    @Override
    public final boolean test(final Object o) {
        // The argument must be a View, or the cast throws. Clickability is decided by
        // ActivityMahjong.isVisibleTile for the held activity.
        return ActivityMahjong.isVisibleTile(this.activity, (View)o);
    }
}
