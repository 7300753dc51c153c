/*
 * Relays requests between MINA sessions. A connection first sends "regist" with appCode and
 * clientId and is filed as a promoter or an executor. Later frames from a promoter go to the first
 * free, connected executor of the same appCode, and the messageId and promoter session are
 * remembered so the executor's "response" frame can be written back to that promoter. Heartbeat
 * frames are answered or dropped before parsing, a timer pings every registered session, and
 * closed sessions are removed from both registries. All registries are static and shared by every
 * handler instance.
 */
package com.yy.remotedata.server;

import com.yy.log.Logger;
import com.yy.remotedata.SessionStruct;
import com.yy.statuscode.StatuscodeMap;
import com.yy.streamdata.socket.StreamData;
import com.yy.streamdata.socket.StreamDataStruct;
import com.yy.util.MapValue;
import com.yy.util.StringUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.FilterEvent;

/**
 * 远程数据 Socket 处理器：把发起器（promoter）的请求转给同一 appCode 的执行器（executor），
 * 再把执行器的回复交回发起器
 */
public class RemoteDataSocketHandler extends IoFilterAdapter implements IoHandler
{
	private static final String LOG_DIR = "remoteData";
	
	/**
	 * 心跳间隔（秒）
	 */
	private static final int HEART_BEAT_INTERVAL = 15;
	
	/**
	 * 执行器会话，按 appCode 分组
	 */
	private static final Map<String, List<SessionStruct>> executorSessions = new ConcurrentHashMap<String, List<SessionStruct>>();
	
	/**
	 * 发起器会话，按 appCode 分组
	 */
	private static final Map<String, List<SessionStruct>> promoterSessions = new ConcurrentHashMap<String, List<SessionStruct>>();
	
	/**
	 * 等待执行器回复的消息，按 messageId，回复前值为 null
	 */
	private static final Map<String, StatuscodeMap> callbacks = Collections.synchronizedMap(new LinkedHashMap<String, StatuscodeMap>());
	
	/**
	 * 等待回复的消息所属的发起器会话，按 messageId
	 */
	private static final Map<String, IoSession> promoters = new ConcurrentHashMap<String, IoSession>();
	
	/**
	 * Null when no heartbeat is running; startHeartBeat and stopHeartBeat, both synchronized, are
	 * its only writers.
	 */
	private static Timer heartBeatTimer;
	
	@Override
	public void sessionCreated(IoSession session) throws Exception
	{
		Logger.log(RemoteDataSocketServer.SERVER_NAME + " 新建一个会话，session[" + session.getId() + "]", LOG_DIR);
	}
	
	@Override
	public void sessionOpened(IoSession session) throws Exception
	{
		Logger.log(RemoteDataSocketServer.SERVER_NAME + " 成功打开新会话，session[" + session.getId() + "]", LOG_DIR);
	}
	
