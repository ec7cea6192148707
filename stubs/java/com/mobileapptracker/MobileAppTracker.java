package com.mobileapptracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the MobileAppTracker ad attribution SDK, which reports to its own servers. It
 * keeps each action it is handed as "event revenue currency".
 */
public class MobileAppTracker {
    public final List<String> actions = new ArrayList<String>();

    public synchronized void measureAction(String event, double revenue, String currency) {
        actions.add(event + " " + revenue + " " + currency);
    }
}
