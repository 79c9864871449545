/*
 * Converts gimbal angle replies and compares angles. The two parse entry points take a 6-byte
 * reply, convert bytes 3 and 4 with PrefsHelper.bytesToInt, and return 0 for any other length.
 * angleDelta gives the signed shortest turn between two degree values.
 */
package com.torrodor.gimbal;

import com.torrodor.lib.PrefsHelper;

public final class AngleUtil {

    public static int parseDegreeFirst(byte[] data) {
        return parseDegree(data);
    }

    public static int parseDegreeSecond(byte[] data) {
        return parseDegree(data);
    }

    /**
     * Only a 6-byte array is parsed. Any other length, including empty, returns 0, so callers
     * cannot tell a zero angle from a rejected reply.
     */
    private static int parseDegree(byte[] data) {
        int parsedDegree = 0;

        if (data.length == 6) {
            final byte[] prfData = new byte[]{data[3], data[4]};
            final StringBuilder stringBuilder = new StringBuilder(prfData.length);

            for (byte byteChar : prfData) {
                stringBuilder.append(String.format("%02X ", byteChar));
            }

            parsedDegree = PrefsHelper.bytesToInt(prfData);

            new StringBuilder("mikaParseDegree:").append((Object) stringBuilder).append(" result:").append(parsedDegree);
        }

        return parsedDegree;
    }

    /**
     * Java's % keeps the dividend's sign, so diff starts in (-360, 360) and is then folded into
     * [-180, 180]. From 350 to 10: -340 becomes +20. From 10 to 350: 340 becomes -20.
     */
    public static int angleDelta(int from, int to) {
        int diff = (to - from) % 360;

        if (diff > 180) {
            diff -= 360;
        } else if (diff < -180) {
            diff += 360;
        }

        return diff;
    }

}
