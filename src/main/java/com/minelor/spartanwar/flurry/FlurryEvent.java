/*
 * Collects string parameters for one analytics event and logs them through FlurryAgent on the game
 * activity's UI thread.
 */
package com.minelor.spartanwar.flurry;

import com.flurry.android.FlurryAgent;
import com.minelor.spartanwar.GameActivity;

import java.util.HashMap;

public class FlurryEvent {
    private static final boolean DEBUG = false;
    private static final String TAG = "FlurryEvent";
    private HashMap<String, String> args = null;

    public FlurryEvent() {
        args = new HashMap<String, String>();
    }

    /**
     * A repeated key replaces its earlier value.
     */
    public void addEvent(String key, String value) {
        args.put(key, value);
    }

    /**
     * The map is read when the posted runnable runs, so it needs GameActivity.gameActivity to be
     * set, and parameters added after this call but before the UI thread runs are included.
     */
    public void sendEvent(final String eventId) {
        GameActivity.gameActivity.runOnUiThread(new Runnable() {
            public void run() {
                FlurryAgent.logEvent(eventId, args);
            }
        });

    }
}
