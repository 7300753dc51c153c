/*
 * Settings for a socket server, with defaults of log name "baseSocket", port 3001, at most 100
 * connections and a heartbeat every 15 seconds. SocketExample replaces only the port, using 3101.
 * The setters do no range checks.
 */
package com.yy.service.socket.server;

/**
 * 服务器的相关配置
 */
public class BaseSocketServerConfig
{
	/**
	 * 日志输出的目录
	 */
	private String logDir = "baseSocket";
	
	/**
	 * 服务的端口
	 */
	private int port = 3001;
	
	/**
	 * 最大连接数
	 */
	private int maxConnections = 100;
	
	/**
	 * 心跳检测的间隔(秒)
	 */
	private int heartBeatInterval = 15;

	public String getLogDir()
	{
		return logDir;
	}

	public void setLogDir(String logDir)
	{
		this.logDir = logDir;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getMaxConnections()
	{
		return maxConnections;
	}

	public void setMaxConnections(int maxConnections)
	{
		this.maxConnections = maxConnections;
	}

	public int getHeartBeatInterval()
	{
		return heartBeatInterval;
	}

	public void setHeartBeatInterval(int heartBeatInterval)
	{
		this.heartBeatInterval = heartBeatInterval;
	}
}
