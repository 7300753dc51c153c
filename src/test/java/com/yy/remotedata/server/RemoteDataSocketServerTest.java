/*
 * Integration tests for RemoteDataSocketServer as a relay between executors (BaseSocketClient
 * instances) and promoters (raw connections that register with type promoter). The server is
 * started once for the class from the web settings. Each test uses its own app code so the shared
 * executor and promoter maps keep tests apart. The tests check start and stop state, the
 * registration lists, the relay of a request and its response with the callback cleared, code-0
 * answers, heartbeats and session removal.
 */
package com.yy.remotedata.server;

import static com.yy.RawConnection.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.yy.RawConnection;
import com.yy.service.socket.client.BaseSocketClient;
import com.yy.service.socket.client.BaseSocketClientConfig;
import com.yy.service.socket.client.OnMessage;
import com.yy.statuscode.StatuscodeMap;
import com.yy.streamdata.socket.StreamDataStruct;
import com.yy.util.MapValue;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The relay started from the example's web settings (remortData-server-enabled=1, port 3027). */
public class RemoteDataSocketServerTest {
	/**
	 * Must match the port in the web settings named in the class comment, since init chooses the
	 * port and the clients only assume it.
	 */
	private static final int PORT = 3027;
	private BaseSocketClient executor;
	private final BlockingQueue<StreamDataStruct> executorGot = new LinkedBlockingQueue<>();

	@BeforeClass
	public static void start() throws Exception {
		// isRunning may lag behind init, so it is polled for up to 5 s.
		RemoteDataSocketServer.init(true);
		assertTrue(waitFor(RemoteDataSocketServer::isRunning, 5));
	}

	@After
	public void stopExecutor() {
		if (executor != null) {
			// Each test's executor is disabled afterwards; promoters are closed by
			// try-with-resources instead.
			executor.setEnabled(false);
		}
	}

	/**
	 * Returns only after the server lists at least one executor session for appCode, so relay
	 * tests never race the registration. The frames it receives go to executorGot.
	 */
	private void startExecutor(String appCode) throws InterruptedException {
		BaseSocketClientConfig config = new BaseSocketClientConfig();
		config.setHost("localhost");
		config.setPort(PORT);
		config.setAppCode(appCode);
		executor = new BaseSocketClient();
		executor.init(true, config);
		executor.onMessage(new OnMessage(executor) {
			public Void todo(StreamDataStruct data) {
				executorGot.add(data);
				return null;
			}
		});
		executor.startup();
		assertTrue(waitFor(() -> RemoteDataSocketServer.getExecutorSessions().containsKey(appCode)
				&& !RemoteDataSocketServer.getExecutorSessions().get(appCode).isEmpty(), 5));
	}

	/**
	 * Registers a raw connection as a promoter and returns only once the server lists it under
	 * appCode.
	 */
	private static RawConnection promoter(String appCode, String clientId) throws InterruptedException {
		RawConnection promoter = new RawConnection(PORT);
		promoter.regist(appCode, clientId, "promoter");
		assertTrue(waitFor(() -> RemoteDataSocketServer.getPromoterSessions().containsKey(appCode)
				&& !RemoteDataSocketServer.getPromoterSessions().get(appCode).isEmpty(), 5));
		return promoter;
	}

	@Test
	public void startsFromTheSettingsAndTellsItsState() throws Exception {
		assertTrue(RemoteDataSocketServer.isEnabled());
		// Opening and closing a connection shows that the port accepts clients.
		new RawConnection(PORT).close();

		// shutdown stops the server at once and restart brings it back. Disabling stops it and
		// makes startup do nothing, which is checked after 500 ms, until the server is enabled
		// again.
		RemoteDataSocketServer.shutdown();
		assertFalse(RemoteDataSocketServer.isRunning());
		RemoteDataSocketServer.restart();
		assertTrue(waitFor(RemoteDataSocketServer::isRunning, 5));

		RemoteDataSocketServer.setEnabled(false);
		assertFalse(RemoteDataSocketServer.isRunning());
		RemoteDataSocketServer.startup();
		Thread.sleep(500);
		assertFalse(RemoteDataSocketServer.isRunning());

		RemoteDataSocketServer.setEnabled(true);
		RemoteDataSocketServer.startup();
		assertTrue(waitFor(RemoteDataSocketServer::isRunning, 5));
	}

