package com.yy.service.socket.server;

import com.yy.callback.CallbackInterface;
import com.yy.streamdata.socket.StreamDataStruct;

public abstract class OnMessage implements CallbackInterface<Void, StreamDataStruct> {
    private BaseSocketServer client;

    public OnMessage(BaseSocketServer client) {
        this.client = client;
    }

    public BaseSocketServer getClient() {
        return client;
    }

    public void setClient(BaseSocketServer client) {
        this.client = client;
    }
}
