/*
 * Checks that StoreUtils returns the price the platform holds for a product key and a fixed
 * "Billing not supported" text for a product without one.
 */
package com.minelor.spartanwar.utils.store;

import static org.junit.Assert.assertEquals;

import com.minelor.GamePlatformExt.PlatformExtInterface;
import com.minelor.spartanwar.GameTestBase;

import org.junit.Test;

public class StoreUtilsTest extends GameTestBase {

	@Test
	public void productPriceComesFromThePlatformOrSaysBillingIsNotSupported() {
		startGame();
		PlatformExtInterface.getInstance().setProductPrice("{\"id\":\"ge2_500_credits_an\"}", "HK$38.00");
		assertEquals("HK$38.00", StoreUtils.getProductPrice("{\"id\":\"ge2_500_credits_an\"}"));
		assertEquals("Billing not supported", StoreUtils.getProductPrice("{\"id\":\"ge2_120_credits_an\"}"));
	}
}
