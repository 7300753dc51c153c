/*
 * Mutable frame model: action selects the handling, messageId pairs requests with responses,
 * params carry registration fields, and data holds the raw bytes.
 */
package com.yy.streamdata.socket;

import com.yy.util.MapValue;
import com.yy.util.StringUtil;

import java.nio.charset.StandardCharsets;

/**
 * Socket 传输的数据帧：动作、消息 ID、参数和数据
 */
public class StreamDataStruct {
	private String action;
	private String messageId;
	private MapValue params;
	private byte[] data;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public MapValue getParams() {
		return params;
	}

	public void setParams(MapValue params) {
		this.params = params;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setData(String data) {
		// Strings are stored as UTF-8 bytes, matching getStringData; null clears the data.
		this.data = data == null ? null : data.getBytes(StandardCharsets.UTF_8);
	}

	public String getStringData() {
		// Returns null when data is null; frames from StreamData.parse always have data, so their
		// text is at least empty.
		return StringUtil.newString(data);
	}
}
