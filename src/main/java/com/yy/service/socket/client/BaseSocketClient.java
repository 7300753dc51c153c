/*
 * Keeps a set of MINA client connections to one host and port and reconnects them when they drop.
 * startup runs startHandler on a new thread, which builds a fresh NioSocketConnector with the
 * StreamData codec and a BaseSocketClientHandler and starts minConnections session threads. Each
 * thread connects, blocks until its session closes, and then schedules the next attempt on the
 * same connector. Connected sessions are kept in sessionList, and send and response borrow an idle
 * one through getSession, marking it busy for the call. init must run before startup, and
 * disposing the connector ends all of its reconnect chains.
 */
package com.yy.service.socket.client;

import com.yy.log.Logger;
import com.yy.remotedata.SessionStruct;
import com.yy.statuscode.StatuscodeMap;
import com.yy.streamdata.socket.StreamData;
import com.yy.streamdata.socket.StreamDataStruct;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 此类作为基础的 SocketClient。它资是简单的实现了 SocketClient 基础部份功能。
 * 开发者可以在此类基础上扩展更多的功能
 */
public class BaseSocketClient
{
	/**
	 * 缓冲区大小（MB），只支持2M；
	 */
	public static final int BUFFER_SIZE = 2;
	
	/**
	 * 服务名称，用于输出日志
	 */
	private String serviceName = "SocketServer";
	
	/**
	 * 默认最大等待获取Session的超时为30秒
	 */
	public final int DEFAULT_WAIT_GET_SESSION_TIMEOUT = 30;
	
	/**
	 * 客户端的相关配置
	 */
	private BaseSocketClientConfig 	config;
	
	private boolean enabled;
	
	private boolean inited;
	
	/**
	 * Set true by startup as soon as the start thread is launched, before any connection exists,
	 * and set false by shutdown.
	 */
	private boolean isRunning;
	
	/**
	 * Each start makes a new connector; session threads keep the one they began with.
	 */
	private IoConnector connector;
	
	/**
	 * 创建ReConnection的次数
	 */
	private int reconnectTimes = 0;
	
	/**
	 * 当前连接器已创建的连接线程数，每个线程断开后会一直重连
	 */
	private int sessionThreads = 0;
	
	/**
	 * Guarded by the synchronized methods below; getSession reorders it so that picks rotate.
	 */
	private List<SessionStruct> sessionList = new ArrayList<SessionStruct>();
	
	OnMessage 					onMessageCallback;
	
	private BaseSocketClientHandler 	sessionHandler;
	
	/**
	 * 初始化
	 * @param enabled
	 * @param config
	 */
	public void init(boolean enabled, BaseSocketClientConfig config)
	{
		inited = true;
		this.enabled = enabled;
		this.config = config;
	}
	
