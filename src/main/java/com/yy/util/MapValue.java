/*
 * Ordered map with string keys and helpers. getString renders any non-null value with
 * String.valueOf, so 5 gives "5" and a missing key gives null.
 */
package com.yy.util;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;

public class MapValue extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public String getString(String key) {
		Object value = get(key);
		return value == null ? null : String.valueOf(value);
	}

	public boolean isNotEmpty() {
		return !isEmpty();
	}

	public String toJSONString() {
		return JSON.toJSONString(this);
	}
}
