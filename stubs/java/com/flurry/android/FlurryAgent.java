package com.flurry.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry Analytics SDK, which reports to its own servers. It keeps what it is
 * handed, one line an event or error, so a run can see it.
 */
public class FlurryAgent {
    public static final List<String> reports = new ArrayList<String>();

    public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
        reports.add("event " + eventId + " " + new HashMap<String, String>(parameters));
    }

    public static synchronized void onError(String errorId, String message, String errorClass) {
        reports.add("error " + errorId + " " + message + " " + errorClass);
    }
}
