package com.torrodor.lib;

/**
 * Process-wide mutable switches that all start false. They are read and written without
 * synchronization.
 */
public final class Flags {
	
	public static boolean flagOne = false;
	public static boolean flagTwo = false;
	public static boolean flagThree = false;
}
