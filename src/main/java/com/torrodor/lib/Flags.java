/*
 * Process-wide static switches, all false at start and writable from any code.
 */
package com.torrodor.lib;

public final class Flags {
	
	public static boolean enablePhotoScale = false;
	public static boolean supportBlueHeadset = false;
	public static boolean oppositeGimbal = false;
}
