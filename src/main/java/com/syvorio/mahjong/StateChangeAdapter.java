/*
 * Forwards each old and new state pair it receives to the ad manager's `resetOnStateChange`, so
 * the manager can serve as a BiConsumer of states.
 */
package com.syvorio.mahjong;

import java.util.function.BiConsumer;

public final class StateChangeAdapter implements BiConsumer<GoogleAdManager.AdState, GoogleAdManager.AdState> {
    public final GoogleAdManager manager;

    public StateChangeAdapter(GoogleAdManager manager) {
        this.manager = manager;
    }

    @Override
    public void accept(GoogleAdManager.AdState oldValue, GoogleAdManager.AdState newValue) {
        this.manager.resetOnStateChange(oldValue, newValue);
    }
}
