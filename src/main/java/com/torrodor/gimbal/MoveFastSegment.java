package com.torrodor.gimbal;

/**
 * One stop of a move-fast sweep: the two axis angles the dock reports, and the seconds the move
 * to this stop takes (0 moves there directly).
 */
public final class MoveFastSegment {
    public int firstAngle;
    public int secondAngle;
    public int duration;
}
