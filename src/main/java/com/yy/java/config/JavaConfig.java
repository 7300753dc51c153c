/*
 * Returns null when the appCode system property is not set.
 */
package com.yy.java.config;

/**
 * Java 程序的配置：appCode 取自系统属性 appCode
 */
public class JavaConfig {
	public static String getAppCode() {
		return System.getProperty("appCode");
	}
}
