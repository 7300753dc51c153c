/*
 * Runs a MINA TCP server and keeps a registry of connected sessions grouped by appCode. init must
 * come first; startup then binds on a background thread and creates the BaseSocketServerHandler
 * that performs all sends and owns the pending callbacks. Sends either target one session chosen
 * round-robin or by clientId, or fan out to every session. The registry in sessionMap is changed
 * only through synchronized methods, so lookups, rotation and removal never interleave.
 */
package com.yy.service.socket.server;

import com.yy.callback.CallbackInterface;
import com.yy.log.Logger;
import com.yy.remotedata.SessionStruct;
import com.yy.statuscode.StatuscodeMap;
import com.yy.streamdata.socket.StreamData;
import com.yy.streamdata.socket.StreamDataStruct;
import com.yy.util.MapValue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.map.LinkedMap;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class BaseSocketServer {
	/**
	 * Receive buffer size in megabytes: 2 * 1024 * 1024 gives 2097152 bytes per session.
	 */
	public static final int BUFFER_SIZE = 2;
	private String serviceName = "SocketServer";

	private SocketAcceptor acceptor;
	private DefaultIoFilterChainBuilder chain;
	private BaseSocketServerConfig config;
	private BaseSocketServerHandler sessionHandler;
	private boolean inited;
	private boolean enabled;
	private boolean isRunning;
	OnMessage onMessageCallback;
	/**
	 * appCode to its list of registered sessions; LinkedMap keeps keys in order of first
	 * registration.
	 */
	private volatile Map<String, List<SessionStruct>> sessionMap = new LinkedMap<String, List<SessionStruct>>();

	/**
	 * Only stores settings; nothing is bound until startup.
	 */
	public void init(boolean enabled, BaseSocketServerConfig config) {
		this.inited = true;
		this.enabled = enabled;
		this.config = config;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Disabling shuts the server down at once, but enabling does not start it; startup must still
	 * be called.
	 */
	public void setEnabled(boolean value) {
		this.enabled = value;
		if (!this.enabled) {
			this.shutdown();
		}
	}

	public boolean isRunning() {
		return isRunning;
	}

	// 启动
	public void startup() {
		if (!this.isEnabled()) {
			Logger.log(this.serviceName + " 服务未启用，启动失败",
					this.getConfig().getLogDir());
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				startupHandler();
				if (isRunning) {
					sessionHandler.startHeartBeat();
				}
			}
		}).start();
		Logger.log("启用 " + this.serviceName + " 服务", this.getConfig()
				.getLogDir());
	}

	/**
	 * Does nothing before the first start, because sessionHandler is only created in
	 * startupHandler.
	 */
	public void shutdown() {
		if (this.sessionHandler != null) {
			this.sessionHandler.stopHeartBeat();
			this.shutdownHandler();
			Logger.log("关闭 " + this.serviceName + " 服务", this.getConfig()
					.getLogDir());
		}
	}

	public void restart() {
		this.startup();
	}

	private void startupHandler() {
		if (!this.inited) {
			Logger.log(this.serviceName + "服务还未初始化", this.getConfig()
					.getLogDir());
			return;
		}
		if (!this.isEnabled()) {
			Logger.log(this.serviceName + "服务未启用", this.getConfig()
					.getLogDir());
			return;
		}
		// Any previous acceptor is disposed first, so restart can rebind the same port.
		this.shutdown();
		Logger.log(this.serviceName + " 开始启动", this.getConfig().getLogDir());
		this.acceptor = new NioSocketAcceptor();
		this.acceptor.setReuseAddress(true);
		this.acceptor.getSessionConfig()
				.setReceiveBufferSize(BUFFER_SIZE * 1024 * 1024);
		this.chain = this.acceptor.getFilterChain();
		chain.addLast("codec", new ProtocolCodecFilter(
				StreamData.codecFactory()));
		// Each start creates a new handler, so pending callbacks from a previous run are not
		// carried over.
		this.acceptor.setHandler(this.sessionHandler = new BaseSocketServerHandler(
				this));
		try {
			this.acceptor.bind(new InetSocketAddress(this.getConfig().getPort()));
			this.isRunning = true;
		} catch (IOException e) {
			// On bind failure isRunning stays false, so the heartbeat is never started.
			Logger.printStackTrace(e, this.getConfig().getLogDir());
			this.acceptor.dispose();
			return;
		}
		Logger.log(this.serviceName + " 启动成功，端口号" + this.getConfig().getPort(),
				this.getConfig().getLogDir());
	}

	private void shutdownHandler() {
		try {
			// isRunning is cleared only here, and only when the acceptor was still active.
			if (this.acceptor != null && this.acceptor.isActive()) {
				this.acceptor.dispose();
				this.isRunning = false;
				Logger.log(this.serviceName + " 已关闭", this.getConfig()
						.getLogDir());
			}
		} catch (Exception e) {
			Logger.printStackTrace(e, this.getConfig().getLogDir());
		}
	}

	// 返回所有会话还未收到的消息回调接口
	public Map<String, MapValue> getCallbacks() {
		Map<String, MapValue> result = new HashMap<String, MapValue>();
		Map<String, StatuscodeMap> callbacks = this.sessionHandler
				.getCallbacks();
		Iterator<String> keys = callbacks.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			StatuscodeMap sm = callbacks.get(key);
			if (sm != null) {
				result.put(key, sm.toMap());
			} else {
				result.put(key, null);
			}
		}
		return result;
	}

	// 发送信息
	public void send(String appCode, StreamDataStruct dataStruct,
			CallbackInterface<Void, Object> callback, boolean sync) {
		this.sessionHandler.send(appCode, null, dataStruct, callback, sync);
	}

	public void send(String appCode, String clientId,
			StreamDataStruct dataStruct,
			CallbackInterface<Void, Object> callback, boolean sync) {
		this.sessionHandler.send(appCode, clientId, dataStruct, callback, sync);
	}

	public void sendAll(StreamDataStruct dataStruct,
			CallbackInterface<Void, Object> callback, boolean sync) {
		this.sendAll(null, dataStruct, callback, sync);
	}

	// 遍历发送
	public void sendAll(String appCode, StreamDataStruct dataStruct,
			CallbackInterface<Void, Object> callback, boolean sync) {
		List<SessionStruct> list = this.getSessionList(appCode);
		if (list != null) {
			Iterator<SessionStruct> iterator = list.iterator();
			SessionStruct item;
			StreamDataStruct itemData;
			while (iterator.hasNext()) {
				item = iterator.next();
				itemData = new StreamDataStruct();
				itemData.setAction(dataStruct.getAction());
				itemData.setParams(dataStruct.getParams());
				itemData.setData(dataStruct.getData());
				this.sessionHandler.send(item.getAppCode(), item.getClientId(),
						itemData, callback, sync);
			}
		}
	}

	// 註冊回调接口
	public void onMessage(OnMessage callback) {
		this.onMessageCallback = callback;
	}

	// 已连接的设备类型
	public synchronized List<String> getSessionAppCodeList() {
		List<String> list = new ArrayList<String>();
		for (String appCode : this.sessionMap.keySet()) {
			list.add(appCode);
		}
		return list;
	}

	/**
	 * A null appCode returns a new list combining every group; otherwise it returns the stored
	 * list itself, or null for an unknown appCode.
	 */
	synchronized List<SessionStruct> getSessionList(String appCode) {
		if (appCode == null) {
			List<SessionStruct> list = new ArrayList<SessionStruct>();
			for (String id : this.sessionMap.keySet()) {
				list.addAll(this.sessionMap.get(id));
			}
			return list;
		} else {
			return this.sessionMap.get(appCode);
		}
	}

	// 获取下一个可用会话
	synchronized SessionStruct getSession(String appCode, String clientId) {
		List<SessionStruct> list = this.getSessionList(appCode);
		if (list != null && list.size() > 0) {
			SessionStruct item;
			if (clientId == null) {
				item = list.remove(0);
				list.add(item);
				return item;
			} else {
				Iterator<SessionStruct> iterator = list.iterator();
				while (iterator.hasNext()) {
					item = iterator.next();
					if (clientId.equals(item.getClientId())) {
						return item;
					}
				}
			}
		}
		return null;
	}

	// 获取可用会话
	// timeout 获取会话时，如果当前没有可用会话，则阻塞一段时间，有 timeout 参数，单位为秒
	// sleep 等待下一次获取可用会话的时间间隔，单位为毫秒
	SessionStruct getAvailableSession(String appCode,
			String clientId, int timeout, int sleep) {
		SessionStruct sessionStruct = this.getSession(appCode, clientId);
		if (sessionStruct == null) {
			Logger.log("没有可用的 appCode[" + appCode + "] clientId[" + clientId
					+ "]连接", this.getConfig().getLogDir());
		}
		long date = new Date().getTime();

		while (true) {
			sessionStruct = this.getSession(appCode, clientId);
			if (sessionStruct != null) {
				if (!sessionStruct.isBusy()) {
					IoSession session = sessionStruct.getSession();
					if (session != null && session.isConnected()
							&& session.isActive() && !session.isClosing()) {
						return sessionStruct;
					}
				}
			}
			if (new Date().getTime() - date > timeout * 1000) {
				break;
			}
			try {
				Thread.sleep(sleep);
			} catch (Exception e) {
			}
		}
		return null;
	}

	// 添加一个会话
	synchronized boolean addSession(String appCode, String clientId,
			IoSession session) {
		List<SessionStruct> list = this.getSessionList(appCode);
		if (list == null) {
			list = new ArrayList<SessionStruct>();
			this.sessionMap.put(appCode, list);
		} else {
			SessionStruct item;
			Iterator<SessionStruct> iterator = list.iterator();
			while (iterator.hasNext()) {
				item = iterator.next();
				String itemAppCode = item.getAppCode();
				String itemClientId = item.getClientId();
				if (itemAppCode.equals(appCode) && itemClientId.equals(clientId)) {
					Logger.log("appCode[" + appCode + "] clientId[" + clientId
							+ "]已经存在", this.getConfig().getLogDir());
					return false;
				}
			}
		}
		SessionStruct item = new SessionStruct();
		item.setSession(session);
		item.setAppCode(appCode);
		item.setClientId(clientId);
		if (list.add(item)) {
			Logger.log("session[" + session.getId() + "]成功注册", this
					.getConfig().getLogDir());
			return true;
		}
		return false;
	}

	// 移除一个会话，同时清理无效记录
	synchronized void removeSession(long sessionId) {
		boolean success = false;
		int i;
		int l;
		SessionStruct item;
		IoSession session;
		Iterator<String> it = this.sessionMap.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			List<SessionStruct> list = this.getSessionList(key);
			if (list != null) {
				for (i = 0, l = list.size(); i < l; i++) {
					item = list.get(i);
					if (item == null) {
						list.remove(i);
						i--;
						l--;
					} else {
						session = item.getSession();
						if (session == null) {
							list.remove(i);
							i--;
							l--;
						} else {
							if (session.getId() == sessionId) {
								success = list.remove(item);
								break;
							}
						}
					}
				}
			}
		}
		if (!success) {
			Logger.log("移除 session[" + sessionId
					+ "] 会话时，未找到相关记录，可能未成功注册过", this.getConfig()
					.getLogDir());
		}
	}

	// 已连接的设备数
	synchronized int getConnectedNum() {
		// Counts sessions across all appCodes by building the combined list.
		return this.getSessionList(null).size();
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public BaseSocketServerConfig getConfig() {
		return config;
	}

	public void setConfig(BaseSocketServerConfig config) {
		this.config = config;
	}
}
