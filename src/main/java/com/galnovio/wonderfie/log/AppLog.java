/*
 * Static logging front end: each call checks WFApp's debug flag before building the message, so no
 * message string is built when debug is off.
 */
package com.galnovio.wonderfie.log;

import com.galnovio.wonderfie.WFApp;

/**
 * Each level goes to the logger at that level, tagged "hv", and only when the app reports debug
 * mode.
 */
public final class AppLog {
	/**
	 * Shared by every level method; all output goes to this one writer.
	 */
	private static LogWriter logger = new DefaultLogWriter();
	private static String tag = "hv";

	public static void info (Class<? extends Object> clazz, String message) {
		if (WFApp.getInstance().isDebug())
			logger.info(tag, buildMessage(clazz, message));
	}

	public static void debug (Class<? extends Object> clazz, String message) {
		if (WFApp.getInstance().isDebug())
			logger.debug(tag, buildMessage(clazz, message));
	}

	public static void warn (Class<? extends Object> clazz, String message) {
		if (WFApp.getInstance().isDebug())
			logger.warn(tag, buildMessage(clazz, message));
	}

	public static void error (Class<? extends Object> clazz, String message) {
		if (WFApp.getInstance().isDebug())
			logger.error(tag, buildMessage(clazz, message));
	}

	public static void verbose (Class<? extends Object> clazz, String message) {
		if (WFApp.getInstance().isDebug())
			logger.verbose(tag, buildMessage(clazz, message));
	}

	/**
	 * Stack index 2 is the caller of the level method: frame 0 is buildMessage and frame 1 is
	 * info, debug and so on. For example, com.x.Foo logging "hi" from load() gives "[Foo:load] :
	 * hi".
	 */
	private static String buildMessage (Class<? extends Object> clazz, String message) {
		return "[" + clazz.getName().substring(clazz.getName().lastIndexOf('.') + 1) + ":" +
			new Exception().getStackTrace()[2].getMethodName() + "] : " + message;
	}
}
