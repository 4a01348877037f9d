/*
 * Hands the manager's current banner view to any listener it is given, for use with the manager's
 * `listener.ifPresent`.
 */
package com.syvorio.mahjong;

import java.util.function.Consumer;

public final class BannerConsumer implements Consumer<AdManager.Listener> {
    public final GoogleAdManager manager;

    public BannerConsumer(GoogleAdManager manager) {
        this.manager = manager;
    }

    @Override
    public void accept(AdManager.Listener listener) {
        this.manager.attachBanner(listener);
    }
}
