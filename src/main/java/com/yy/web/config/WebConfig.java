/*
 * Loads webconfig.properties once, when the class is initialised, and serves lookups from it. A
 * missing or unreadable file is logged and leaves an empty set, so every getConfig call returns
 * null or its default.
 */
package com.yy.web.config;

import com.yy.log.Logger;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/**
 * Web 应用的配置，读自 classpath 上的 webconfig.properties
 */
public class WebConfig {
	private static final Properties config = load("webconfig.properties");

	public static String getConfig(String name) {
		return config.getProperty(name);
	}

	public static String getConfig(String name, String defaultValue) {
		return config.getProperty(name, defaultValue);
	}

	// 配置中的密码为 Base64 文本
	public static String dePassword(String value) {
		// Base64.getDecoder throws IllegalArgumentException on text that is not valid Base64.
		return value == null ? null : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
	}

	public static Properties load(String resource) {
		Properties properties = new Properties();
		try (InputStream in = WebConfig.class.getClassLoader().getResourceAsStream(resource)) {
			if (in != null) {
				// Reading through a UTF-8 reader keeps non-ASCII values intact, whereas
				// Properties.load on a raw stream assumes ISO-8859-1.
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} else {
				Logger.log("未找到配置文件 " + resource);
			}
		} catch (Exception e) {
			Logger.printStackTrace("读取配置文件 " + resource + " 失败", e);
		}
		return properties;
	}
}
