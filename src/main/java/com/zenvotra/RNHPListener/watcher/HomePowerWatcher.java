package com.zenvotra.RNHPListener.watcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Wraps a receiver registered at runtime for a single action. start registers it, stop unregisters
 * it, and the listener gets the decoded key events.
 */
public class HomePowerWatcher {

    private String action;
    private HomePowerListener listener;
    private ReactApplicationContext context;
    private IntentFilter filter;
    private WatchReceiver receiver;

    public HomePowerWatcher(ReactApplicationContext _context, String _action) {
        action = _action;
        context = _context;
        filter = new IntentFilter(action);
    }

    /**
     * Call setListener first, because broadcasts that arrive while the listener is null produce no
     * callback.
     */
    public void start() {
        receiver = new WatchReceiver();
        context.registerReceiver(receiver, filter);
    }

    public void setListener(HomePowerListener _listener) {
        listener = _listener;
    }

    public void stop() {
        // An unregister failure is swallowed, and receiver stays set in that case.
        if (receiver != null && context != null) {
            try {
                context.unregisterReceiver(receiver);
                receiver = null;
            } catch (Exception e) {

            }
        }
    }

    class WatchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                Log.e("HomeAndPowerWatcher", "onReceive: " + action + ", mAction: " + HomePowerWatcher.this.action);
                // Ignores any broadcast whose action differs from the watched one.
                if (action.equals(HomePowerWatcher.this.action)) {
                    if (HomePowerWatcher.this.action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                        // The "reason" extra separates the home key ("homekey") from the
                        // recent-apps key ("recentapps"). A missing or other reason gives no
                        // callback.
                        String reason = intent.getStringExtra("reason");
                        if (reason != null) {
                            Log.e("HomeAndPowerWatcher", "action:" + action + ",reason:" + reason);
                            if (listener != null) {
                                if (reason.equals("homekey")) {
                                    listener.onHomeKey();
                                    return;
                                } else if (reason.equals("recentapps")) {
                                    listener.onRecentApps();
                                    return;
                                }
                            }
                        }
                    }
                    // Any screen-off is reported as a power key press.
                    if (HomePowerWatcher.this.action.equals(Intent.ACTION_SCREEN_OFF)) {
                        if (listener != null) {
                            listener.onPowerKey();
                        }
                    }
                    
                }

            } catch (Exception e) {
                // Any exception, including one from a null action, is logged and the broadcast is
                // dropped.
                e.printStackTrace();
            }
        }
    }

}
