/*
 * Handles MINA session events for a socket server: keep-alive frames are answered or ignored,
 * other byte frames are parsed into StreamDataStruct, "regist" frames bind the session to an
 * appCode and clientId, and other frames go to the server's onMessageCallback. An outgoing send
 * writes a frame and, when a callback is given, polls for a "response" frame with the same
 * messageId for up to about 60 seconds. pendingMessages records which session each awaited message
 * was written to, callbacks holds replies as they arrive, and failedMessageIds keeps ids whose
 * wait timed out. startHeartBeat runs a Timer that sends keep-alive requests to registered
 * sessions and removes dead ones.
 */
package com.yy.service.socket.server;

import com.yy.callback.CallbackInterface;
import com.yy.log.Logger;
import com.yy.remotedata.server.KeepAliveHandler;
import com.yy.remotedata.SessionStruct;
import com.yy.statuscode.StatuscodeMap;
import com.yy.streamdata.socket.StreamData;
import com.yy.streamdata.socket.StreamDataStruct;
import com.yy.util.MapValue;
import com.yy.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.FilterEvent;

/**
 * Socket 服务处理器
 */
public class BaseSocketServerHandler extends IoFilterAdapter implements IoHandler {
    private BaseSocketServer socketServer;

    /**
     * Reply status per messageId; response stores entries on the I/O thread and the waiting
     * sendHandler loop removes them when it picks them up.
     */
    private volatile Map<String, StatuscodeMap> callbacks = new ConcurrentHashMap<>();
    /**
     * Ids whose wait timed out; a late reply removes its id here instead of being stored in
     * callbacks.
     */
    private volatile List<String> failedMessageIds = Collections.synchronizedList(new ArrayList<>());
    /**
     * Maps a messageId to the id of the session it was written to, only while a sender with a
     * callback is waiting; used to reject replies arriving on another session.
     */
    private final Map<String, Long> pendingMessages = new ConcurrentHashMap<>();

    private Timer heartBeatTimer;

    public BaseSocketServerHandler(BaseSocketServer server) {
        this.socketServer = server;
    }

    @Override
    public void sessionCreated(IoSession session) throws Exception {
        Logger.log(getServiceName() + " 新建一个会话，session[" + session.getId() + "]", getLogDir());
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        int max = getSocketServer().getConfig().getMaxConnections();
        // The limit is checked after the session is already open, so an over-limit client is
        // accepted and then closed at once; with max 100 and 100 connected, the 101st is closed.
        if(socketServer.getConnectedNum() >= max) {
            Logger.log(getServiceName() + " 会话连接数已达 " + max + " 上限", getLogDir());
            session.closeNow();
            return;
        }

        Logger.log(getServiceName() + " 成功打开新会话，session[" + session.getId() + "]", getLogDir());
    }

    @Override
    public void sessionClosed(IoSession session) {
        long sessionId = session.getId();
        Logger.log(getServiceName() + " 连接会话关闭，session[" + sessionId + "]", getLogDir());
        // Drops the session from the server's registry so later sends can no longer pick it.
        socketServer.removeSession(sessionId);
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        Logger.log(getServiceName() + " 空闲，session[" + session.getId() + "]", getLogDir());
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable throwable) throws Exception {
        Logger.log(getServiceName() + " 信息传递异常，session[" + session.getId() + "]，" + throwable.getMessage(), getLogDir());
        // Any I/O or handler exception closes the connection immediately.
        session.closeNow();
    }

