/*
 * Client side of a MINA socket connection: logs each session event, registers every newly opened
 * session with the owning BaseSocketClient and sends a "regist" frame to the peer. Incoming frames
 * are checked for keep-alive first, then parsed with StreamData; a "registBack" reply is checked
 * for success and every other action goes to the client's onMessageCallback. All state, including
 * config, the session registry and the log directory, is read through the socketClient passed to
 * the constructor.
 */
package com.yy.service.socket.client;

import com.yy.callback.CallbackInterface;
import com.yy.java.config.JavaConfig;
import com.yy.log.Logger;
import com.yy.remotedata.SessionStruct;
import com.yy.remotedata.server.KeepAliveHandler;
import com.yy.statuscode.StatuscodeMap;
import com.yy.streamdata.socket.StreamData;
import com.yy.streamdata.socket.StreamDataStruct;
import com.yy.util.MapValue;
import com.yy.util.StringUtil;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.FilterEvent;

public class BaseSocketClientHandler extends IoFilterAdapter implements IoHandler {
	/**
	 * Owner of the session registry, config and message callback; every handler method reads it.
	 */
	private BaseSocketClient socketClient = null;

	public BaseSocketClientHandler(BaseSocketClient socketClient) {
		this.socketClient = socketClient;
	}

	// 创建会话
	public void sessionCreated(IoSession session) throws Exception {
		Logger.log(this.getServiceName() + " 新建一个会话，session[" + session.getId() + "]",
				getLogDir());
	}

	// 打开会话
	public void sessionOpened(IoSession session) throws Exception {
		Logger.log(this.getServiceName() + " 成功打开新会话，session["
				+ session.getId() + "]", getLogDir());
		// Registration runs on open, so the peer receives the "regist" frame before any other
		// frame from this handler.
		this.regist(session);
	}

	// 关闭会话
	public void sessionClosed(IoSession session) {
		Logger.log(this.getServiceName() + " 连接会话关闭，session["
				+ session.getId() + "]", getLogDir());
		this.socketClient.removeSession(session.getId());
	}

