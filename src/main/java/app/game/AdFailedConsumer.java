package app.game;

import com.syvorio.mahjong.AdManager;


import java.util.function.Consumer;

public final class AdFailedConsumer implements Consumer
{
    /**
     * The argument must be an AdManager.Listener, or the cast throws ClassCastException.
     */
    @Override
    public final void accept(final Object o) {
        ((AdManager.Listener)o).onAdFailed();
    }

    public Consumer andThen(final Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
