/*
 * Integration tests for BaseSocketServer with BaseSocketClient peers. Each test gets its own port,
 * starts a server whose onMessage records every frame in serverGot, and starts clients that record
 * frames and answer with code 1, the frame's data and their clientId; stop disables all of them
 * afterwards. replies collects whatever send callbacks receive. The tests cover registration, sync
 * and async send, waiting for a late client, the no-session answer, broadcast, client-to-server
 * send, duplicate refusal, reconnect threads, the connection limit, heartbeats and state changes.
 */
package com.yy.service.socket.server;

import static com.yy.RawConnection.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yy.RawConnection;
import com.yy.callback.CallbackInterface;
import com.yy.remotedata.server.KeepAliveHandler;
import com.yy.service.socket.client.BaseSocketClient;
import com.yy.service.socket.client.BaseSocketClientConfig;
import com.yy.statuscode.StatuscodeMap;
import com.yy.streamdata.socket.StreamDataStruct;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class BaseSocketServerTest {
	/**
	 * This counter is static and port is taken from it per test instance, so each test binds a
	 * fresh port starting at 3201 and never meets a server still closing from an earlier test.
	 */
	private static int nextPort = 3201;
	private final List<BaseSocketClient> clients = new ArrayList<>();
	private final int port = nextPort++;
	private BaseSocketServer server;
	private final List<StreamDataStruct> serverGot = new CopyOnWriteArrayList<>();
	private final BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
	/**
	 * A send callback that queues whatever reply it gets so the test can poll for it.
	 */
	private final CallbackInterface<Void, Object> toReplies = reply -> {
		replies.add(reply);
		return null;
	};

	private void startServer(int maxConnections, int heartbeat) throws InterruptedException {
		BaseSocketServerConfig config = new BaseSocketServerConfig();
		config.setPort(port);
		config.setMaxConnections(maxConnections);
		config.setHeartBeatInterval(heartbeat);
		server = new BaseSocketServer();
		server.init(true, config);
		server.onMessage(new OnMessage(server) {
			public Void todo(StreamDataStruct data) {
				serverGot.add(data);
				return null;
			}
		});
		// The helper waits for isRunning so that clients never connect before the port is bound.
		server.startup();
		assertTrue(waitFor(server::isRunning, 5));
	}

	/** A client whose onMessage records the frame and answers it with code 1, the frame's data and its clientId. */
	private BaseSocketClient startClient(String appCode, final String clientId, final List<StreamDataStruct> got) {
		BaseSocketClientConfig config = new BaseSocketClientConfig();
		config.setHost("localhost");
		config.setPort(port);
		config.setAppCode(appCode);
		// A short reconnect time keeps the reconnect tests within their sleeps.
		config.setReconnectTime(1);
		config.setClientIdCallback(param -> clientId);
		BaseSocketClient client = new BaseSocketClient();
		client.init(true, config);
		client.onMessage(new com.yy.service.socket.client.OnMessage(client) {
			public Void todo(StreamDataStruct data) {
				got.add(data);
				StatuscodeMap sm = new StatuscodeMap();
				sm.setCode(1);
				sm.setResult(data.getStringData());
				sm.setDescription(clientId);
				// The answer carries the incoming message id so the server can match it to the
				// send that asked for it.
				getClient().response(data.getMessageId(), sm);
				return null;
			}
		});
		client.startup();
		clients.add(client);
		return client;
	}

	/**
	 * True once the server has received, within 5 s, a regist frame naming appCode.
	 */
	private boolean registered(String appCode) throws InterruptedException {
		return waitFor(() -> serverGot.stream().filter(d -> d.getAction().equals("regist")
				&& appCode.equals(d.getParams().getString("appCode"))).count() > 0, 5);
	}

	private static StreamDataStruct frame(String data) {
		StreamDataStruct frame = new StreamDataStruct();
		// Test frames use action ask, so they can be told apart from regist frames in serverGot.
		frame.setAction("ask");
		frame.setData(data);
		return frame;
	}

	@After
	public void stop() {
		clients.forEach(client -> client.setEnabled(false));
		server.setEnabled(false);
	}

	@Test
	public void clientRegistersAndServerNamesItsAppCode() throws Exception {
		startServer(10, 15);
		startClient("shop", "c1", new ArrayList<>());
		assertTrue(registered("shop"));
		// serverGot.get(0) is the registration frame, the first thing the client sends.
		assertEquals("c1", serverGot.get(0).getParams().getString("clientId"));
		assertEquals(List.of("shop"), server.getSessionAppCodeList());
	}

	@Test
	public void serverSendsAndGetsTheClientsReplySyncAndAsync() throws Exception {
		startServer(10, 15);
		List<StreamDataStruct> got = new CopyOnWriteArrayList<>();
		startClient("shop", "c1", got);
		assertTrue(registered("shop"));

		// replies.poll() does not wait here, so a synchronous send must have run the callback
		// before it returns.
		server.send("shop", frame("sync"), toReplies, true);
		StatuscodeMap sm = (StatuscodeMap) replies.poll();
		assertEquals(1, sm.getCode());
		assertEquals("sync", sm.getResult());
		assertEquals("ask", got.get(0).getAction());

		// This asynchronous send addresses clientId c1 directly, and its reply is awaited for up
		// to 5 s.
		server.send("shop", "c1", frame("async"), toReplies, false);
		assertEquals("async", ((StatuscodeMap) replies.poll(5, TimeUnit.SECONDS)).getResult());
	}

	@Test
	public void clientRegisteringDuringTheWaitIsServed() throws Exception {
		startServer(10, 15);
		// The send starts before any client for "late" exists; the client registers 1.5 s into the
		// wait, and the reply must still arrive within 10 s.
		server.send("late", frame("waited"), toReplies, false);
		Thread.sleep(1500);
		startClient("late", "c1", new ArrayList<>());
		StatuscodeMap sm = (StatuscodeMap) replies.poll(10, TimeUnit.SECONDS);
		assertNotNull("the registration was kept out while the sender waited", sm);
		assertEquals("waited", sm.getResult());
	}

	@Test
	public void withNoClientTheCallbackGetsNoSessionAfterTheWait() throws Exception {
		startServer(10, 15);
		// With no client, the callback stays silent for at least 50 s and then gets code 0 and the
		// no-session text, so the server's wait must end between 50 and 65 s.
		server.send("nobody", frame("x"), toReplies, false);
		assertNull(replies.poll(50, TimeUnit.SECONDS));
		StatuscodeMap sm = (StatuscodeMap) replies.poll(15, TimeUnit.SECONDS);
		assertEquals(0, sm.getCode());
		assertEquals("当前无可用连接会话", sm.getDescription());
	}

	@Test
	public void sendAllReachesEveryClientOrThoseOfOneAppCode() throws Exception {
		startServer(10, 15);
		List<StreamDataStruct> shopGot = new CopyOnWriteArrayList<>();
		List<StreamDataStruct> storeGot = new CopyOnWriteArrayList<>();
		startClient("shop", "c1", shopGot);
		startClient("store", "c2", storeGot);
		assertTrue(registered("shop") && registered("store"));

		// With a null callback, the broadcast reaches the shop and store clients once each.
		server.sendAll(frame("all"), null, true);
		assertTrue(waitFor(() -> shopGot.size() == 1 && storeGot.size() == 1, 5));
		// Limiting the broadcast to store leaves shop at one frame, which is checked again after
		// 300 ms.
		server.sendAll("store", frame("store only"), null, true);
		assertTrue(waitFor(() -> storeGot.size() == 2, 5));
		assertEquals("store only", storeGot.get(1).getStringData());
		Thread.sleep(300);
		assertEquals(1, shopGot.size());

		startClient("shop", "c3", new ArrayList<>());
		assertTrue(waitFor(() -> server.getConnectedNum() == 3, 5));
		// With three clients, an asynchronous broadcast gets exactly one reply from each: the
		// sorted clientIds are c1, c2 and c3, and no fourth reply arrives within 1 s.
		server.sendAll(frame("each"), toReplies, false);
		List<String> from = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			StatuscodeMap sm = (StatuscodeMap) replies.poll(5, TimeUnit.SECONDS);
			assertNotNull("a reply was lost", sm);
			from.add(sm.getDescription());
		}
		from.sort(null);
		assertEquals(List.of("c1", "c2", "c3"), from);
		assertNull(replies.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void clientSendReachesServerOnMessage() throws Exception {
		startServer(10, 15);
		BaseSocketClient client = startClient("shop", "c1", new ArrayList<>());
		assertTrue(registered("shop"));
		assertTrue(client.send(frame("up")));
		assertTrue(waitFor(() -> serverGot.stream().anyMatch(d -> d.getAction().equals("ask")), 5));
		// Index 1 is used because index 0 holds the client's regist frame.
		assertEquals("up", serverGot.get(1).getStringData());
	}

	@Test
	public void duplicateRegistrationIsRefusedAndTheClientSeesIt() throws Exception {
		startServer(10, 15);
		startClient("shop", "same", new ArrayList<>());
		assertTrue(registered("shop"));

		// The refusal shows only in the client's console output, so System.out is captured and
		// restored in finally.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true, "UTF-8"));
		List<StreamDataStruct> secondGot = new CopyOnWriteArrayList<>();
		try {
			startClient("shop", "same", secondGot);
			assertTrue(waitFor(() -> log.toString().contains("Socket 注册失败"), 5));
		} finally {
			System.setOut(out);
		}
		// The refused client receives no frames, and the server keeps a single session for shop.
		assertTrue(secondGot.isEmpty());
		assertEquals(1, server.getSessionList("shop").size());
	}

	/** Live threads of the executors the client schedules its reconnects on. */
	private static long reconnectThreads() {
		// A thread is matched on the default pool- name and on its stack text, so any
		// scheduled-executor thread with that naming is counted.
		return Thread.getAllStackTraces().entrySet().stream().filter(thread -> thread.getKey().getName().startsWith("pool-")
				&& List.of(thread.getValue()).toString().contains("ScheduledThreadPoolExecutor")).count();
	}

	@Test
	public void reconnectsLeaveNoIdleThreadsAndAShutDownClientStaysDown() throws Exception {
		startServer(10, 15);
		// The server is down before the client starts, so the client keeps failing to connect;
		// after 3.5 s of retries at most one scheduler thread may be alive.
		server.shutdown();
		BaseSocketClient client = startClient("shop", "c1", new ArrayList<>());
		Thread.sleep(3500);
		assertTrue(reconnectThreads() <= 1);
		// The client is shut down before the server returns, so it must not register once the
		// server is back.
		client.shutdown();
		server.restart();
		assertTrue(waitFor(server::isRunning, 5));
		assertFalse("a client shut down while the server was away came back", registered("shop"));

		client = startClient("store", "c2", new ArrayList<>());
		assertTrue(registered("store"));
		// A client shut down while connected must log no failed connection during the next 2.5 s.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			client.shutdown();
			Thread.sleep(2500);
		} finally {
			System.setOut(out);
		}
		assertFalse("a shut-down client kept reconnecting", log.toString().contains("连接失败"));
	}

	@Test
	public void connectionPastMaxConnectionsIsClosed() throws Exception {
		// With a limit of one and one client connected, the server closes a further raw connection
		// within 5 s.
		startServer(1, 15);
		startClient("shop", "c1", new ArrayList<>());
		assertTrue(registered("shop"));
		try (RawConnection extra = new RawConnection(port)) {
			assertTrue(extra.session.getCloseFuture().await(5, TimeUnit.SECONDS));
		}
	}

	@Test
	public void heartbeatIsAnsweredNotPassedOnAndClosedSessionsLeave() throws Exception {
		// Heartbeat interval 1: the raw client registers with no type, gets a keepalive request
		// within 3 s, and has its own request answered. Neither heartbeat reaches onMessage, so
		// serverGot holds only the regist frame.
		startServer(10, 1);
		try (RawConnection raw = new RawConnection(port)) {
			raw.regist("shop", "raw", null);
			assertTrue(registered("shop"));
			assertArrayEquals(KeepAliveHandler.getRequest(), raw.next(3));
			raw.write(KeepAliveHandler.getResponse());
			raw.write(KeepAliveHandler.getRequest());
			assertTrue(waitFor(() -> raw.received.stream().anyMatch(KeepAliveHandler::isResponse), 3));
			assertEquals(1, serverGot.size());
			assertEquals(1, server.getConnectedNum());
		}
		// After the raw connection closes, the connected count drops to zero.
		assertTrue(waitFor(() -> server.getConnectedNum() == 0, 5));
	}

	@Test
	public void shutdownRestartAndDisableTellTheTruthAndTheClientReconnects() throws Exception {
		startServer(10, 15);
		startClient("shop", "c1", new ArrayList<>());
		assertTrue(registered("shop"));

		server.shutdown();
		assertFalse(server.isRunning());
		// serverGot is cleared so that registered only sees the regist frame the client sends on
		// its own after the restart.
		serverGot.clear();
		server.restart();
		assertTrue(waitFor(server::isRunning, 5));
		assertTrue("client reconnects", registered("shop"));

		// A disabled server stays stopped even after startup, which is checked after 500 ms.
		server.setEnabled(false);
		assertFalse(server.isRunning());
		server.startup();
		Thread.sleep(500);
		assertFalse(server.isRunning());
	}
}
