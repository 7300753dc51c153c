/*
 * Drops quotes, semicolons and backslashes, then escapes angle brackets; null stays null.
 */
package com.yy.util;

/**
 * 清理可能用于 SQL 注入或 XSS 的字符
 */
public class XSSUtil {
	public static String cleanSqlXSS(String value) {
		if (value == null) {
			return null;
		}
		return value.replaceAll("['\";\\\\]", "").replace("<", "&lt;").replace(">", "&gt;");
	}
}
