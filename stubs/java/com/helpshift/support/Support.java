package com.helpshift.support;

import android.app.Activity;

/**
 * Stand-in for the Helpshift support SDK, a service with its own server. It keeps the user id and
 * the last FAQ screen asked for, with the activity that asked.
 */
public class Support {
    public enum EnableContactUs {
        ALWAYS, NEVER, AFTER_VIEWING_FAQS, AFTER_MARKING_ANSWER_UNHELPFUL
    }

    public static String userIdentifier = null;
    public static ApiConfig shownConfig = null;
    public static Activity shownFrom = null;

    public static void setUserIdentifier(String userId) {
        userIdentifier = userId;
    }

    public static void showFAQs(Activity activity, ApiConfig config) {
        shownFrom = activity;
        shownConfig = config;
    }
}
