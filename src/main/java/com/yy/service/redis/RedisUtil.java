/*
 * Holds one static Jedis connection pool for the whole process. Every init overload ends in the
 * three-argument form, which builds a new pool that tests each connection before lending it.
 * getResource borrows from that pool, first running a default init if none has succeeded yet.
 * returnResource gives the connection back by closing it.
 */
package com.yy.service.redis;

import com.yy.log.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
* Redis 连接池工具类
*/
public final class RedisUtil
{
	public static final int			DEFAULT_PORT = 6379;
	
	private static String 			host = "127.0.0.1";
	
	private static int 				port = DEFAULT_PORT;
	
	/**
	 * Timeout handed to JedisPool, in milliseconds, so 10000 is ten seconds.
	 */
	private static int 				TIMEOUT = 10000;
	
	private static boolean			inited = false;
	
	private static JedisPool		jedisPool = null;
	
	/**
	* 使用默认主机初始化 Redis
	*/
	public void init()
	{
		init(host);
	}
	
	/**
	 * 初始化Redist
	 * @param host
	 */
	public void init(String host)
	{
		init(host, port, null);
	}
	
	/**
	 * 初始化Redist
	 * @param host
	 * @param port
	 */
	public void init(String host, int port)
	{
		init(host, port, null);
	}
	
	/**
	 * 初始化 Redis
	 * @param host
	 * @param auth
	 */
	public void init(String host, String auth)
	{
		init(host, port, auth);
	}
	
	/**
	 * 初始化Redis
	 * @param host
	 * @param port
	 * @param auth
	 */
	public void init(String host, int port, String auth)
	{
		try
		{
			JedisPoolConfig config = new JedisPoolConfig();
        	config.setTestOnBorrow(true);
        	
			jedisPool = new JedisPool(config, host, port, TIMEOUT, auth);
			// inited is set only after the pool is built, so a failed init makes the next
			// getResource try again with the default host and port.
			inited = true;
		}catch(Exception e)
		{
			Logger.printStackTrace(e);
		}
	}
	
	/**
	 * 获取连接池
	 */
	public static JedisPool getPool()
	{
		return jedisPool;
	}
	
	/**
	 * 检查Jedis 是否已启用
	 * @return
	 */
	public static boolean isEnabled()
	{
		if( jedisPool != null && !jedisPool.isClosed() )
			return true;
		else
			return false;
	}
	
	/**
	 * 获取连接
	 * @return
	 */
	public static synchronized Jedis getResource()
	{
		try
		{
			if( inited == false )
				new RedisUtil().init();
			
			if( jedisPool == null )
			{
				// 说明 Redist 尚未初始化成功
				return null;
			}
			// Returns null rather than throwing, both when no pool exists and when borrowing
			// fails, so callers must check for null.
			return jedisPool.getResource();
			
		}catch(Exception e)
		{
			// 获取 Redist 实例失败
			Logger.printStackTrace("获取 Redist 实例失败", e);
			return null;
		}
	}
	
	/**
	 * 释放一个 Jedis 实例
	 * @param jedis
	 */
	public static synchronized void returnResource(Jedis jedis)
	{
		if( jedis != null )
		{
			jedis.close();
		}
	}
}
