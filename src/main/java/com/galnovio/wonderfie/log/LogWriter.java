package com.galnovio.wonderfie.log;

/**
 * Where AppLog's messages go, one method per level.
 */
public interface LogWriter {
	void info (String tag, String message);

	void debug (String tag, String message);

	void warn (String tag, String message);

	void error (String tag, String message);

	void verbose (String tag, String message);
}
