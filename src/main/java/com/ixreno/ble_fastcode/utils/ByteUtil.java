/*
 * Helper that assembles little-endian unsigned bytes into an int, such as 34 12 into 0x1234 =
 * 4660.
 */
package com.ixreno.ble_fastcode.utils;

public class ByteUtil {
    /**
     * 小端、无符号的 1 到 4 个字节转 int
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }
}
