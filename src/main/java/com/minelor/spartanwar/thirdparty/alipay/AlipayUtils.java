package com.minelor.spartanwar.thirdparty.alipay;

/**
 * Native bridge for Alipay payments; the engine asks the game server for an order's result.
 */
public class AlipayUtils {

	/**
	 * Native method; the library holding it must be loaded before the first call.
	 */
	public static native void startPollingServerForPayingResult(String orderId);
}
