/*
 * Test client that speaks the StreamData wire format directly over MINA. The constructor connects
 * synchronously to a local port, and every decoded frame lands in the received queue. write sends
 * either raw bytes or a frame built from an action, message id, params and data, and regist sends
 * a registration frame. next and nextFrame read the queue with a timeout, and nextFrame skips
 * heartbeats. waitFor polls any condition, and close ends the session and disposes of the
 * connector.
 */
package com.yy;

import com.yy.remotedata.server.KeepAliveHandler;
import com.yy.streamdata.socket.StreamData;
import com.yy.streamdata.socket.StreamDataStruct;
import com.yy.util.MapValue;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * A plain MINA connection for tests: writes raw byte[] frames and queues what it receives.
 */
public class RawConnection implements AutoCloseable {
	public final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
	public final IoSession session;
	private final NioSocketConnector connector = new NioSocketConnector();

	public RawConnection(int port) {
		// The codec must be in the chain before connecting, because the handler casts each decoded
		// message to byte[].
		connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(StreamData.codecFactory()));
		connector.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, Object message) {
				received.add((byte[]) message);
			}
		});
		// This blocks until the connect attempt finishes; a refused connection shows up as an
		// exception from getSession.
		session = connector.connect(new InetSocketAddress("localhost", port)).awaitUninterruptibly().getSession();
	}

	public void write(byte[] bytes) {
		// Waits until MINA has written the bytes, so the next step in a test runs after they were
		// sent.
		session.write(bytes).awaitUninterruptibly();
	}

	public void write(String action, String messageId, MapValue params, String data) {
		StreamDataStruct frame = new StreamDataStruct();
		frame.setAction(action);
		frame.setMessageId(messageId);
		frame.setParams(params);
		frame.setData(data);
		write(StreamData.build(frame));
	}

	public void regist(String appCode, String clientId, String type) {
		MapValue params = new MapValue();
		params.put("appCode", appCode);
		params.put("clientId", clientId);
		params.put("type", type);
		// A registration frame has action regist and no message id or data; the tests pass type
		// "promoter" or null.
		write("regist", null, params, null);
	}

	public byte[] next(int seconds) throws InterruptedException {
		// Returns null on timeout; unlike nextFrame, this returns keepalive frames too.
		return received.poll(seconds, TimeUnit.SECONDS);
	}

	/** The next data frame, keepalive frames skipped. */
	public StreamDataStruct nextFrame(int seconds) throws InterruptedException {
		// One deadline covers every skipped frame. With seconds = 5 and a heartbeat arriving after
		// 2 s, about 3 s of waiting remain. A non-positive remainder makes poll return at once, so
		// the loop ends with null.
		long end = System.currentTimeMillis() + seconds * 1000L;
		byte[] bytes;
		while ((bytes = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (!KeepAliveHandler.isRequest(bytes) && !KeepAliveHandler.isResponse(bytes)) {
				return StreamData.parse(bytes);
			}
		}
		return null;
	}

	public static boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		// The condition is checked before the deadline, so a condition that is already true
		// returns true even with seconds = 0; otherwise it is polled every 50 ms.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(50);
		}
		return true;
	}

	@Override
	public void close() {
		// Closes the session immediately and waits for the close, then releases the connector's
		// threads.
		session.closeNow().awaitUninterruptibly();
		connector.dispose();
	}
}
