/*
 * Polls the payment server for orders whose result is not yet known. Each PollingThread registers
 * its order ID in a shared set and repeatedly queues a server query on the GL thread; finishOrder
 * records the outcome in the database, reports successful purchases to the analytics trackers, and
 * removes the ID from the set, which ends that order's polling at its next loop check.
 */
package com.minelor.spartanwar.utils.store;

import com.minelor.spartanwar.GameActivity;
import com.minelor.spartanwar.consts.GameConfig;
import com.minelor.spartanwar.thirdparty.alipay.AlipayUtils;
import com.minelor.spartanwar.utils.db.DBUtils;
import com.minelor.spartanwar.utils.system.DebugUtil;
import com.umeng.analytics.game.UMGameAgent;

import java.util.ArrayList;
import java.util.HashSet;

public class PollingUtils {
	private static final String TAG = "PollingUtils";
	private static final boolean DEBUG = true;
	/**
	 * Created on first use by a PollingThread and set to null by clearUnfinishedOrders; volatile
	 * so polling threads see the current reference.
	 */
	private static volatile HashSet<String> unfinishedOrders = null;

	private static final long DEFAULT_POLLING_DELAY = 60000L;
	private static final long POLLING_TIME_INTERVAL = 60000L;
	private static final int POLLING_MAX_TIMES = 10;
	private static final long START_POLLING_UNCLOSED_ORDER_DELAY = 10000L;

	private static void addUnfinishedOrder(String orderId) {
		if (unfinishedOrders == null) {
			unfinishedOrders = new HashSet<String>();
		}
		unfinishedOrders.add(orderId);
	}

	public static void clearUnfinishedOrders() {
		if (unfinishedOrders != null) {
			unfinishedOrders.clear();
			unfinishedOrders = null;
		}
	}

	public static void finishOrder(String orderId, boolean isSuccess) {
		if (DEBUG) {
			DebugUtil.LogDebug(
					TAG,
					String.format("finishOrder, orderId: %s, isSucceeded: %s",
							orderId, isSuccess ? "true" : "false"));
		}

		DBUtils.closeOrder(orderId, isSuccess);

		// Analytics are reported only for successful orders, using the item name stored with the
		// order.
		if (isSuccess) {
        	// USE BY MobileAppTracker
			String itemId = DBUtils.getOrderItemName(orderId);
			GameActivity.gameActivity.mobileAppTracker.measureAction("purchase", GameConfig.getAlipayPrice_int(itemId), "CNY");
	    	
			// USE BY uMeng
			UMGameAgent.pay(GameConfig.getEventPrice(itemId).doubleValue(), GameConfig.getCreditNUm(itemId), 2);
		}


		if (unfinishedOrders != null) {
			unfinishedOrders.remove(orderId);
		}
	}

	public static void startPollingForPayingResult(OrderInfo order) {
		new PollingThread(order).start();
	}

	public static void startPollingForPayingResultDelay(OrderInfo order) {
		startPollingForPayingResultDelay(order, DEFAULT_POLLING_DELAY);
	}

	public static void startPollingForPayingResultDelay(final OrderInfo order,
			long delay) {
		// Runs after delay milliseconds on the game handler's thread, 60000 when the one-argument
		// overload is used.
		GameActivity.gameHandler.postDelayed(new Runnable() {
			public void run() {
				new PollingThread(order).start();
			}
		}, delay);
	}

	public static void startPollingResultForUnclosedOrder() {
		// The catch covers only posting the runnable; the database read and thread starts run 10
		// seconds later on the handler and are outside it.
		try {
			GameActivity.gameHandler.postDelayed(new Runnable() {
				public void run() {
					ArrayList<OrderInfo> orderList = DBUtils
							.getAllUserUnclosedOrder();
					DebugUtil.LogInfo(TAG,
							"unfinished order size: " + orderList.size());
					if (orderList.size() > 0) {
						for (OrderInfo orderInfo : orderList) {
							DebugUtil
									.LogInfo(TAG, "unfinished order: "
											+ orderInfo);
							new PollingThread(orderInfo).start();
						}
					}
				}
			}, START_POLLING_UNCLOSED_ORDER_DELAY);
		} catch (Exception e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	private static class PollingThread extends Thread {
		private int currentTime;
		private OrderInfo mOrder;
		private String mOrderId;

		public PollingThread(OrderInfo order) {
			currentTime = 0;
			super.setName("PollingPaymentResult");
			mOrder = order;
			mOrderId = order.getOrderId();
			// Registering here, before start, makes the first contains check in run succeed.
			addUnfinishedOrder(mOrderId);
		}

		public void run() {
			try {
				// the wait between polls grows by one interval each round
				while (unfinishedOrders.contains(mOrderId)
						&& currentTime <= POLLING_MAX_TIMES) {
					GameActivity.gameActivity.mGLView.queueEvent(new Runnable() {
						public void run() {
							AlipayUtils.startPollingServerForPayingResult(mOrderId);
						}
					});
					currentTime++;
					Thread.sleep(POLLING_TIME_INTERVAL * currentTime);
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
