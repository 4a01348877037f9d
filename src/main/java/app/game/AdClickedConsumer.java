package app.game;

import com.syvorio.mahjong.AdManager;

import java.util.function.Consumer;

/**
 * The argument must be an AdManager.Listener; anything else throws ClassCastException.
 */
public final class AdClickedConsumer implements Consumer {
    @Override
    public final void accept(final Object o) {
        ((AdManager.Listener) o).onAdClicked();
    }
}
