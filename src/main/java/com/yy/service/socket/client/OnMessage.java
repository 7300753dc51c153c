/*
 * Abstract message callback that carries a reference to its BaseSocketClient, so subclasses can
 * reply through the client that received the message.
 */
package com.yy.service.socket.client;

import com.yy.callback.CallbackInterface;
import com.yy.streamdata.socket.StreamDataStruct;

public abstract class OnMessage implements
		CallbackInterface<Void, StreamDataStruct> {
	private BaseSocketClient client;

	public OnMessage(BaseSocketClient client) {
		this.client = client;
	}

	public BaseSocketClient getClient() {
		return client;
	}

	public void setClient(BaseSocketClient client) {
		this.client = client;
	}
}