	@Override
	public void sessionClosed(IoSession session)
	{
		Logger.log(RemoteDataSocketServer.SERVER_NAME + " 连接会话关闭，session[" + session.getId() + "]", LOG_DIR);
		removeSession(session.getId());
	}
	
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
		Logger.log(RemoteDataSocketServer.SERVER_NAME + " 空闲，session[" + session.getId() + "]", LOG_DIR);
	}
	
	@Override
	public void exceptionCaught(IoSession session, Throwable throwable) throws Exception
	{
		Logger.log(RemoteDataSocketServer.SERVER_NAME + " 信息传递异常，session[" + session.getId() + "]，" + throwable.getMessage(), LOG_DIR);
		// Any exception ends the session; sessionClosed then removes it from the registries.
		session.closeNow();
	}
	
	@Override
	public void messageReceived(IoSession session, Object data) throws Exception
	{
		// The cast assumes frames arrive as byte[], the only type the StreamData codec accepts.
		// Heartbeats are handled here, so they never reach StreamData.parse or the message log.
		if( KeepAliveHandler.isRequest((byte[]) data) )
		{
			session.write(KeepAliveHandler.getResponse());
			return;
		}
		else if( KeepAliveHandler.isResponse((byte[]) data) )
		{
			return;
		}
		
		Logger.log(RemoteDataSocketServer.SERVER_NAME + " 收到消息，session[" + session.getId() + "]", LOG_DIR);
		try
		{
			// Parse and dispatch errors are logged and swallowed, so one bad frame does not close
			// the session.
			parseData(session, StreamData.parse((byte[]) data));
		}catch(Exception e)
		{
			Logger.printStackTrace(RemoteDataSocketServer.SERVER_NAME + " 解析异常，session[" + session.getId() + "]，" + e.getMessage(), e, LOG_DIR);
		}
	}
	
	@Override
	public void messageSent(IoSession session, Object data) throws Exception
	{
		byte[] bytes = (byte[]) data;
		if( KeepAliveHandler.isRequest(bytes) || KeepAliveHandler.isResponse(bytes) )
			return;
		
		Logger.log(RemoteDataSocketServer.SERVER_NAME + " 发送数据，session[" + session.getId() + "]", LOG_DIR);
	}
	
	@Override
	public void inputClosed(IoSession session) throws Exception
	{
		Logger.log(RemoteDataSocketServer.SERVER_NAME + " 输入已关闭，session[" + session.getId() + "]", LOG_DIR);
		session.closeNow();
	}
	
	@Override
	public void event(IoSession session, FilterEvent event) throws Exception
	{
	}
	
	private void parseData(IoSession session, StreamDataStruct dataStruct)
	{
		String action = dataStruct.getAction();
		if( "regist".equals(action) )
		{
			regist(session, dataStruct.getParams());
		}
		else if( "response".equals(action) )
		{
			response(dataStruct);
		}
		else
		{
			// Any other action is treated as a request and is accepted only from a session
			// registered as a promoter. The promoter's registered appCode, not anything in the
			// frame, picks the executor group.
			SessionStruct promoter = findSession(promoterSessions, session.getId());
			if( promoter != null )
				request(session, promoter.getAppCode(), dataStruct);
			else
				Logger.log("sessionId[" + session.getId() + "] 不是已注册的发起器，忽略 action[" + action + "]", LOG_DIR);
		}
	}
	
	/**
	 * 注册会话：type 为 promoter 时注册为发起器，否则为执行器
	 */
	private void regist(IoSession session, MapValue params)
	{
		if( params == null || StringUtil.isEmpty(params.getString("appCode")) || StringUtil.isEmpty(params.getString("clientId")) )
		{
			Logger.log("appCode 或 clientId 为空", LOG_DIR);
			return;
		}
		String appCode = params.getString("appCode");
		String clientId = params.getString("clientId");
		String type = params.getString("type");
		// Any type other than "promoter", including none, registers an executor.
		Map<String, List<SessionStruct>> map = "promoter".equals(type) ? promoterSessions : executorSessions;
		// computeIfAbsent on the ConcurrentHashMap creates each appCode's list only once, even
		// under concurrent registrations.
		List<SessionStruct> list = map.computeIfAbsent(appCode, key -> new CopyOnWriteArrayList<SessionStruct>());
		// Locking the list makes the duplicate clientId check and the add a single step against
		// other regist calls. For example, a second registration of clientId c1 under appCode a
		// gets a registBack failure while the first entry stays.
		synchronized( list )
		{
			for(SessionStruct item : list)
			{
				if( clientId.equals(item.getClientId()) )
				{
					reply(session, "registBack", null, "appCode[" + appCode + "] clientId[" + clientId + "] 注册失败，可能已存在");
					return;
				}
			}
			SessionStruct item = new SessionStruct();
			item.setAppCode(appCode);
			item.setClientId(clientId);
			item.setSession(session);
			list.add(item);
		}
		Logger.log("sessionId[" + session.getId() + "]appCode[" + appCode + "]clientId[" + clientId + "]type[" + type + "] 注册成功", LOG_DIR);
	}
	
	/**
	 * 把发起器的请求转给一个空闲的执行器，没有执行器时立即回复失败
	 */
	private void request(IoSession session, String appCode, StreamDataStruct dataStruct)
	{
		// A request without a messageId gets a 16-character one here. The forwarded frame carries
		// it, so the executor's response can be matched.
		String messageId = dataStruct.getMessageId();
		if( StringUtil.isEmpty(messageId) )
		{
			messageId = StringUtil.gid16();
			dataStruct.setMessageId(messageId);
		}
		SessionStruct executor = getFreeExecutor(appCode);
		if( executor == null )
		{
			// The failure reply uses action "response" and the same messageId, so the promoter
			// receives it like an executor's answer, with code 0.
			reply(session, "response", messageId, "appCode[" + appCode + "] 当前无可用执行器");
			return;
		}
		// Both entries are keyed by messageId; response consults promoters to route the answer
		// back.
		callbacks.put(messageId, null);
		promoters.put(messageId, session);
		try
		{
			// The busy flag is set only for the duration of the write call and is cleared in
			// finally, even when write throws.
			executor.setBusy(true);
			executor.getSession().write(StreamData.build(dataStruct));
		}finally
		{
			executor.setBusy(false);
		}
	}
	
	/**
	 * 执行器的回复：交回发起此消息的发起器
	 */
	private void response(StreamDataStruct dataStruct)
	{
		String messageId = dataStruct.getMessageId();
		// The remove call makes each messageId deliverable once; a repeated or unknown response
		// finds nothing and is only logged.
		IoSession promoter = messageId == null ? null : promoters.remove(messageId);
		if( promoter == null )
		{
			Logger.log("messageId[" + messageId + "] 没有等待回复的发起器", LOG_DIR);
			return;
		}
		// The parsed status is held in callbacks while the frame is written to the promoter, and
		// removed once the write returns.
		callbacks.put(messageId, StatuscodeMap.parse(dataStruct.getStringData()));
		promoter.write(StreamData.build(dataStruct));
		callbacks.remove(messageId);
	}
	
	private static void reply(IoSession session, String action, String messageId, String description)
	{
		// Failure replies always carry code 0, with the description sent as JSON data.
		StatuscodeMap sm = new StatuscodeMap();
		sm.setCode(0);
		sm.setDescription(description);
		StreamDataStruct dataStruct = new StreamDataStruct();
		dataStruct.setAction(action);
		dataStruct.setMessageId(messageId);
		dataStruct.setData(sm.toJson());
		session.write(StreamData.build(dataStruct));
	}
	
	/**
	 * Returns the first executor, in registration order, that is not busy, is connected and is not
	 * closing; returns null when the appCode has none.
	 */
	private static SessionStruct getFreeExecutor(String appCode)
	{
		List<SessionStruct> list = executorSessions.get(appCode);
		if( list != null )
		{
			for(SessionStruct item : list)
			{
				IoSession session = item.getSession();
				if( !item.isBusy() && session.isConnected() && !session.isClosing() )
					return item;
			}
		}
		return null;
	}
	
	/**
	 * Does a linear scan over every appCode list, matching on MINA's session id.
	 */
	private static SessionStruct findSession(Map<String, List<SessionStruct>> map, long sessionId)
	{
		for(List<SessionStruct> list : map.values())
		{
			for(SessionStruct item : list)
			{
				if( item.getSession().getId() == sessionId )
					return item;
			}
		}
		return null;
	}
	
	private static void removeSession(long sessionId)
	{
		for(List<SessionStruct> list : executorSessions.values())
			list.removeIf(item -> item.getSession().getId() == sessionId);
		for(List<SessionStruct> list : promoterSessions.values())
			list.removeIf(item -> item.getSession().getId() == sessionId);
	}
	
	/**
	 * 启动心跳检测
	 */
	public static synchronized void startHeartBeat()
	{
		// Cancelling any earlier timer first means repeated calls leave exactly one timer running.
		stopHeartBeat();
		heartBeatTimer = new Timer();
		// The first run comes after 15 seconds, then every 15 seconds (15 * 1000 ms).
		heartBeatTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				heartBeat(executorSessions);
				heartBeat(promoterSessions);
			}
		}, HEART_BEAT_INTERVAL * 1000, HEART_BEAT_INTERVAL * 1000);
	}
	
	private static void heartBeat(Map<String, List<SessionStruct>> map)
	{
		for(List<SessionStruct> list : map.values())
		{
			for(SessionStruct item : list)
			{
				IoSession session = item.getSession();
				try
				{
					// Sessions that are no longer connected or active, or whose write throws, are
					// removed. The list iterator works on a snapshot, so removing during the loop
					// is allowed.
					if( !session.isConnected() || !session.isActive() )
						removeSession(session.getId());
					else
						session.write(KeepAliveHandler.getRequest());
				}catch(Exception e)
				{
					removeSession(session.getId());
				}
			}
		}
	}
	
	/**
	 * 停止心跳检测
	 */
	public static synchronized void stopHeartBeat()
	{
		if( heartBeatTimer != null )
		{
			heartBeatTimer.cancel();
			heartBeatTimer = null;
		}
	}
	
	/**
	 * These getters return the live shared maps, not copies.
	 */
	public static Map<String, List<SessionStruct>> getExecutorSessions()
	{
		return executorSessions;
	}
	
	public static Map<String, List<SessionStruct>> getPromoterSessions()
	{
		return promoterSessions;
	}
	
	public static Map<String, StatuscodeMap> getCallbacks()
	{
		return callbacks;
	}
}
