package app.game;

import com.syvorio.mahjong.ActivityOpeningMenu;


import java.util.function.Consumer;

public final class OpeningMenuConsumer implements Consumer
{
    public final ActivityOpeningMenu activity;
    
    public OpeningMenuConsumer(final ActivityOpeningMenu activity) {
        this.activity = activity;
    }
    
    @Override
    public final void accept(final Object o) {
        // Expects a Boolean, and any other type throws ClassCastException. The result goes to
        // ActivityOpeningMenu.hideOverlayStatic with the held activity.
        ActivityOpeningMenu.hideOverlayStatic(this.activity, (Boolean)o);
    }

    public Consumer andThen(final Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
