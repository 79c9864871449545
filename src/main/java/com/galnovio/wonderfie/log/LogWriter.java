package com.galnovio.wonderfie.log;

/**
 * Where AppLog's messages go.
 */
public interface LogWriter {
}
