/*
 * Numbers the payment channels with fixed integer codes 0 to 5, readable through value() and
 * mapped back through valueOf(int).
 */
package com.minelor.spartanwar.consts;

public enum PaymentChannel {
    QIHU_CHINA_MOBILE(0),   // 中国移动
    QIHU_CHINA_UNICOM(1),   // 中国联通
    QIHU_CHINA_TELECOM(2),  // 中国电信
    QIHU_JUNWANG(3),
    QIHU_ALIPAY(4),         // 奇虎360阿里支付
    ALIPAY(5),              // 支付宝支付
    ;
	
	/**
	 * The initializer is overwritten by the constructor, so each constant carries the code passed
	 * in its declaration.
	 */
	private int value = 0;
    private PaymentChannel(int value) {
        this.value = value;
    }
    
    public int value() {
        return value;
    }

    /**
     * Reverse of value(): returns null for any code outside 0 to 5 instead of throwing, unlike the
     * generated valueOf(String).
     */
    public static PaymentChannel valueOf(int value) {
        switch (value) {
            case 0:
            	return QIHU_CHINA_MOBILE;
            case 1:
            	return QIHU_CHINA_UNICOM;
            case 2:
            	return QIHU_CHINA_TELECOM;
            case 3:
            	return QIHU_JUNWANG;
            case 4:
            	return QIHU_ALIPAY;
            case 5:
            	return ALIPAY;
            default:
            	return null;
        }
    }
}
