/*
 * Runs the remote-data socket server as one process-wide instance behind static methods. init
 * reads the enabled flag and port from WebConfig. startup then binds a MINA NIO acceptor on a new
 * thread, with the StreamData codec filter and a RemoteDataSocketHandler, and starts the handler's
 * heartbeat once the bind succeeds. shutdown disposes the acceptor and stops the heartbeat, and
 * every start begins with a shutdown, so restart is just startup. The three get methods turn the
 * handler's session and callback maps into plain MapValue snapshots for display.
 */
package com.yy.remotedata.server;

import com.yy.log.Logger;
import com.yy.remotedata.SessionStruct;
import com.yy.statuscode.StatuscodeMap;
import com.yy.streamdata.socket.StreamData;
import com.yy.util.MapValue;
import com.yy.util.NumberUtil;
import com.yy.util.StringUtil;
import com.yy.web.config.WebConfig;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class RemoteDataSocketServer 
{
	/**
	 * Prefix for every log line this class writes to the remoteData log.
	 */
	public static final String SERVER_NAME = "RemortDataSocketServer";
	
	public static final int DEFAULT_PORT = 3027;
	
	/**
	 * The static flags and port are shared by the single instance and the static methods; the
	 * instance itself only owns the acceptor and its filter chain.
	 */
	private static boolean enabled = false;
	
	private static boolean inited = false;
	
	private static boolean isRunning = false;
	
	private static int port;
	
	/**
	 * Replaced by a new acceptor on every start; the previous one is disposed first through
	 * shutdown.
	 */
	private SocketAcceptor 		acceptor;
	private DefaultIoFilterChainBuilder chain;
	
	private static RemoteDataSocketServer instance;
	
	/**
	 * 初始化
	 * @param autoStartup 是否自动启动
	 */
	public static void init(boolean autoStartup)
	{
		// Set first, so a later startupHandler does not read the config again.
		inited = true;
		
		// Only the exact value "1" enables the server; any other value leaves it disabled.
		enabled = StringUtil.unNull(WebConfig.getConfig("remortData-server-enabled")).equals("1");
		
		// The default port is passed in as text, so a missing entry still parses to 3027.
		setConfig(NumberUtil.parseInt(WebConfig.getConfig("remortData-server-serverPort", String.valueOf(DEFAULT_PORT))));
		
		if( enabled && autoStartup )
			startup();
	}
	
	public static void setConfig(int port)
	{
		// A zero port falls back to the default, so setConfig(0) gives 3027.
		RemoteDataSocketServer.port = port != 0 ? port : DEFAULT_PORT;
	}
	
	/**
	 * 远程数据Socket服务是否已启用
	 * @return 是否已启用
	 */
	public static boolean isEnabled()
	{
		return enabled;
	}
	
	/**
	 * 设置远程数据Socket服务是否启用
	 * @param value 是否启用
	 */
	public static void setEnabled(boolean value)
	{
		enabled = value;
		
		// Disabling stops a running server at once; enabling does not start it, so startup must
		// still be called.
		if (enabled == false) {
			shutdown();
		}
	}
	
	/**
	 * 远程数据Socket服务是否正在运行
	 * @return 是否正在运行
	 */
	public static boolean isRunning()
	{
		return isRunning;
	}
	
	/**
	 * 启动远程数据 Socket 服务
	 */
	@SuppressWarnings("deprecation")
	private void startupHandler()
	{
		// init(false) is used so that reading the config here never calls startup again.
		if( inited == false )
			init(false);
		
		if( isEnabled() == false )
		{
			// 禁用远程数据Socket服务,启动失败！
			Logger.log(SERVER_NAME + "服务未启用", "remoteData");
			return;
		}
		
		// 先关闭此服务
		shutdown();
		
		// 开始启动
		Logger.log(SERVER_NAME + " 开始启动", "remoteData");
		
		// The previous acceptor and heartbeat were stopped just above, so this acceptor replaces
		// them; reuse address lets it bind the same port right after the old one closed.
		acceptor = new NioSocketAcceptor();
		acceptor.setReuseAddress(true);
		
		chain = acceptor.getFilterChain();
		
		//指定自定义 的（Java 对象序列化协议）编码解码工厂，只接受 byte[] 数据帧
		chain.addLast("codec",new ProtocolCodecFilter(StreamData.codecFactory()));
		
		//指定业务逻辑处理器
		acceptor.setHandler(new RemoteDataSocketHandler());
		
		try {
			//设置端口号 
			acceptor.bind( new InetSocketAddress(port));
			// isRunning turns true only after a successful bind; the starter thread reads it to
			// decide whether to start the heartbeat.
			isRunning = true;
		} catch (IOException e) {
			
			Logger.printStackTrace(e, "remoteData");
			// A failed bind disposes the new acceptor to release its threads and returns without
			// the success log.
			acceptor.dispose();
			return;
		}
		
		// 服务启动成功
		Logger.log(SERVER_NAME + " 启动成功，端口号" + port, "remoteData");
	}
	
	/**
	 * 关闭此Socket Server
	 */
	@SuppressWarnings("deprecation")
	private void shutdownHandler()
	{
		try
		{
			// Only an active acceptor is disposed, so calling this before any start, or twice in a
			// row, does nothing.
			if( acceptor != null && acceptor.isActive() )
			{
				// 关闭此Server
				acceptor.dispose();
				isRunning = false;
				
				Logger.log(SERVER_NAME + " 已关闭", "remoteData");
			}
			
		}catch(Exception e)
		{
			Logger.printStackTrace(e, "remoteData");
		}
	}
	
	/**
	 * 启动此服务
	 */
	public static void startup()
	{
		if (isEnabled() == false)
		{
			Logger.log("RemoteDataSocketServer 服务未启用，启动失败", "remoteData");
			return;
		}
		
		// One instance is created here and reused by every later startup and shutdown.
		if( instance == null )
			instance = new RemoteDataSocketServer();
		
		// 新启一个线程来执行
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				instance.startupHandler();
				if( isRunning )
					RemoteDataSocketHandler.startHeartBeat();
			}
		}).start();
	}
	
	/**
	 * 关闭当前服务
	 */
	public static void shutdown()
	{
		// Before the first startup there is no instance, so this does nothing, not even stopping
		// the heartbeat.
		if (instance != null) {
			instance.shutdownHandler();
			RemoteDataSocketHandler.stopHeartBeat();
		}
	}
	
	/**
	 * 重启服务
	 */
	public static void restart()
	{
		// startupHandler shuts the old acceptor down before binding, so a restart needs no
		// separate shutdown call.
		startup();
	}
	
	/**
	 * 获取执行器Session的相关信息
	 * @return
	 */
	public static Map<String, List<MapValue>> getExecutorSessions()
	{
		Map<String, List<MapValue>> result = new HashMap<String, List<MapValue>>();
		// Each key's session list becomes a list of maps holding the session id and busy flag;
		// keys whose list is null are left out of the result.
		Map<String, List<SessionStruct>> map = RemoteDataSocketHandler.getExecutorSessions();
		Iterator<String> keys = map.keySet().iterator();
		while( keys.hasNext() )
		{
			String key = keys.next();
			List<SessionStruct> sessions = map.get(key);
			if( sessions != null )
			{
				List<MapValue> list = new ArrayList<MapValue>();
				for(SessionStruct item : sessions)
				{
					MapValue itemMap = new MapValue();
					itemMap.put("sessionId", item.getSession().getId());
					itemMap.put("isBusy", item.isBusy());
					list.add(itemMap);
				}
				result.put(key, list);
			}
		}
		return result;
	}
	
	/**
	 * 获取发起器Session的相关信息
	 * @return
	 */
	public static Map<String, List<MapValue>> getPromoterSessions()
	{
		Map<String, List<MapValue>> result = new HashMap<String, List<MapValue>>();
		// Same conversion as getExecutorSessions, applied to the promoter sessions.
		Map<String, List<SessionStruct>> map = RemoteDataSocketHandler.getPromoterSessions();
		Iterator<String> keys = map.keySet().iterator();
		while( keys.hasNext() )
		{
			String key = keys.next();
			List<SessionStruct> sessions = map.get(key);
			if( sessions != null )
			{
				List<MapValue> list = new ArrayList<MapValue>();
				for(SessionStruct item : sessions)
				{
					MapValue itemMap = new MapValue();
					itemMap.put("sessionId", item.getSession().getId());
					itemMap.put("isBusy", item.isBusy());
					list.add(itemMap);
				}
				result.put(key, list);
			}
		}
		return result;
	}
	
	/**
	 * 获取当前回调队列的数据
	 * @return
	 */
	public static Map<String, MapValue> getCallbacks()
	{
		Map<String, MapValue> result = new HashMap<String, MapValue>();
		Map<String, StatuscodeMap> callbacks = RemoteDataSocketHandler.getCallbacks();
		Iterator<String> keys = callbacks.keySet().iterator();
		while( keys.hasNext() )
		{
			String key = keys.next();
			// Unlike the session snapshots, a key with a null status map is kept in the result
			// with a null value.
			StatuscodeMap sm = callbacks.get(key);
			if( sm != null )
				result.put(key, sm.toMap());
			else 
				result.put(key, null);
		}
		return result;
	}
}
