package com.toolkit.common.util.hex;

/**
 * Hex text for logging and for comparing bytes. Every byte gives two upper-case digits, so
 * Integer.parseInt(toHex(b), 16) reads it back as 0..255.
 */
public final class HexUtil {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtil() {
    }

    public static String byteToHex(byte b) {
        return new String(new char[]{DIGITS[(b >> 4) & 0x0F], DIGITS[b & 0x0F]});
    }

    public static String toHex(byte b) {
        return byteToHex(b);
    }

    /**
     * length bytes from offset, with no separator, e.g. {0x12, 0xAB} gives "12AB".
     */
    public static String rangeToHex(byte[] bytes, int offset, int length) {
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            sb.append(byteToHex(bytes[i]));
        }
        return sb.toString();
    }

    /**
     * A null array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        return rangeToHex(bytes, 0, bytes.length);
    }
}