	// 会话空闲
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		Logger.log(this.getServiceName() + " 空闲，session[" + session.getId()
				+ "]", getLogDir());
	}

	public void exceptionCaught(IoSession session, Throwable throwable)
			throws Exception {
		Logger.log(this.getServiceName() + " 信息传递异常，session["
				+ session.getId() + "]，" + throwable.getMessage(), getLogDir());
		// Any pipeline exception closes the session, which in turn triggers sessionClosed and
		// removes it from the client registry.
		session.closeNow();
	}

	// 收到远程消息
	public void messageReceived(IoSession session, Object data) throws Exception {
		// Data is cast to byte[] as delivered by the codec; keep-alive requests are answered and
		// responses dropped before any logging or parsing, so heartbeats never reach parseData.
		if (KeepAliveHandler.isRequest((byte[]) data)) {
			session.write(KeepAliveHandler.getResponse());
			return;
		} else if (KeepAliveHandler.isResponse((byte[]) data)) {
			return;
		}
		
		Logger.log(this.getServiceName() + " 收到消息，session[" + session.getId() + "]", getLogDir());
		// A parse failure is only logged; the session stays open.
		try {
			// 将传过来的数据解析为 StreamDataStruct 结构
			StreamDataStruct dataStruct = StreamData
					.parse((byte[]) data);
			this.parseData(session, dataStruct);
		} catch (Exception e) {
			Logger.printStackTrace(this.getServiceName() + " 解析失败，session["
					+ session.getId() + "]", e, getLogDir());
		}
	}

	// 发送信息
	public void messageSent(IoSession session, Object data) throws Exception {
		byte[] bytes = (byte[]) data;
		// Outgoing heartbeat frames are skipped so that only real data sends are logged.
		if(KeepAliveHandler.isRequest(bytes)) {
			return;
		} else if(KeepAliveHandler.isResponse(bytes)) {
			return;
		}
		Logger.log(this.getServiceName() + " 发送数据，session[" + session.getId()
				+ "]", getLogDir());
	}

	// 输入关闭
	public void inputClosed(IoSession session) throws Exception {
		Logger.log(this.getServiceName() + " 输入已关闭，session[" + session.getId()
				+ "]", getLogDir());
		// When the peer stops sending, the whole session is closed.
		session.closeNow();
	}

	public void event(IoSession session, FilterEvent event) throws Exception {
	}

	/**
	 * appCode falls back from config to JavaConfig and clientId from the config callback to a new
	 * gid16 value. The session is added to the client before the frame carrying both values is
	 * written.
	 */
	private void regist(IoSession session) {
		StreamDataStruct dataStruct = new StreamDataStruct();
		dataStruct.setAction("regist");
		BaseSocketClientConfig config = this.getSocketClient().getConfig();
		String appCode = config.getAppCode();
		String clientId = null;
		CallbackInterface<String, Void> clientIdCallback = config
				.getClientIdCallback();
		if (clientIdCallback != null) {
			clientId = clientIdCallback.todo(null);
		}

		if (StringUtil.isEmpty(appCode)) {
			appCode = JavaConfig.getAppCode();
		}
		if (StringUtil.isEmpty(clientId)) {
			clientId = StringUtil.gid16();
		}

		Logger.log("注册 sessionId[" + session.getId() + "]appCode[" + appCode
				+ "]clientId[" + clientId + "]", getLogDir());

		SessionStruct sessionStruct = new SessionStruct();
		sessionStruct.setAppCode(appCode);
		sessionStruct.setClientId(clientId);
		sessionStruct.setSession(session);
		this.socketClient.addSession(sessionStruct);

		MapValue params = new MapValue();
		params.put("appCode", appCode);
		params.put("clientId", clientId);
		dataStruct.setParams(params);
		this.send(session, dataStruct);
	}

	private void parseData(IoSession session, StreamDataStruct dataStruct) {
		CallbackInterface<Void, StreamDataStruct> callback;
		if (dataStruct != null) {
			String action = dataStruct.getAction();
			// action is dereferenced directly, so a parsed struct must always carry an action.
			if (action.equals("registBack")) {
				// 注册返回
				StatuscodeMap sm = StatuscodeMap.parse(StringUtil
						.newString(dataStruct.getData()));
				// The reply data is parsed as a StatuscodeMap; code 1 means success, and any other
				// code is only logged, leaving the session open.
				if (sm.getCode() != 1) {
					Logger.log("Socket 注册失败", getLogDir());
				}
			} else {
				callback = this.getSocketClient().onMessageCallback;
				if (callback != null) {
					callback.todo(dataStruct);
				}
			}
		} else {
			Logger.log("sessionId[" + session.getId() + "] 收到一个无效数据",
					getLogDir());
		}
	}

	/**
	 * Fills in a gid16 messageId when none is set, then writes the built frame. True means write
	 * accepted the frame without throwing; in MINA the write completes asynchronously.
	 */
	boolean send(IoSession session, StreamDataStruct data) {
		long sessionId = session.getId();
		if (StringUtil.isEmpty(data.getMessageId())) {
			data.setMessageId(StringUtil.gid16());
		}
		try {
			session.write(StreamData.build(data));
			return true;
		} catch (Exception e) {
			Logger.printStackTrace(this.getServiceName() + "发送失败 "
					+ "，sessionId[" + sessionId + "]" + data, e, getLogDir());
		}
		return false;
	}

	/**
	 * Replies to a received message by reusing its messageId, with the status serialized as JSON
	 * in data.
	 */
	boolean response(IoSession session, String messageId, StatuscodeMap sm) {
		StreamDataStruct dataStruct = new StreamDataStruct();
		dataStruct.setAction("response");
		dataStruct.setMessageId(messageId);
		dataStruct.setData(sm.toJson());

		return this.send(session, dataStruct);
	}

	BaseSocketClient getSocketClient() {
		return socketClient;
	}

	private String getServiceName() {
		return this.getSocketClient().getServiceName();
	}

	private String getLogDir() {
		return this.getSocketClient().getConfig().getLogDir();
	}
}
