/*
 * One registered connection: its appCode, clientId, the MINA session, and a busy flag that
 * RemoteDataSocketHandler checks when picking an executor.
 */
package com.yy.remotedata;

import org.apache.mina.core.session.IoSession;

/**
 * 已注册的连接会话
 */
public class SessionStruct {
	private String appCode;
	private String clientId;
	private IoSession session;
	/**
	 * Volatile, so a flag set by one I/O thread is seen by other threads without locking.
	 */
	private volatile boolean busy;

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public IoSession getSession() {
		return session;
	}

	public void setSession(IoSession session) {
		this.session = session;
	}

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}
}
