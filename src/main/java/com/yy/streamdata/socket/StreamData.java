/*
 * Converts a StreamDataStruct to and from one byte array per frame, and supplies the MINA codec
 * that carries those arrays. parse reverses build, except that null data comes back as an empty
 * array.
 */
package com.yy.streamdata.socket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.yy.util.MapValue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;

/**
 * 数据帧编码：4 字节头长度，UTF-8 JSON 头（action、messageId、params），然后是数据字节
 */
public class StreamData {
	/**
	 * 传输这些帧的 MINA 编解码工厂：只接受 byte[]，其他序列化对象在读类描述时即被拒绝
	 */
	public static ObjectSerializationCodecFactory codecFactory() {
		ObjectSerializationCodecFactory codec = new ObjectSerializationCodecFactory();
		codec.accept(byte[].class.getName());
		return codec;
	}

	public static byte[] build(StreamDataStruct dataStruct) {
		JSONObject header = new JSONObject();
		header.put("action", dataStruct.getAction());
		header.put("messageId", dataStruct.getMessageId());
		header.put("params", dataStruct.getParams());
		byte[] headerBytes = header.toJSONString().getBytes(StandardCharsets.UTF_8);
		byte[] data = dataStruct.getData() == null ? new byte[0] : dataStruct.getData();
		// Example: a 40-byte header and 5 data bytes give 49 bytes, starting with 40 as a
		// big-endian int, which is ByteBuffer's default byte order.
		return ByteBuffer.allocate(4 + headerBytes.length + data.length)
				.putInt(headerBytes.length).put(headerBytes).put(data).array();
	}

	public static StreamDataStruct parse(byte[] bytes) {
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		// The first int gives the header size; everything after the header is data, so frames need
		// no trailing length.
		byte[] headerBytes = new byte[buffer.getInt()];
		buffer.get(headerBytes);
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);

		JSONObject header = JSON.parseObject(new String(headerBytes, StandardCharsets.UTF_8));
		StreamDataStruct dataStruct = new StreamDataStruct();
		dataStruct.setAction(header.getString("action"));
		dataStruct.setMessageId(header.getString("messageId"));
		JSONObject params = header.getJSONObject("params");
		// params stay null when the header had none; otherwise they are copied into a MapValue.
		if (params != null) {
			MapValue map = new MapValue();
			map.putAll(params);
			dataStruct.setParams(map);
		}
		dataStruct.setData(data);
		return dataStruct;
	}
}
