package com.zalmefen.wellevex.utils;

import java.math.BigInteger;

/**
 * Conversions between bytes and hex strings, and of numbers to fixed-size bytes.
 */
public class ParserUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * @return the bytes as hex digits with no separators, e.g. {0x1E, 0xF1} gives "1EF1".
     */
    public static String parse(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * @return the bytes the hex string stands for, or null if it is not even-length hex.
     */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex == null || hex.length() % 2 != 0) return null;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = digit(hex.charAt(2 * i));
            int lo = digit(hex.charAt(2 * i + 1));
            if (hi < 0 || lo < 0) return null;
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    /**
     * @return the value as size unsigned big-endian bytes, without BigInteger's sign byte.
     */
    public static byte[] unsignedBytes(BigInteger value, int size) {
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[size];
        int n = Math.min(bytes.length, size);
        System.arraycopy(bytes, bytes.length - n, out, size - n, n);
        return out;
    }

    private static int digit(char c) {
        return c < 128 ? Character.digit(c, 16) : -1;
    }
}
