/*
 * Checks GameConfig's product tables by product id and what an unknown id returns. It also checks
 * that every PaymentChannel code maps back to its channel.
 */
package com.minelor.spartanwar.consts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ProductTablesTest {

	@Test
	public void eachProductHasItsPriceEventCreditsAndIntegerPrice() {
		assertEquals(4.99d, GameConfig.getEventPrice("ge2_500_credits_an"), 0.0);
		assertEquals("832010920", GameConfig.getEventName("ge2_500_credits_an"));
		assertEquals(600, GameConfig.getCreditNUm("ge2_500_credits_an"));
		assertEquals(30, GameConfig.getAlipayPrice_int("ge2_500_credits_an"));
		assertEquals(648, GameConfig.getAlipayPrice_int("ge2_14000_credits_an"));
	}

	@Test
	public void anUnknownProductHasNone() {
		// An unknown id gives zeros and an empty name rather than null or an exception.
		assertEquals(0.0d, GameConfig.getEventPrice("unknown"), 0.0);
		assertEquals("", GameConfig.getEventName("unknown"));
		assertEquals(0, GameConfig.getCreditNUm("unknown"));
		assertEquals(0, GameConfig.getAlipayPrice_int("unknown"));
	}

	@Test
	public void paymentChannelCodesMapBothWays() {
		for (PaymentChannel channel : PaymentChannel.values()) {
			assertEquals(channel, PaymentChannel.valueOf(channel.value()));
		}
		assertEquals(PaymentChannel.ALIPAY, PaymentChannel.valueOf(5));
		// A code with no channel gives null.
		assertNull(PaymentChannel.valueOf(6));
	}
}