    @Override
    public void messageReceived(IoSession session, Object data) throws Exception {
        // Keep-alive frames are handled here and never reach StreamData.parse; the cast relies on
        // the decoder delivering byte[] messages.
        if(KeepAliveHandler.isRequest((byte[]) data)) {
            session.write(KeepAliveHandler.getResponse());
            return;

        } else if(KeepAliveHandler.isResponse((byte[]) data)) {
            return;
        }

        long sessionId = session.getId();
        Logger.log(getServiceName() + " 收到消息，session[" + sessionId + "]", getLogDir());
        try {
            // Parse or handling failures are logged and swallowed, so one bad frame does not close
            // the session.
            parseData(session, StreamData.parse((byte[]) data));

        } catch (Exception e) {
            Logger.printStackTrace(getServiceName() + " 解析异常，session[" + session.getId() + "]，" + e.getMessage(), e, getLogDir());
        }
    }

    @Override
    public void messageSent(IoSession session, Object data) throws Exception {
        byte[] bytes = (byte[]) data;
        // Keep-alive writes return early to keep heartbeat traffic out of the log.
        if(KeepAliveHandler.isRequest(bytes) || KeepAliveHandler.isResponse(bytes)) {
            return;
        }

        Logger.log(getServiceName() + " 发送数据，session[" + session.getId() + "]", getLogDir());
    }

    @Override
    public void inputClosed(IoSession session) throws Exception {
        Logger.log(getServiceName() + " 输入已关闭，session[" + session.getId() + "]", getLogDir());
        session.closeNow();
    }

    @Override
    public void event(IoSession session, FilterEvent event) throws Exception {
    }

    /**
     * Routes by action: "regist" binds this session, "response" completes a waiting send, any
     * other action goes to onMessageCallback; a null struct is only logged.
     */
    private void parseData(IoSession session, StreamDataStruct dataStruct) {
        if(dataStruct != null) {
            String action = dataStruct.getAction();
            if(action.equals("regist")) {
                MapValue params = dataStruct.getParams();
                if(params != null) {
                    String appCode = params.getString("appCode");
                    String clientId = params.getString("clientId");
                    if(!StringUtil.isEmpty(appCode) && !StringUtil.isEmpty(clientId)) {
                        // Registration needs both params non-empty and addSession to accept the
                        // pair; on success the regist message is also passed to onMessageCallback,
                        // on failure a registBack with code 0 is written back.
                        if(socketServer.addSession(appCode, clientId, session)) {
                            Logger.log("sessionId[" + session.getId() + "]appCode[" + appCode + "]clientId[" + clientId + "] 注册成功");
                            CallbackInterface<Void, StreamDataStruct> callback = getSocketServer().onMessageCallback;
                            if(callback != null) {
                                callback.todo(dataStruct);
                            }
                        } else {
                            replyRegistFailedData(appCode, clientId, session);
                        }
                    } else {
                        Logger.log("appCode 或 clientId 为空", getLogDir());
                    }
                } else {
                    Logger.log("Session params 数据为空", getLogDir());
                }

            } else if(action.equals("response")) {
                String messageId = dataStruct.getMessageId();
                Long ownerSessionId = messageId == null ? null : pendingMessages.get(messageId);
                // A reply is accepted when no waiter owns its id or when it arrives on the owning
                // session; e.g. an id pending for session 7 that arrives on session 9 is logged
                // and dropped.
                if(ownerSessionId == null || ownerSessionId.longValue() == session.getId()) {
                    response(dataStruct);
                } else {
                    Logger.log("sessionId[" + session.getId() + "] messageId[" + messageId + "] 回复会话不匹配", getLogDir());
                }
            } else {
                CallbackInterface<Void, StreamDataStruct> callback = getSocketServer().onMessageCallback;
                if(callback != null) {
                    callback.todo(dataStruct);
                }
            }

        } else {
            Logger.log("sessionId[" + session.getId() + "] 收到一个无效数据", getLogDir());
        }
    }

