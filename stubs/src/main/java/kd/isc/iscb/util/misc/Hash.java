// Stand-in for the integration utility library: digests (MD5 hex) and short murmur3 names.
package kd.isc.iscb.util.misc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.isc.iscb.util.dt.i.Hex;

public final class Hash {
    private Hash() {
    }

    /** Lowercase hex MD5 of the UTF-8 text; null hashes like "". */
    public static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            return Hex.encode(d);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Murmur3 32-bit of the text as 8 hex chars. */
    public static String mur32(String text) {
        return String.format("%08x", murmur3(bytes(text), 0));
    }

    /** 64 bits (two murmur3 32-bit runs with different seeds) over the joined values, as 16 hex chars. */
    public static String mur16(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            sb.append(v).append('\u0001');
        }
        byte[] b = bytes(sb.toString());
        return String.format("%08x%08x", murmur3(b, 0), murmur3(b, 0x9747b28c));
    }

    private static byte[] bytes(String s) {
        return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
    }

    static int murmur3(byte[] data, int seed) {
        final int c1 = 0xcc9e2d51, c2 = 0x1b873593;
        int h = seed;
        int n = data.length & ~3;
        for (int i = 0; i < n; i += 4) {
            int k = (data[i] & 0xff) | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff) << 16 | (data[i + 3] & 0xff) << 24;
            k *= c1;
            k = Integer.rotateLeft(k, 15);
            k *= c2;
            h ^= k;
            h = Integer.rotateLeft(h, 13);
            h = h * 5 + 0xe6546b64;
        }
        int k = 0;
        switch (data.length & 3) {
            case 3:
                k ^= (data[n + 2] & 0xff) << 16;
            case 2:
                k ^= (data[n + 1] & 0xff) << 8;
            case 1:
                k ^= data[n] & 0xff;
                k *= c1;
                k = Integer.rotateLeft(k, 15);
                k *= c2;
                h ^= k;
            default:
        }
        h ^= data.length;
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        return h;
    }
}
