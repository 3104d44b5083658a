/*
 * Reads and writes a 4-byte big-endian int at a byte offset by wrapping the array in a ByteBuffer.
 */
package Util;

import java.nio.ByteBuffer;

/**
 * Byte buffer helpers: 4-byte big-endian ints.
 */
public class Butil {
    public static int readInt (byte[] buf, int off) {
        return ByteBuffer.wrap (buf).getInt (off);
    }

    public static void writeInt (byte[] buf, int off, int v) {
        ByteBuffer.wrap (buf).putInt (off, v);
    }
}
