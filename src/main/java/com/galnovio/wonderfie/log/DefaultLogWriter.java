package com.galnovio.wonderfie.log;

/**
 * The writer AppLog starts with.
 */
public class DefaultLogWriter implements LogWriter {
}
