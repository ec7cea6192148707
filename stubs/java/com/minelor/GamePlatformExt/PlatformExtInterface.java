package com.minelor.GamePlatformExt;

import java.util.HashMap;

/**
 * Stand-in for the billing platform. It knows no product and so gives no price (unpaid), unless a
 * test's own call to setProductPrice gave one.
 */
public class PlatformExtInterface {
    private static final PlatformExtInterface instance = new PlatformExtInterface();

    private final HashMap<String, String> prices = new HashMap<String, String>();

    public static PlatformExtInterface getInstance() {
        return instance;
    }

    public synchronized String getProductPrice(String jsonItem) {
        return prices.get(jsonItem);
    }

    /** For tests only. */
    public synchronized void setProductPrice(String jsonItem, String price) {
        prices.put(jsonItem, price);
    }
}