	/**
	 * 启动服务
	 */
	public void startup()
	{
		if ( false == isEnabled() )
		{
			// The config must already be set, since even this failure log reads its log dir.
			Logger.log(serviceName + " 服务未启用，启动失败", getConfig().getLogDir());
			return;
		}
		
		// The old connector is disposed before a new one is built, which also stops its reconnect
		// chains.
		shutdown();
		
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				startHandler();
			}
		}).start();
		
		// Set without waiting for the start thread, so it only means a start was requested.
		isRunning = true;
		
		Logger.log("启动 " + serviceName + " 服务", getConfig().getLogDir());
	}
	
	/**
	 * 关闭
	 */
	public void shutdown()
	{
		// Does nothing before the first start, since no connector exists yet.
		if( connector != null )
		{
			shutdownHandler();
			
			Logger.log("关闭 " + serviceName + " 服务", getConfig().getLogDir());
			
			isRunning = false;
		}
	}
	
	/**
	 * 重启
	 */
	public void restart()
	{
		startup();
	}
	
	/**
	 * 当前服务是否启用
	 * @return
	 */
	public boolean isEnabled()
	{
		return enabled;
	}
	
	/**
	 * 设置是否启用
	 * @param value
	 */
	public void setEnabled(boolean value)
	{
		enabled = value;
		
		if( enabled == false )
			shutdown();
	}
	
	/**
	 * 当前服务是否正常运行
	 * @return
	 */
	public boolean isRunning()
	{
		return isRunning;
	}
	
	/**
	 * 启动执行器进程
	 */
	private void startHandler()
	{
		if( !inited )
		{
			Logger.log(serviceName + "服务还未初始化", getConfig().getLogDir());
			return;
		}
		
		if( !isEnabled() )
		{
			Logger.log(serviceName + "服务未启用", getConfig().getLogDir());
			return;
		}
		
		shutdownHandler();
		
		Logger.log(serviceName + " 开始启动", getConfig().getLogDir());
		
		// BUFFER_SIZE is in megabytes, so the max read buffer set on this connector is 2 * 1024 *
		// 1024 = 2097152 bytes.
		connector = new NioSocketConnector();
		
		// 设置一次read最大读取数据的大小
		connector.getSessionConfig().setMaxReadBufferSize(BUFFER_SIZE * 1024 * 1024);
		
		connector.getFilterChain().addLast("codec",
				new ProtocolCodecFilter(StreamData.codecFactory()));

		sessionHandler = new BaseSocketClientHandler(this);
		connector.setHandler(sessionHandler);
		
		// The thread count restarts at zero for the new connector; getSession can add threads
		// later, up to maxConnections.
		sessionThreads = 0;
		for( int i=0; i<getConfig().getMinConnections(); i++ )
		{
			createSessionThread();
		}
	}
	
	/**
	 * 关闭连接
	 */
	private void shutdownHandler()
	{
		// 没有会话的连接器也要释放，否则它的重连会继续
		if (connector != null && !connector.isDisposing())
		{
			Map<Long, IoSession> session = connector.getManagedSessions();
			Iterator<Long> keys = session.keySet().iterator();
			
			while( keys.hasNext() )
			{
				// Sessions are closed immediately, without waiting for pending writes, before the
				// connector itself is disposed.
				session.get(keys.next()).closeNow();
			}
			
			connector.dispose();
		}
	}
	
	/**
	 * 创建一个后台的Session
	 */
	private Thread createSessionThread()
	{
		// The count only goes up while a connector lives; startHandler resets it and getSession
		// compares it with maxConnections.
		sessionThreads++;
		
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// createSession blocks for the life of the connection and schedules its
					// retries on other threads, so this thread ends once the first connection
					// closes or fails.
					createSession();
				}catch(Exception e)
				{
					Logger.printStackTrace(e);
				}
			}
		});
		
		thread.start();
		
		return thread;
	}
	
	/**
	 * 创建一个新连接
	 */
	private void createSession()
	{
		IoSession session = null;
		
		// 本次连接所用的连接器，关闭或重启后它的重连到此为止
		final IoConnector current = connector;
		
		try
		{
			BaseSocketClientConfig config = getConfig();
			
			ConnectFuture future = current.connect(new InetSocketAddress(config.getHost(), config.getPort()));
			
			// Blocks until the connect attempt finishes; a failed attempt makes getSession throw,
			// which lands in the catch below.
			future.awaitUninterruptibly();
			
			session = future.getSession();
			
			// A successful connect resets the shared counter, so the next drop retries at the
			// short interval again.
			reconnectTimes = 0;
			
			Logger.log(serviceName + " 启动成功，session[" + session.getId() + "]", getConfig().getLogDir());
			
			// The thread waits here for the whole life of the session.
			session.getCloseFuture().awaitUninterruptibly();
			
		}catch(Exception e)
		{
			Logger.log(serviceName + " 连接失败，" + e.getMessage(), getConfig().getLogDir());
		}finally
		{
			// Runs after success, failure and close alike, so every connection slot keeps retrying
			// until its connector is disposed.
			reconnect(current);
		}
	}
	
	/**
	 * 尝试重新连接
	 */
	private void reconnect(final IoConnector current)
	{
		long delay = 0;
		
		// The counter is shared by all session threads. With the defaults of 100 attempts, 5 and
		// 1800 seconds, the first 100 retries wait 5 seconds each and every later one waits 1800
		// seconds, until a connect succeeds.
		if( reconnectTimes < getConfig().getMaxReconnectionTimes() )
			delay = getConfig().getReconnectTime();
		else
			delay = getConfig().getHopelessReconnectionTime();
		
		reconnectTimes++;
		
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				// A retry scheduled before a shutdown or restart stops here, because its connector
				// is already disposing.
				if( !current.isDisposing() )
					createSession();
			}
			
		}, delay, TimeUnit.SECONDS);
		// 任务执行后线程随之结束
		scheduler.shutdown();
	}
	
	/**
	 * 发送数据
	 * @param data
	 */
	public boolean send(StreamDataStruct data)
	{
		// Id 0 asks for any idle session; if none exists nothing is sent and false is returned,
		// though getSession may start an extra connection for later calls.
		SessionStruct session = getSession(0);
		
		if( session != null )
		{
			try
			{
				// The busy flag keeps other getSession(0) callers off this session until the
				// finally clears it, even if sending throws.
				session.setBusy(true);
				return sessionHandler.send(session.getSession(), data);
				
			}finally
			{
				session.setBusy(false);
			}
		}
		
		return false;
	}
	
	/**
	 * 回复一条消息
	 * @param messageId
	 * @return
	 */
	public boolean response(String messageId, StatuscodeMap sm)
	{
		// Same borrowing pattern as send.
		SessionStruct session = getSession(0);
		
		if( session != null )
		{
			try
			{
				session.setBusy(true);
				return sessionHandler.response(session.getSession(), messageId, sm);
				
			}finally
			{
				session.setBusy(false);
			}
		}
		
		return false;
	}
	
	/**
	 * 当收到消息队列的消息时，回调此方法
	 * @param callback
	 */
	public void onMessage(OnMessage callback)
	{
		onMessageCallback = callback;
	}
	
	/**
	 * 等待获取Session
	 * @param sessionId
	 * @return
	 */
	SessionStruct waitGetSession(long sessionId)
	{
		SessionStruct session = null;
		
		// Polls once a second for up to DEFAULT_WAIT_GET_SESSION_TIMEOUT seconds; a session that
		// appears after 3.5 seconds is found on the check near the 4 second mark. Returns null on
		// timeout or interrupt.
		long datetime = new Date().getTime();
		
		while( true )
		{
			session = getSession(sessionId);
			
			if( session != null )
				break;
			
			// Elapsed time is truncated to whole seconds, so sleeping continues while fewer than
			// 30 full seconds have passed.
			long ts = (new Date().getTime() - datetime) / 1000;
			
			if( ts < DEFAULT_WAIT_GET_SESSION_TIMEOUT )
			{
				try
				{
					Thread.sleep(1000);
				} catch (InterruptedException e)
				{
					Logger.printStackTrace(e);
					break;
				}
			} else {
				break;
			}
		}
		
		return session;
	}
	
	/**
	 * 获取一个有效的Session
	 * @return
	 */
	synchronized SessionStruct getSession(long sessionId)
	{
		SessionStruct session = null;
		
		for(SessionStruct item : sessionList)
		{
			// Id 0 picks the first idle session; any other id picks that session even when it is
			// busy.
			if( sessionId == 0 )
			{
				if( item.isBusy() )
					continue;
				else
					session = item;
			} else {
				if( item.getSession().getId() == sessionId )
					session = item;
				else 
					continue;
			}
				
			break;
		}
		
		if (session != null)
		{
			// Moving the picked session to the end makes the next pick start with another one,
			// e.g. [A, B, C] becomes [B, C, A] after A is chosen.
			if( sessionList.remove(session) )
				sessionList.add(session);
		}
		
		// 如果已无可用连接，则再启动一个线程来增加一个连接
		if (session == null && sessionThreads < getConfig().getMaxConnections())
			createSessionThread();
		
		// The null result stands for this call even when a new connection thread was just started.
		return session;
	}
	
	/**
	 * 在队列里添加一个Session
	 * @param session
	 * @return
	 */
	synchronized boolean addSession(SessionStruct session)
	{
		// Duplicates are not checked, so the same session added twice appears twice.
		sessionList.add(session);
		
		return true;
	}
	
	/**
	 * 移除指定Id的 session
	 * @param sessionId
	 * @return
	 */
	synchronized boolean removeSession(long sessionId)
	{
		// Only the first session with a matching id is removed; false means no such id was listed.
		for(SessionStruct item : sessionList)
		{
			if( item.getSession().getId() == sessionId )
				return sessionList.remove(item);
		}
		return false;
	}

	/** 
	 * 获取服务名称
	 * @return serviceName 
	 */
	public String getServiceName() 
	{
		return serviceName;
	}
	
	/**
	 * 设置服务名称
	 * @param serviceName
	 */
	public void setServiceName(String serviceName) 
	{
		this.serviceName = serviceName;
	}

	/**
	 * Read by nearly every method, including the log calls, so it must be set through init or
	 * setConfig before startup.
	 */
	public BaseSocketClientConfig getConfig()
	{
		return config;
	}

	public void setConfig(BaseSocketClientConfig config)
	{
		this.config = config;
	}
}
