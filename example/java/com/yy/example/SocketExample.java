/*
 * Runs a full round trip on one machine. A server on port 3101 and a client for appCode "example"
 * are started. The main thread waits on one latch until the server's handler sees a "regist"
 * action. The server then sends "greet" to the client, whose handler answers through response with
 * the original messageId and a code 1 status. The client also sends "greet" to the server, and a
 * second latch releases when the server handler sees any action other than "regist". Both sides
 * are then disabled and the JVM exits.
 */
package com.yy.example;

import com.yy.callback.CallbackInterface;
import com.yy.service.socket.client.BaseSocketClient;
import com.yy.service.socket.client.BaseSocketClientConfig;
import com.yy.service.socket.server.BaseSocketServer;
import com.yy.service.socket.server.BaseSocketServerConfig;
import com.yy.statuscode.StatuscodeMap;
import com.yy.streamdata.socket.StreamDataStruct;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts a socket server and a client on localhost, sends one message each way, prints the reply and exits.
 */
public class SocketExample {
	public static void main(String[] args) throws Exception {
		BaseSocketServerConfig serverConfig = new BaseSocketServerConfig();
		serverConfig.setPort(3101);
		final BaseSocketServer server = new BaseSocketServer();
		server.init(true, serverConfig);
		// Each latch starts at 1, so a single countDown from the server's handler releases the
		// matching await below.
		final CountDownLatch registered = new CountDownLatch(1);
		final CountDownLatch received = new CountDownLatch(1);
		server.onMessage(new com.yy.service.socket.server.OnMessage(server) {
			public Void todo(StreamDataStruct data) {
				System.out.println("server got [" + data.getAction() + "] " + data.getStringData());
				if (data.getAction().equals("regist")) {
					registered.countDown();
				} else {
					received.countDown();
				}
				return null;
			}
		});
		server.startup();

		BaseSocketClientConfig clientConfig = new BaseSocketClientConfig();
		clientConfig.setHost("localhost");
		clientConfig.setPort(3101);
		clientConfig.setAppCode("example");
		clientConfig.setReconnectTime(1);
		final BaseSocketClient client = new BaseSocketClient();
		client.init(true, clientConfig);
		client.onMessage(new com.yy.service.socket.client.OnMessage(client) {
			public Void todo(StreamDataStruct data) {
				System.out.println("client got [" + data.getAction() + "] " + data.getStringData());
				StatuscodeMap sm = new StatuscodeMap();
				sm.setCode(1);
				sm.setResult("hello server, got: " + data.getStringData());
				// Echoing data.getMessageId() lets the sender pair this status with its request;
				// the result text includes the data that was received.
				getClient().response(data.getMessageId(), sm);
				return null;
			}
		});
		client.startup();
		// The boolean result of await is ignored, so if no registration arrives within 10 seconds
		// the example carries on anyway.
		registered.await(10, TimeUnit.SECONDS);

		StreamDataStruct toClient = new StreamDataStruct();
		toClient.setAction("greet");
		toClient.setData("hello client");
		// Uses the same appCode string that the client set in its config.
		server.send("example", toClient, new CallbackInterface<Void, Object>() {
			public Void todo(Object reply) {
				System.out.println("server got reply: " + ((StatuscodeMap) reply).toJson());
				return null;
			}
		}, true);

		StreamDataStruct toServer = new StreamDataStruct();
		toServer.setAction("greet");
		toServer.setData("hello server");
		client.send(toServer);
		received.await(10, TimeUnit.SECONDS);

		client.setEnabled(false);
		server.setEnabled(false);
		// System.exit ends the JVM even if threads started by the server or client are still
		// running.
		System.exit(0);
	}
}
