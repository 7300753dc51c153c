/*
 * Same envelope as StatuscodeMap but with a typed result. instance builds a success with code 1,
 * while a plain new object starts with code 0 and null fields.
 */
package com.yy.statuscode;

/**
 * 带类型结果的状态码：code 为 1 表示成功
 */
public class StatuscodeTypeMap<T> {
	private int code;
	private String description;
	private T result;

	public static <T> StatuscodeTypeMap<T> instance(T result) {
		StatuscodeTypeMap<T> sm = new StatuscodeTypeMap<T>();
		sm.setCode(1);
		sm.setResult(result);
		return sm;
	}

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

	public T getResult() {
		return result;
	}

	public void setResult(T result) {
		this.result = result;
	}
}
