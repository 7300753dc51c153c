/*
 * Abstract callback taking a parsed StreamDataStruct, the same type as the server's
 * onMessageCallback, that holds a settable reference to its BaseSocketServer.
 */
package com.yy.service.socket.server;

import com.yy.callback.CallbackInterface;
import com.yy.streamdata.socket.StreamDataStruct;

public abstract class OnMessage implements CallbackInterface<Void, StreamDataStruct> {
    private BaseSocketServer server;

    public OnMessage(BaseSocketServer server) {
        this.server = server;
    }

    public BaseSocketServer getServer() {
        return server;
    }

    public void setServer(BaseSocketServer server) {
        this.server = server;
    }
}
