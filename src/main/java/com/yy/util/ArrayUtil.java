/*
 * Joins strings with commas, so {"a","b"} gives "a,b".
 */
package com.yy.util;

public class ArrayUtil {
	public static String join(String[] items) {
		return String.join(",", items);
	}
}
