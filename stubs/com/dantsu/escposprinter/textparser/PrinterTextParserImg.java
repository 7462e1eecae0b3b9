// Small replacement for the ESC/POS printer library, written for this project.
package com.dantsu.escposprinter.textparser;

/**
 * Helpers for the image content of an {@code <img>} tag.
 */
public class PrinterTextParserImg {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Writes each byte as two upper-case hexadecimal characters, for example {0x1D, 0x0A} gives
     * "1D0A".
     */
    public static String bytesToHexadecimalString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[value >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[value & 0x0F];
        }
        return new String(chars);
    }
}
