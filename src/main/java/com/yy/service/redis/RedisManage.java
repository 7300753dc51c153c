/*
 * Reads the Redis host, port and stored password from DBConfig, filling in local defaults for
 * empty values, and passes them to RedisUtil.init.
 */
package com.yy.service.redis;

import com.yy.log.Logger;
import com.yy.util.NumberUtil;
import com.yy.util.StringUtil;
import com.yy.web.config.WebConfig;
import com.yy.web.webapi.dbconfig.DBConfig;

/**
 * Reids 管理类
 */
public class RedisManage
{
	/**
	 * 初始化
	 */
	public void init()
	{
		String host = StringUtil.unEmpty(DBConfig.getValue("redisHost"), "127.0.0.1");
		// An empty redisPort falls back to RedisUtil.DEFAULT_PORT as text, which is then parsed
		// back to a number.
		int port = NumberUtil.parseInt(StringUtil.unEmpty(DBConfig.getValue("redisPort"), String.valueOf(RedisUtil.DEFAULT_PORT)));
		// The stored redisAuth value is passed through WebConfig.dePassword before use.
		String auth = WebConfig.dePassword(DBConfig.getValue("redisAuth"));
		
		new RedisUtil().init(host, port, auth);
		Logger.log("Redis Manage 初始化完成");
	}
	
}
