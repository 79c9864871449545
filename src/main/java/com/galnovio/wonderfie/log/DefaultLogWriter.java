package com.galnovio.wonderfie.log;

import android.util.Log;

/**
 * The writer AppLog starts with: the system log, at the same level.
 */
public class DefaultLogWriter implements LogWriter {
	public void info (String tag, String message) {
		Log.i(tag, message);
	}

	public void debug (String tag, String message) {
		Log.d(tag, message);
	}

	public void warn (String tag, String message) {
		Log.w(tag, message);
	}

	public void error (String tag, String message) {
		Log.e(tag, message);
	}

	public void verbose (String tag, String message) {
		Log.v(tag, message);
	}
}
