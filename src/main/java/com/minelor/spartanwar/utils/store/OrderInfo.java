/*
 * Holds one payment order's data as plain mutable fields with getters and setters: IDs, item,
 * user, payment channel, success and closed flags, and creation and close dates kept as strings.
 * String fields start empty except itemId, which stays null until set by the four-argument
 * constructor or setItemId.
 */
package com.minelor.spartanwar.utils.store;

import com.minelor.spartanwar.consts.PaymentChannel;

public class OrderInfo {
	private String orderId = "";
	private String itemName = "";	
	private String serialNum = "";
	private String itemId;
	private String userName = "";
	private PaymentChannel paymentChannel;
	private boolean isSucceeded = false;
	private boolean isClosed = false; // 订单是否关闭
	private String createDate = ""; // 订单创建日期
	private String closeDate = ""; // 订单关闭日期

	public OrderInfo() {

	}

	/**
	 * Sets both itemId and itemName from the itemName argument; the serial number, flags and dates
	 * keep their defaults.
	 */
	public OrderInfo(String userName, String orderId, String itemName,
			PaymentChannel paymentChannel) {
		this.userName = userName;
		this.orderId = orderId;
		this.itemId = itemName;
		this.itemName = itemName;
		this.paymentChannel = paymentChannel;
	}

	public String getCloseDate() {
		return closeDate;
	}

	public String getCreateDate() {
		return createDate;
	}

	public String getItemId() {
		return itemId;
	}

	public String getItemName() {
		return itemName;
	}

	public String getOrderId() {
		return orderId;
	}

	public PaymentChannel getPaymentChannel() {
		return paymentChannel;
	}

	public String getSerialNum() {
		return serialNum;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isClosed() {
		return isClosed;
	}

	public boolean isSucceeded() {
		return isSucceeded;
	}

	public void setCloseDate(String closeDate) {
		this.closeDate = closeDate;
	}

	public void setClosed(boolean isClosed) {
		this.isClosed = isClosed;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}	
	
	public void setPaymentChannel(PaymentChannel paymentChannel) {
		this.paymentChannel = paymentChannel;
	}

	public void setSerialNum(String serialNum) {
		this.serialNum = serialNum;
	}

	public void setSucceeded(boolean isSucceeded) {
		this.isSucceeded = isSucceeded;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * paymentChannel must be set before calling this, since its toString is called directly and a
	 * null channel, as left by the no-argument constructor, throws NullPointerException.
	 */
	@Override
	public String toString() {
		return String
				.format("orderId: %s, itemName: %s, userName: %s, paymentChannel: %s, serialNum: %s, isSuccessed: %s, isClosed: %s, createDate: %s, closeDate: %s \n", orderId, itemName, userName, paymentChannel.toString(), serialNum, String.valueOf(isSucceeded), String.valueOf(isClosed), createDate, closeDate); 
	}

	
	
}