	@Test
	public void clientsRegisterAsExecutorsOrPromoters() throws Exception {
		startExecutor("list");
		try (RawConnection promoter = promoter("list", "p1")) {
			List<MapValue> executors = RemoteDataSocketServer.getExecutorSessions().get("list");
			assertEquals(1, executors.size());
			// A newly registered executor is listed as not busy.
			assertEquals(false, executors.get(0).get("isBusy"));
			List<MapValue> promoters = RemoteDataSocketServer.getPromoterSessions().get("list");
			assertEquals(1, promoters.size());
			assertNotNull(promoters.get(0).get("sessionId"));
		}
	}

	@Test
	public void requestIsRelayedToAnExecutorAndItsResponseBack() throws Exception {
		startExecutor("relay");
		try (RawConnection promoter = promoter("relay", "p1")) {
			// The frame with message id m-1 reaches the executor with its action and data intact,
			// and the server holds a callback under m-1 until the executor answers.
			promoter.write("query", "m-1", null, "how many?");
			StreamDataStruct request = executorGot.poll(5, TimeUnit.SECONDS);
			assertEquals("query", request.getAction());
			assertEquals("how many?", request.getStringData());
			assertTrue(RemoteDataSocketServer.getCallbacks().containsKey("m-1"));

			StatuscodeMap sm = new StatuscodeMap();
			sm.setCode(1);
			sm.setResult(42);
			// The executor's answer returns to the promoter as a response frame with the same id
			// and result, and the callback entry is removed.
			executor.response("m-1", sm);
			StreamDataStruct back = promoter.nextFrame(5);
			assertEquals("response", back.getAction());
			assertEquals("m-1", back.getMessageId());
			assertEquals(42, StatuscodeMap.parse(back.getStringData()).getResult());
			assertFalse(RemoteDataSocketServer.getCallbacks().containsKey("m-1"));
		}
	}

	@Test
	public void noExecutorAndDuplicateRegistrationAnswerCodeZero() throws Exception {
		try (RawConnection promoter = promoter("alone", "p1"); RawConnection twin = new RawConnection(PORT)) {
			// With no executor for "alone", the query is answered with a code-0 response, and the
			// frame carries a message id although none was sent.
			promoter.write("query", null, null, "anyone?");
			StreamDataStruct back = promoter.nextFrame(5);
			assertEquals("response", back.getAction());
			assertNotNull(back.getMessageId());
			assertEquals(0, StatuscodeMap.parse(back.getStringData()).getCode());

			// A second connection that registers the same app code and client id gets registBack
			// with code 0 and is not added, so the list still has one entry.
			twin.regist("alone", "p1", "promoter");
			back = twin.nextFrame(5);
			assertEquals("registBack", back.getAction());
			assertEquals(0, StatuscodeMap.parse(back.getStringData()).getCode());
			assertEquals(1, RemoteDataSocketServer.getPromoterSessions().get("alone").size());
		}
	}

	@Test
	public void heartbeatAndClosedSessionsLeaveTheLists() throws Exception {
		try (RawConnection promoter = promoter("beat", "p1")) {
			// The server answers a keepalive request within 3 s and, within 17 s, sends a
			// keepalive request of its own.
			promoter.write(KeepAliveHandler.getRequest());
			assertTrue(waitFor(() -> promoter.received.stream().anyMatch(KeepAliveHandler::isResponse), 3));
			assertTrue(waitFor(() -> promoter.received.stream().anyMatch(KeepAliveHandler::isRequest), 17));
		}
		// Once the connection is closed, its entry leaves the promoter list.
		assertTrue(waitFor(() -> RemoteDataSocketServer.getPromoterSessions().get("beat").isEmpty(), 5));
	}
}