    /**
     * 回复注册失败信息
     *
     * @param appCode   客户端标识
     * @param clientId  客户端设备 ID
     * @param session   当前连接会话
     */
    private void replyRegistFailedData(String appCode, String clientId, IoSession session) {
        // The pair is not registered, so the current session is wrapped directly rather than
        // looked up through getAvailableSession.
        SessionStruct sessionStruct = new SessionStruct();
        sessionStruct.setAppCode(appCode);
        sessionStruct.setClientId(clientId);
        sessionStruct.setSession(session);

        StatuscodeMap sm = new StatuscodeMap();
        sm.setCode(0);
        sm.setDescription("appCode[" + appCode + "] clientId[" + clientId + "] 注册失败，可能已存在");

        StreamDataStruct baseData = new StreamDataStruct();
        baseData.setAction("registBack");
        baseData.setData(sm.toJson());

        // No callback is given, so nothing is put in pendingMessages and the method returns right
        // after the write.
        sendHandler(sessionStruct, baseData, null);
    }

    /**
     * 往客户端发送数据
     *
     * @param appCode   客户端标识
     * @param clientId  客户端设备 ID
     * @param dataStruct 数据实体
     * @param callback  回调
     */
    void send(final String appCode, final String clientId, final StreamDataStruct dataStruct, final CallbackInterface<Void, Object> callback, boolean sync) {
        // With sync false the whole send, including up to about a minute of waiting for a reply,
        // runs on a new thread; the caller returns at once and the callback fires on that thread.
        if(sync) {
            sendHandler(appCode, clientId, dataStruct, callback);

        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendHandler(appCode, clientId, dataStruct, callback);
                }
            }).start();
        }
    }

    void sendHandler(String appCode, String clientId, StreamDataStruct dataStruct, CallbackInterface<Void, Object> callback) {
        // A null result means no usable session and ends up as a "no available session" status for
        // the callback.
        SessionStruct sessionStruct = socketServer.getAvailableSession(appCode, clientId, 60, 1000);
        sendHandler(sessionStruct, dataStruct, callback);
    }

    void sendHandler(SessionStruct sessionStruct, StreamDataStruct dataStruct, CallbackInterface<Void, Object> callback) {
        StatuscodeMap sm = new StatuscodeMap();
        if(sessionStruct != null) {
            String messageId = dataStruct.getMessageId();
            // A caller-supplied messageId is kept so replies can be matched; otherwise a generated
            // one is set on the struct before the frame is built.
            if(StringUtil.isEmpty(messageId)) {
                messageId = StringUtil.gid16();
            }
            dataStruct.setMessageId(messageId);

            if(callback != null && sessionStruct.getSession() != null) {
                // Recorded before the write so a reply that arrives immediately is already
                // recognised as pending by response.
                pendingMessages.put(messageId, sessionStruct.getSession().getId());
            }

            byte[] byteData = StreamData.build(dataStruct);
            boolean written = false;
            try {
                // busy is set only around the write call and is cleared in finally even if the
                // write throws.
                sessionStruct.setBusy(true);
                sessionStruct.getSession().write(byteData);
                written = true;

            } catch (Exception e) {
                Logger.log(getServiceName() + "发送失败，" + dataStruct, getLogDir());
                pendingMessages.remove(messageId);
                sm.setDescription(getServiceName() + "发送失败");
            } finally {
                sessionStruct.setBusy(false);
            }

            // A failed write is reported to the callback at once, without waiting for a reply.
            if(callback != null && written) {
                // Polls callbacks once per second until the reply appears or more than 60000 ms
                // have passed, so the wait lasts at most about 61 seconds; exceptions inside the
                // loop are logged and polling goes on.
                long date = new Date().getTime();
                boolean isTimeout = false;
                while (true) {
                    try {
                        sm = callbacks.get(messageId);
                        if(sm != null) {
                            callbacks.remove(messageId);
                            break;
                        }

                        if((new Date().getTime() - date) > 60000) {
                            isTimeout = true;
                            break;
                        }

                        Thread.sleep(1000);

                    } catch (Exception e) {
                        Logger.printStackTrace(e, getLogDir());
                    }
                }

                // Cleared in both outcomes so any later reply with this id falls into the
                // failedMessageIds branch of response.
                pendingMessages.remove(messageId);

                if(isTimeout) {
                    // Discards a reply stored between the last poll and the timeout check, then
                    // reports a timeout status and records the id as failed.
                    callbacks.remove(messageId);
                    sm = new StatuscodeMap();
                    sm.setDescription("messageId[" + messageId + "] 等待返回超时");
                    failedMessageIds.add(messageId);
                }
            }

        } else {
            sm.setDescription("当前无可用连接会话");
        }

        // Every path hands the callback a StatuscodeMap: the parsed reply, or a map carrying only
        // a description for write failure, timeout or no session.
        if(callback != null) {
            callback.todo(sm);
        }
    }

    private void response(StreamDataStruct dataStruct) {
        String messageId = dataStruct.getMessageId();
        // The reply payload is the frame's string data parsed as a StatuscodeMap.
        StatuscodeMap sm = StatuscodeMap.parse(dataStruct.getStringData());

        // Stored only while a sender is still waiting; otherwise the id is removed from
        // failedMessageIds, which does nothing when it is absent.
        if(messageId != null && pendingMessages.containsKey(messageId)) {
            callbacks.put(messageId, sm);
        } else {
            // Locking the list makes indexOf and remove one step against concurrent adds from
            // timed-out senders.
            synchronized (failedMessageIds) {
                int messageIdIndex = failedMessageIds.indexOf(messageId);
                if(messageIdIndex != -1) {
                    failedMessageIds.remove(messageIdIndex);
                }
            }
        }
    }

    /**
     * Returns the live map itself, so package callers see and change the same entries the wait
     * loop reads.
     */
    Map<String, StatuscodeMap> getCallbacks() {
        return callbacks;
    }

    /**
     * 启动心跳检测
     */
    public void startHeartBeat() {
        // Cancels any earlier timer so repeated calls leave only one heartbeat running.
        stopHeartBeat();

        BaseSocketServer socketServer = getSocketServer();
        int heartBeatInterval = socketServer.getConfig().getHeartBeatInterval();
        // A non-positive interval falls back to 15 seconds; the first run comes after one
        // interval, e.g. 15 gives a 15000 ms delay and period.
        if(heartBeatInterval <= 0) {
            heartBeatInterval = 15;
        }

        heartBeatTimer = new Timer();
        heartBeatTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                BaseSocketServer socketServer = getSocketServer();

                List<SessionStruct> list = socketServer.getSessionList(null);
                // Walks backwards so list.remove(i) does not shift the indexes still to be
                // visited.
                for(int i = list.size()-1; i >= 0; i--) {
                    SessionStruct item = list.get(i);
                    IoSession session = item.getSession();
                    if(session != null) {
                        long sessionId = session.getId();
                        try {
                            // Closed or inactive sessions, and any whose write throws, are removed
                            // from the server registry; live ones get a keep-alive request.
                            if(!session.isConnected() || !session.isActive()) {
                                socketServer.removeSession(sessionId);
                            } else {
                                session.write(KeepAliveHandler.getRequest());
                            }

                        } catch (Exception e) {
                            socketServer.removeSession(sessionId);
                        }
                    } else {
                        // Entries without an IoSession are removed from this list by index.
                        list.remove(i);
                    }
                }
            }

        }, heartBeatInterval * 1000, heartBeatInterval * 1000);
    }

    /**
     * 停止心跳检测
     */
    public void stopHeartBeat() {
        if(heartBeatTimer != null) {
            // Timer.cancel stops future runs; a run already in progress finishes first.
            heartBeatTimer.cancel();
            heartBeatTimer = null;
        }
    }

    BaseSocketServer getSocketServer() {
        return socketServer;
    }

    private String getServiceName() {
        return getSocketServer().getServiceName();
    }

    private String getLogDir() {
        return getSocketServer().getConfig().getLogDir();
    }
}
