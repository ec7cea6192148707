/*
 * Tests order polling. Orders are saved in DBUtils, polling writes a trace line with the order id,
 * and finishOrder closes each order while reporting only a successful payment to the tracker and
 * UMGameAgent. The game start polls only orders that are still open, while a delayed poll waits
 * its delay on the main looper.
 */
package com.minelor.spartanwar.utils.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.minelor.spartanwar.GameTestBase;
import com.minelor.spartanwar.consts.PaymentChannel;
import com.minelor.spartanwar.utils.db.DBUtils;
import com.umeng.analytics.game.UMGameAgent;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

public class PollingUtilsTest extends GameTestBase {
	/**
	 * Each poll is seen as this prefix followed by the order id.
	 */
	private static final String POLL = "AlipayUtils.startPollingServerForPayingResult ";

	@Test
	public void pollsAnOrderUntilFinishedAndReportsOnlyASucceededPayment() {
		startGame();
		OrderInfo paid = new OrderInfo("poll-user", "poll-1", "ge2_500_credits_an", PaymentChannel.ALIPAY);
		OrderInfo failed = new OrderInfo("poll-user", "poll-2", "ge2_120_credits_an", PaymentChannel.ALIPAY);
		DBUtils.saveOrderInfo(paid);
		DBUtils.saveOrderInfo(failed);
		PollingUtils.startPollingForPayingResult(paid);
		PollingUtils.startPollingForPayingResult(failed);
		waitForTrace(POLL + "poll-1");
		waitForTrace(POLL + "poll-2");

		// UMGameAgent.payments is a static list that other tests also fill, so only the entries
		// added after this point are compared.
		int payments = UMGameAgent.payments.size();
		// Both orders get closed, but only "poll-1", the one finished with true, adds a tracker
		// action and a payment.
		PollingUtils.finishOrder("poll-2", false);
		PollingUtils.finishOrder("poll-1", true);
		assertTrue(DBUtils.getUnclosedOrder("poll-user").isEmpty());
		assertEquals(Arrays.asList("purchase 30.0 CNY"), activity.mobileAppTracker.actions);
		assertEquals(Arrays.asList("4.99 600.0 2"), UMGameAgent.payments.subList(payments, UMGameAgent.payments.size()));
	}

	@Test
	public void laterPollsWaitTheirDelayAndTheGameStartPollsOnlyOpenOrders() {
		startGame();
		DBUtils.saveOrderInfo(new OrderInfo("late-user", "late-closed", "ge2_120_credits_an", PaymentChannel.ALIPAY));
		// A closed order is not polled at game start.
		DBUtils.closeOrder("late-closed", true);
		DBUtils.saveOrderInfo(new OrderInfo("late-user", "late-open", "ge2_120_credits_an", PaymentChannel.ALIPAY));
		PollingUtils.startPollingForPayingResultDelay(
				new OrderInfo("late-user", "late-delayed", "ge2_120_credits_an", PaymentChannel.ALIPAY));

		// After 10 s the open order has been polled but the delayed one has not; after 50 s more
		// it has.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitForTrace(POLL + "late-open");
		assertFalse(trace().contains(POLL + "late-closed"));
		assertFalse(trace().contains(POLL + "late-delayed"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
		waitForTrace(POLL + "late-delayed");
	}
}
