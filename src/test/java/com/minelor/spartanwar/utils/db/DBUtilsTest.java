/*
 * Checks the order database. Saved orders survive an activity restart, and a repeated order id
 * keeps its first item. Open orders are listed per user and in total. Closing records success and
 * a close time.
 */
package com.minelor.spartanwar.utils.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.minelor.spartanwar.GameTestBase;
import com.minelor.spartanwar.consts.PaymentChannel;
import com.minelor.spartanwar.utils.store.OrderInfo;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class DBUtilsTest extends GameTestBase {

	@Test
	public void savedOrdersOutliveARestartAndCloseWithDateAndResult() throws Exception {
		startGame();
		DBUtils.saveOrderInfo(new OrderInfo("db-user", "db-1", "ge2_500_credits_an", PaymentChannel.ALIPAY));
		// Saving db-1 again with another item and channel does not replace the first record, as
		// the later item-name and channel checks show.
		DBUtils.saveOrderInfo(new OrderInfo("db-user", "db-1", "ge2_120_credits_an", PaymentChannel.QIHU_ALIPAY));
		DBUtils.saveOrderInfo(new OrderInfo("db-user2", "db-2", "ge2_120_credits_an", PaymentChannel.QIHU_ALIPAY));
		controller.pause().stop().destroy();
		startGame();

		assertTrue(new DBUtils().isOrderSaved("db-1"));
		assertFalse(new DBUtils().isOrderSaved("db-unknown"));
		assertNull(DBUtils.getOrderItemName("db-unknown"));
		assertEquals("ge2_500_credits_an", DBUtils.getOrderItemName("db-1"));
		List<OrderInfo> open = DBUtils.getUnclosedOrder("db-user");
		assertEquals(1, open.size());
		assertEquals(PaymentChannel.ALIPAY, open.get(0).getPaymentChannel());
		assertEquals("ge2_500_credits_an", open.get(0).getItemId());
		assertEquals(2, countOpen("db-1", "db-2"));

		// Closing with a user that does not own the order leaves it open.
		DBUtils.closeOrder("db-user2", "db-1", true);
		assertEquals(2, countOpen("db-1", "db-2"));
		// an afternoon clock, where a 12-hour close date would be wrong
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		TimeZone zone = TimeZone.getDefault(), afternoon = new SimpleTimeZone((15 - utcHour) * 3600000, "PM");
		TimeZone.setDefault(afternoon);
		try {
			DBUtils.closeOrder("db-user", "db-1", true);
			DBUtils.closeOrder("db-2", false);
		} finally {
			TimeZone.setDefault(zone);
		}
		assertEquals(0, countOpen("db-1", "db-2"));
		assertTrue(DBUtils.getUnclosedOrder("db-user").isEmpty());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(afternoon);
		Cursor c = GameDB.sharedDB().getReadableDatabase().rawQuery(
				"SELECT is_succeeded, close_date FROM order_info WHERE order_id IN (?, ?) ORDER BY order_id",
				new String[] { "db-1", "db-2" });
		// Rows come back ordered by id: db-1 closed as succeeded, then db-2 as failed, each
		// stamped within a minute of now.
		for (int succeeded = 1; succeeded >= 0; succeeded--) {
			assertTrue(c.moveToNext());
			assertEquals(succeeded, c.getInt(0));
			long closed = format.parse(c.getString(1)).getTime();
			assertTrue(c.getString(1), Math.abs(System.currentTimeMillis() - closed) < 60000);
		}
		c.close();
	}

	/**
	 * Counts only orders whose id equals the first or second argument; further ids are ignored.
	 */
	private static int countOpen(String... orderIds) {
		int n = 0;
		for (OrderInfo order : DBUtils.getAllUserUnclosedOrder()) {
			n += order.getOrderId().equals(orderIds[0]) || order.getOrderId().equals(orderIds[1]) ? 1 : 0;
		}
		return n;
	}
}
