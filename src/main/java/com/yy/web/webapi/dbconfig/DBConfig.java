/*
 * Loads the properties once through WebConfig.load when the class initializes, then serves them by
 * key; an unknown key gives null.
 */
package com.yy.web.webapi.dbconfig;

import com.yy.web.config.WebConfig;

import java.util.Properties;

/**
 * 数据库端的配置，读自 classpath 上的 dbconfig.properties
 */
public class DBConfig {
	private static final Properties config = WebConfig.load("dbconfig.properties");

	public static String getValue(String name) {
		return config.getProperty(name);
	}
}
