/*
 * Plain settings holder read by BaseSocketClient: where to connect, how many connections to open
 * and how long to wait between reconnects. All times are in seconds, because BaseSocketClient
 * schedules its retries with TimeUnit.SECONDS. Nothing here is validated, so a maxConnections
 * below minConnections is taken as given.
 */
package com.yy.service.socket.client;

import com.yy.callback.CallbackInterface;

/**
 * 服务器的相关配置
 */
public class BaseSocketClientConfig
{
	/**
	 * 日志输出的目录
	 */
	private String logDir = "baseSocket";
	
	/**
	 * 服务的地址
	 */
	private String host = "127.0.0.1";
	
	/**
	 * 服务的端口
	 */
	private int port = 3001;
	
	/**
	 * 最小的并发链接数
	 */
	private int minConnections = 1;
	
	/**
	 * 最大并发链接数
	 */
	private int maxConnections = 1;
	
	/**
	 * 网络断开后重新连接的时间(秒)
	 */
	private int reconnectTime = 5;
	
	/**
	 * 多次重连失败后再次链接的间隔
	 */
	private int hopelessReconnectionTime = 1800;
	
	/**
	 * 达到此次链接次数后，将按照 hopelessReconnectionTime 的时间进行
	 * 再次链接
	 */
	private int maxReconnectionTimes = 100;
	
	/**
	 * 连接时的参数
	 */
	private String appCode;
	
	/**
	 * clientId 的回调
	 */
	private CallbackInterface<String, Void> clientIdCallback;

	/**
	 * 获取日志目录
	 * @return logDir 
	 */
	public String getLogDir() 
	{
		// Passed as the log category on every BaseSocketClient log line.
		return logDir;
	}

	/** 
	 * 设置日志目录
	 * @param logDir the logDir to set 
	 */
	public void setLogDir(String logDir) 
	{
		this.logDir = logDir;
	}
	
	/**
	 * 获取主机
	 * @return host 
	 */
	public String getHost() 
	{
		return host;
	}

	/** 
	 * 设置主机
	 * @param host the host to set 
	 */
	public void setHost(String host) 
	{
		this.host = host;
	}

	/**
	 * 获取端口
	 * @return port 
	 */
	public int getPort() 
	{
		return port;
	}

	/** 
	 * 设置端口
	 * @param port the port to set 
	 */
	public void setPort(int port) 
	{
		this.port = port;
	}
	
	/**
	 * 获取最小连接数
	 * @return minConnections 
	 */
	public int getMinConnections() 
	{
		// BaseSocketClient opens exactly this many connection threads on each start.
		return minConnections;
	}
	
	/** 
	 * 设置最小连接数
	 * @param minConnections the minConnections to set 
	 */
	public void setMinConnections(int minConnections) 
	{
		this.minConnections = minConnections;
	}

	/**
	 * 获取最大连接数
	 * @return maxConnections 
	 */
	public int getMaxConnections() 
	{
		// Upper bound for adding connection threads: getSession adds one only while the count is
		// below this, so with the defaults of 1 and 1 no extra connection is ever added.
		return maxConnections;
	}

	/** 
	 * 设置最大连接数
	 * @param maxConnections the maxConnections to set 
	 */
	public void setMaxConnections(int maxConnections) 
	{
		this.maxConnections = maxConnections;
	}

	/**
	 * 获取网络断开后重新连接的时间
	 * @return reconnectTime 
	 */
	public int getReconnectTime() 
	{
		// Delay before each retry while the client's shared retry counter is below
		// maxReconnectionTimes.
		return reconnectTime;
	}

	/** 
	 * 设置网络断开后重新连接的时间
	 * @param reconnectTime the reconnectTime to set 
	 */
	public void setReconnectTime(int reconnectTime) 
	{
		this.reconnectTime = reconnectTime;
	}

	/**
	 * 获取多次重连失败后再次链接的间隔
	 * @return hopelessReconnectionTime 
	 */
	public int getHopelessReconnectionTime() 
	{
		// Delay used once retries reach maxReconnectionTimes; with the defaults that is 1800
		// seconds, thirty minutes, after the 100th failed retry.
		return hopelessReconnectionTime;
	}

	/** 
	 * 设置多次重连失败后再次链接的间隔
	 * @param hopelessReconnectionTime the hopelessReconnectionTime to set 
	 */
	public void setHopelessReconnectionTime(int hopelessReconnectionTime) 
	{
		this.hopelessReconnectionTime = hopelessReconnectionTime;
	}

	/**
	 * 获取改用 hopelessReconnectionTime 间隔前的重连次数
	 * @return maxReconnectionTimes 
	 */
	public int getMaxReconnectionTimes() 
	{
		// Threshold compared with the client's retry counter, which every successful connect
		// resets to zero.
		return maxReconnectionTimes;
	}

	/** 
	 * 设置改用 hopelessReconnectionTime 间隔前的重连次数
	 * @param maxReconnectionTimes the maxReconnectionTimes to set 
	 */
	public void setMaxReconnectionTimes(int maxReconnectionTimes) 
	{
		this.maxReconnectionTimes = maxReconnectionTimes;
	}

	/**
	 * 获取appCode
	 * @return appCode 
	 */
	public String getAppCode()
	{
		return appCode;
	}

	/** 
	 * 设置appCode
	 * @param appCode the appCode to set 
	 */
	public void setAppCode(String appCode)
	{
		this.appCode = appCode;
	}

	public CallbackInterface<String, Void> getClientIdCallback()
	{
		return clientIdCallback;
	}

	public void setClientIdCallback(CallbackInterface<String, Void> clientIdCallback)
	{
		this.clientIdCallback = clientIdCallback;
	}
	
}
