/*
 * Status envelope with code, description and result, convertible to a MapValue or to JSON and
 * back. The remote-data handler and the examples exchange it as message data.
 */
package com.yy.statuscode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.yy.util.MapValue;

/**
 * 状态码：code 为 1 表示成功
 */
public class StatuscodeMap {
	private int code;
	private String description;
	private Object result;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public MapValue toMap() {
		MapValue map = new MapValue();
		// MapValue is a LinkedHashMap, so the keys keep the order code, description, result.
		map.put("code", code);
		map.put("description", description);
		map.put("result", result);
		return map;
	}

	public String toJson() {
		return JSON.toJSONString(toMap());
	}

	public static StatuscodeMap parse(String json) {
		JSONObject object = JSON.parseObject(json);
		StatuscodeMap sm = new StatuscodeMap();
		// getIntValue yields 0 when code is missing, so such a status never reads as success (1).
		sm.setCode(object.getIntValue("code"));
		sm.setDescription(object.getString("description"));
		sm.setResult(object.get("result"));
		return sm;
	}
}
