/*
 * Supplies and recognises the two fixed heartbeat frames. The getters return copies so callers
 * cannot alter the shared arrays. The checks compare whole contents with Arrays.equals and return
 * false for null.
 */
package com.yy.remotedata.server;

import java.util.Arrays;

/**
 * 心跳帧：头长度为负数，不会与任何数据帧相同
 */
public class KeepAliveHandler {
	private static final byte[] REQUEST = {-1, -1, -1, -1, 1};
	private static final byte[] RESPONSE = {-1, -1, -1, -1, 2};

	public static byte[] getRequest() {
		return REQUEST.clone();
	}

	public static byte[] getResponse() {
		return RESPONSE.clone();
	}

	public static boolean isRequest(byte[] data) {
		return Arrays.equals(REQUEST, data);
	}

	public static boolean isResponse(byte[] data) {
		return Arrays.equals(RESPONSE, data);
	}
}
