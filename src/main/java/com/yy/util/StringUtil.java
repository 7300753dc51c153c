/*
 * String helpers for empty checks, defaults, random IDs, UTF-8 decoding and template substitution.
 */
package com.yy.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class StringUtil {
	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static String unEmpty(String value, String defaultValue) {
		return isEmpty(value) ? defaultValue : value;
	}

	public static String unNull(String value) {
		return value == null ? "" : value;
	}

	// 新的16位随机 ID
	public static String gid16() {
		// A UUID has 32 hex digits once the dashes are removed; the first 16 are kept.
		return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	}

	public static String newString(byte[] bytes) {
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	// 把模板中的 {key} 替换为 data 中对应的值
	public static String substitute(String template, MapValue data) {
		String result = template;
		for (String key : data.keySet()) {
			// Keys are applied in map order, and null values become empty text. For example,
			// "{a}-{b}" with only a=1 gives "1-{b}".
			result = result.replace("{" + key + "}", unNull(data.getString(key)));
		}
		return result;
	}
}
