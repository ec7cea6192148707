/*
 * Declares an empty class that has no fields and no methods at all.
 */
package com.minelor.spartanwar.thirdparty.qihu;

public class QihuPaymentUtils {
}
