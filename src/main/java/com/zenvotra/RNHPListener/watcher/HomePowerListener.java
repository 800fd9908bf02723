package com.zenvotra.RNHPListener.watcher;

/**
 * Callbacks run from the receiver's onReceive, one per recognised key.
 */
public interface HomePowerListener {
    void onHomeKey();
    void onRecentApps();
    void onPowerKey();
}
