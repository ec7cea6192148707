/*
 * Keeps order records in the order_info table of the database that GameDB opens, using one static
 * handle shared by every method. init must run first to store the writable database, and purge
 * closes it and clears the handle. saveOrderInfo inserts a row and the closeOrder variants mark
 * rows closed. The query methods rebuild OrderInfo objects from rows by column name. The query
 * methods and saveOrderInfo return empty results or do nothing while the handle is null, but
 * closeOrder uses the handle directly, so it needs init first.
 */
package com.minelor.spartanwar.utils.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.minelor.spartanwar.consts.PaymentChannel;
import com.minelor.spartanwar.utils.store.OrderInfo;
import com.minelor.spartanwar.utils.system.DebugUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DBUtils {
	private static final boolean DEBUG = true;
	private static final String TAG = "DBUtils";
	/**
	 * Set by init and cleared by purge; null means no database is open.
	 */
	private static SQLiteDatabase mDb = null;

	/**
	 * Closes only the rows matching both the user and the order id, and an id with no matching row
	 * changes nothing. close_date is the current local time as text in yyyy-MM-dd HH:mm:ss form,
	 * and is_succeeded is stored as 1 or 0. An SQLException is logged and swallowed, so the caller
	 * cannot tell whether the update worked.
	 */
	public static synchronized void closeOrder(String userName, String orderId,
			boolean isSucceeded) {
		DebugUtil.LogDebug(
				TAG,
				String.format(
						"closeOrder, userName: %s, orderId: %s, isSucceeded: %s",
						userName, orderId, isSucceeded));

		try {
			mDb.execSQL(
					"UPDATE order_info SET is_closed=1 , close_date=? , is_succeeded=? WHERE user_name = ? and order_id = ?",
					new Object[] {
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
									.format(new Date()), isSucceeded ? 1 : 0,
							userName, orderId });
		} catch (SQLException e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	/**
	 * Same update as the other overload but matched on order id alone, so it closes that order for
	 * whichever user owns it.
	 */
	public static synchronized void closeOrder(String orderId,
			boolean isSucceeded) {
		DebugUtil
				.LogDebug(
						TAG,
						String.format(
								"closeOrder, orderId: %s, isSucceeded: %s",
								orderId, isSucceeded));

		try {
			mDb.execSQL(
					"UPDATE order_info SET is_closed=1 , close_date=? , is_succeeded=? WHERE order_id = ?",
					new Object[] {
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
									.format(new Date()), isSucceeded ? 1 : 0,
							orderId });
		} catch (SQLException e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	/**
	 * Returns every unclosed row across all users. The list is empty when no database is open or
	 * no row matches.
	 */
	public static ArrayList<OrderInfo> getAllUserUnclosedOrder() {
		ArrayList<OrderInfo> res = new ArrayList<OrderInfo>();
		if (mDb != null) {
			Cursor cursor = mDb.rawQuery(
					"SELECT * FROM order_info WHERE is_closed = 0",
					new String[] {});
			while (cursor.moveToNext()) {
				OrderInfo orderInfo = new OrderInfo();
				orderInfo.setOrderId(cursor.getString(cursor
						.getColumnIndex("order_id")));
				orderInfo.setItemId(cursor.getString(cursor
						.getColumnIndex("item_id")));
				orderInfo.setUserName(cursor.getString(cursor
						.getColumnIndex("user_name")));
				// payment_channel holds the integer from PaymentChannel.value() written by
				// saveOrderInfo, and valueOf maps it back to the constant.
				orderInfo.setPaymentChannel(PaymentChannel
						.valueOf(cursor.getInt(cursor
								.getColumnIndex("payment_channel"))));
				orderInfo.setItemName(cursor.getString(cursor
						.getColumnIndex("item_name")));
				orderInfo.setSerialNum(cursor.getString(cursor
						.getColumnIndex("serial_num")));
				orderInfo
						.setSucceeded(cursor.getInt(cursor
								.getColumnIndex("is_succeeded")) != 0);
				orderInfo.setCreateDate(cursor.getString(cursor
						.getColumnIndex("create_date")));
				orderInfo.setCloseDate(cursor.getString(cursor
						.getColumnIndex("close_date")));
				orderInfo
						.setClosed(cursor.getInt(cursor
								.getColumnIndex("is_closed")) != 0);
				res.add(orderInfo);
			}
			cursor.close();
		}
		return res;
	}

	/**
	 * Builds an OrderInfo from the first row with this id only to return its item name. Returns
	 * null when no row matches or no database is open.
	 */
	public static String getOrderItemName(String orderId) {
		Log.v("guo", "getOrderItemName");
		
		if (mDb != null) {
			Cursor cursor = mDb.rawQuery(
					"SELECT * FROM order_info WHERE order_id = ?",
					new String[] { orderId });
			while (cursor.moveToNext()) {
				OrderInfo orderInfo = new OrderInfo();
				orderInfo.setOrderId(cursor.getString(cursor
						.getColumnIndex("order_id")));
				orderInfo.setItemId(cursor.getString(cursor
						.getColumnIndex("item_id")));
				orderInfo.setUserName(cursor.getString(cursor
						.getColumnIndex("user_name")));
				orderInfo.setPaymentChannel(PaymentChannel
						.valueOf(cursor.getInt(cursor
								.getColumnIndex("payment_channel"))));
				orderInfo.setItemName(cursor.getString(cursor
						.getColumnIndex("item_name")));
				orderInfo.setSerialNum(cursor.getString(cursor
						.getColumnIndex("serial_num")));
				orderInfo
						.setSucceeded(cursor.getInt(cursor
								.getColumnIndex("is_succeeded")) != 0);
				orderInfo.setCreateDate(cursor.getString(cursor
						.getColumnIndex("create_date")));
				orderInfo.setCloseDate(cursor.getString(cursor
						.getColumnIndex("close_date")));
				orderInfo
						.setClosed(cursor.getInt(cursor
								.getColumnIndex("is_closed")) != 0);
				// The early return skips the close below, so the cursor is closed here before
				// leaving.
				cursor.close();
				return orderInfo.getItemName();
			}
			cursor.close();
		}
		return null;
	}

	/**
	 * Same row mapping as getAllUserUnclosedOrder, limited to unclosed rows of one user.
	 */
	public static ArrayList<OrderInfo> getUnclosedOrder(String userName) {
		ArrayList<OrderInfo> res = new ArrayList<OrderInfo>();
		if (mDb != null) {
			Cursor cursor = mDb.rawQuery(
					"SELECT * FROM order_info WHERE user_name = ? AND is_closed = 0",
					new String[] { userName });
			while (cursor.moveToNext()) {
				OrderInfo orderInfo = new OrderInfo();
				orderInfo.setOrderId(cursor.getString(cursor
						.getColumnIndex("order_id")));
				orderInfo.setItemId(cursor.getString(cursor
						.getColumnIndex("item_id")));
				orderInfo.setUserName(cursor.getString(cursor
						.getColumnIndex("user_name")));
				orderInfo.setPaymentChannel(PaymentChannel
						.valueOf(cursor.getInt(cursor
								.getColumnIndex("payment_channel"))));
				orderInfo.setItemName(cursor.getString(cursor
						.getColumnIndex("item_name")));
				orderInfo.setSerialNum(cursor.getString(cursor
						.getColumnIndex("serial_num")));
				orderInfo
						.setSucceeded(cursor.getInt(cursor
								.getColumnIndex("is_succeeded")) != 0);
				orderInfo.setCreateDate(cursor.getString(cursor
						.getColumnIndex("create_date")));
				orderInfo.setCloseDate(cursor.getString(cursor
						.getColumnIndex("close_date")));
				orderInfo
						.setClosed(cursor.getInt(cursor
								.getColumnIndex("is_closed")) != 0);
				res.add(orderInfo);
			}
			cursor.close();
		}
		return res;
	}

	/**
	 * GameDB.sharedDB creates the helper on first use, copying the bundled database file if
	 * needed. A second call replaces the handle.
	 */
	public static void init() {
		mDb = GameDB.sharedDB().getWritableDatabase();
	}

	/**
	 * After this, every method except closeOrder sees a null handle and does nothing until init
	 * runs again.
	 */
	public static void purge() {
		mDb.close();
		mDb = null;
	}

	/**
	 * Writes only the six identifying columns, so is_closed, is_succeeded and the dates take the
	 * table's defaults. getPaymentChannel must not be null, because the NullPointerException from
	 * value() is not an SQLException and is not caught here.
	 */
	public static synchronized void saveOrderInfo(OrderInfo orderInfo) {
		DebugUtil.LogDebug(TAG, "saveOrderInfo, orderInfo: " + orderInfo);

		try {
			if (mDb != null) {
				mDb.execSQL(
						"INSERT INTO order_info(order_id, item_id, user_name, payment_channel, item_name, serial_num) VALUES(?, ?, ?, ?, ?, ?);",
						new Object[] { orderInfo.getOrderId(),
								orderInfo.getItemId(), orderInfo.getUserName(),
								orderInfo.getPaymentChannel().value(),
								orderInfo.getItemName(),
								orderInfo.getSerialNum() });

			}
		} catch (SQLException e) {
			DebugUtil.LogException(TAG, e);
		}
	}

	/**
	 * An instance method, unlike the rest of the class. moveToFirst guards an empty cursor, so the
	 * result is true only when at least one row has this id.
	 */
	public boolean isOrderSaved(String orderId) {
		boolean res = false;
		if (mDb != null) {
			Cursor cursor = mDb.rawQuery(
					"SELECT count(*) FROM order_info where order_id = ?",
					new String[] { orderId });
			// count(*) returns a single row, and column 0 holds the count.
			res = cursor.moveToFirst() && cursor.getInt(0) > 0;
			cursor.close();
		}
		return res;
	}
}
