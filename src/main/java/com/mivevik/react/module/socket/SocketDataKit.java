package com.mivevik.react.module.socket;

/**
 * Converts ints to and from the four big-endian (network order) bytes used in socket frames.
 */
public class SocketDataKit {

    /**
     * Reads four bytes from offset, most significant first: 00 00 AB BC gives 0xABBC.
     */
    public static int bytesToInt(byte[] bytes, int offset) {
        // The & 0xFF masks stop sign extension; byte 0xAB would otherwise widen to 0xFFFFFFAB.
        // offset must leave four bytes.
        return (bytes[offset] & 0xFF) << 24
            | (bytes[offset + 1] & 0xFF) << 16
            | (bytes[offset + 2] & 0xFF) << 8
            | (bytes[offset + 3] & 0xFF);
    }

    /**
     * For example, 0xABBC becomes 00 00 AB BC.
     */
    public static byte[] intToBytes(int i) {
        byte[] b = new byte[4];
        b[0] = (byte) (i >> 24 & 255);
        b[1] = (byte) (i >> 16 & 255);
        b[2] = (byte) (i >> 8 & 255);
        b[3] = (byte) (i >> 0 & 255);
        return b;
    }
}
