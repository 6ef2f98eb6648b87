/*
 * Stand-in for the DU SDK's cipher of server data (not in the tree; the network's own cipher is not rebuilt): a
 * symmetric XOR of the data with the data key and the long key's bytes, so applying it twice gives the input back.
 */
package com.calvanor.nill;

public class CryptoUtils {
    public static long bytesToLong(byte[] bytes, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    public static byte[] decrypt(byte[] data, byte[] dataKey, long key) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ dataKey[i % dataKey.length] ^ (key >>> (8 * (i % 8))));
        }
        return out;
    }
}
