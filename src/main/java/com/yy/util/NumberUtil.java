/*
 * Integer parsing that trims first, so " 42 " gives 42.
 */
package com.yy.util;

public class NumberUtil {
	// null 或无效文本返回 0
	public static int parseInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
