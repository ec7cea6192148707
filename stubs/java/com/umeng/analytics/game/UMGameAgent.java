package com.umeng.analytics.game;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Umeng's game analytics SDK, which reports to its own servers. It keeps each
 * payment it is handed as "money coins source".
 */
public class UMGameAgent {
    public static final List<String> payments = new ArrayList<String>();

    public static synchronized void pay(double money, double coin, int source) {
        payments.add(money + " " + coin + " " + source);
    }
}
