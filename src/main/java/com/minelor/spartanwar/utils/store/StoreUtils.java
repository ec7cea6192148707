/*
 * Offers store calls to the rest of the game; init binds the native side, and getProductPrice asks
 * the platform extension singleton for an item's price.
 */
package com.minelor.spartanwar.utils.store;

import com.facebook.R;
import com.minelor.GamePlatformExt.PlatformExtInterface;
import com.minelor.spartanwar.GameActivity;

public class StoreUtils {
    private static final String TAG = "StoreUtils";
    private static final boolean DEBUG = true;
    public static boolean PAYMENT_STATUS = true;
    public static void buy(String jsonItem) {
	}

    public static void getPurchaseInformation(String jsonItem) {
	}

    public static void queryNotFinishItem()
    {
    }

    public static void ConfirmTransactionCompleted(String itemid)
    {
    }
    
    
    public static void init() {
        initJNI();
    }


	private static native void releaseJNI();

    private static native void initJNI();

    public static boolean hasPendingTransaction() {
         return false;
    }

	/**
	 * Returns the platform's price string, or a localized billing-not-supported message in its
	 * place when that is null, so callers always get display text.
	 */
	public static String getProductPrice(String jsonItem) {

		String price = PlatformExtInterface.getInstance().getProductPrice(jsonItem);

		if (price == null)  // 无法获取价格
			price = GameActivity.gameActivity.getString(R.string.dialog_title_billing_not_supported);

		return price;
	}
}
