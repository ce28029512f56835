/*
 * Decodes bytes as US-ASCII; any byte above 0x7F becomes the replacement character U+FFFD.
 */
package com.ixreno.ble_fastcode.utils;

import java.nio.charset.StandardCharsets;

public class Util {
    /**
     * ASCII 字节转字符串
     */
    public static String ascii2String(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }
}
