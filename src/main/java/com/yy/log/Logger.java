/*
 * Writes timestamped lines to standard output, tagged with a log name that defaults to "default".
 * The stack-trace variants first log a header line, using the message or else the exception text,
 * and then the trace.
 */
package com.yy.log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志输出：带时间的行写到标准输出，logDir 作为日志名显示在行上
 */
public class Logger {
	private static final String DEFAULT_LOG = "default";

	public static void log(String msg) {
		log(msg, DEFAULT_LOG);
	}

	public static synchronized void log(String msg, String logDir) {
		// A new formatter is made per call, because SimpleDateFormat keeps mutable state.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		System.out.println(time + " [" + logDir + "] " + msg);
	}

	public static void printStackTrace(Throwable e) {
		printStackTrace(null, e, DEFAULT_LOG);
	}

	public static void printStackTrace(Throwable e, String logDir) {
		printStackTrace(null, e, logDir);
	}

	public static void printStackTrace(String msg, Throwable e) {
		printStackTrace(msg, e, DEFAULT_LOG);
	}

	/**
	 * Synchronized on the class like log, which it re-enters, so the header line and the trace
	 * stay adjacent.
	 */
	public static synchronized void printStackTrace(String msg, Throwable e, String logDir) {
		log(msg == null ? String.valueOf(e) : msg, logDir);
		e.printStackTrace(System.out);
	}
}
