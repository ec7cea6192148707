/*
 * Fixed build settings plus four lookup tables keyed by product id string. The lookups cover the
 * same six ids and return a price, a paired event string, a credit count and a whole-number price;
 * an unknown id yields 0.00, "", 0 and 0. The Google billing flag is the only mutable state, false
 * until the setter is called. A null id throws NullPointerException, since each lookup calls
 * equals on it.
 */
package com.minelor.spartanwar.consts;

public class GameConfig {
	public static final boolean NEED_REFRESH_SYS_LOCALE = false;
	public static final boolean NEED_CHECK_SIZE = false;

	private static boolean supportGoogleBilling = false;

	/**
	 * Fixed at gp_android, so getPlatformChannel returns the same value on every call.
	 */
	private static final PlatformChannel channel = PlatformChannel.gp_android;

	public static PlatformChannel getPlatformChannel() {
		return channel;
	}

	public static boolean isSupportGoogleBilling() {
		return supportGoogleBilling;
	}

	public static void setSupportGoogleBilling(boolean supportGoogleBilling) {
		GameConfig.supportGoogleBilling = supportGoogleBilling;
	}

	/**
	 * Returns a boxed Double; for example "ge2_500_credits_an" gives 4.99.
	 */
	public static Double getEventPrice(String sProductID) {
		Double dPrice = 0.00d;
		if (sProductID.equals("ge2_120_credits_an")) {
			dPrice = 0.99d;
		} else if (sProductID.equals("ge2_500_credits_an")) {
			dPrice = 4.99d;
		} else if (sProductID.equals("ge2_1200_credits_an")) {
			dPrice = 9.99d;
		} else if (sProductID.equals("ge2_2500_credits_an")) {
			dPrice = 19.99d;
		} else if (sProductID.equals("ge2_6500_credits_an")) {
			dPrice = 49.99d;
		} else if (sProductID.equals("ge2_14000_credits_an")) {
			dPrice = 99.99d;
		}
		return dPrice;
	}

	/**
	 * The returned strings are opaque identifiers paired one-to-one with the product ids; callers
	 * get an empty string for any id not listed.
	 */
	public static String getEventName(String sProductID) {
		String sRet = "";
		if (sProductID.equals("ge2_120_credits_an")) {
			sRet = "932972768";
		} else if (sProductID.equals("ge2_500_credits_an")) {
			sRet = "832010920";
		} else if (sProductID.equals("ge2_1200_credits_an")) {
			sRet = "832010952";
		} else if (sProductID.equals("ge2_2500_credits_an")) {
			sRet = "832010924";
		} else if (sProductID.equals("ge2_6500_credits_an")) {
			sRet = "832010914";
		} else if (sProductID.equals("ge2_14000_credits_an")) {
			sRet = "832010922";
		}
		return sRet;
	}

	/**
	 * The credit count does not match the number in the id: "ge2_500_credits_an" gives 600 and
	 * "ge2_14000_credits_an" gives 15000.
	 */
	public static int getCreditNUm(String sProductID){
		int creditNum = 0;
		if (sProductID.equals("ge2_120_credits_an")) {
			creditNum = 120;
		} else if (sProductID.equals("ge2_500_credits_an")) {
			creditNum = 600;
		} else if (sProductID.equals("ge2_1200_credits_an")) {
			creditNum = 1250;
		} else if (sProductID.equals("ge2_2500_credits_an")) {
			creditNum = 2750;
		} else if (sProductID.equals("ge2_6500_credits_an")) {
			creditNum = 7000;
		} else if (sProductID.equals("ge2_14000_credits_an")) {
			creditNum = 15000;
		}
		return creditNum;
	}

	/**
	 * Whole-number price per product, from 6 for the smallest pack to 648 for the largest; adding
	 * a product means adding a branch to all four lookups.
	 */
	public static int getAlipayPrice_int(String sProductID){
		int price = 0;
		if (sProductID.equals("ge2_120_credits_an")) {
			price = 6;
		} else if (sProductID.equals("ge2_500_credits_an")) {
			price = 30;
		} else if (sProductID.equals("ge2_1200_credits_an")) {
			price = 68;
		} else if (sProductID.equals("ge2_2500_credits_an")) {
			price = 128;
		} else if (sProductID.equals("ge2_6500_credits_an")) {
			price = 328;
		} else if (sProductID.equals("ge2_14000_credits_an")) {
			price = 648;
		}
		return price;
	}
}
