/*
 * Shared helpers: big-endian int and short conversion, readers that unpack arrays and strings from
 * one byte buffer, classpath resource and image loading, an integer square root and small
 * arithmetic. Each array reader reads a two-byte big-endian count through readCount and advances
 * the one-element cursor offsets[0] in place. Consecutive calls with one cursor therefore walk
 * successive fields. Short and int elements are stored low byte first, unlike the counts and
 * unlike readInt and readShort.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class GameUtil {
    private static Random random = new Random();
    public static final int[] sequenceC = {0, 5, 3, 6, 2, 4, 1, 7};
    public static final int[] sequenceB = {0, 6, 3, 5, 2, 7, 1, 4};

    static {
        int[][] sequenceD = {
            { 1, 0, 0, 0, 1, 0}, {0, -1, 0, 1, 0, 0},
            {-1, 0, 0, 0, -1, 0}, {0, 1, 0, -1, 0, 0},
            {-1, 0, 0, 0, 1, 0}, {0, -1, 0, -1, 0, 0},
            { 1, 0, 0, 0, -1, 0}, {0, 1, 0, 1, 0, 0}
        };
    }

    /**
     * Big-endian: {0, 0, 1, 2} gives 258; intToBytes is the inverse.
     */
    public static int readInt(byte[] data) {
        return (data[3] & 0xFF)
             | ((data[2] & 0xFF) <<  8)
             | ((data[1] & 0xFF) << 16)
             | ((data[0] & 0xFF) << 24);
    }

    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte)(value >> 24);
        bytes[1] = (byte)(value >> 16);
        bytes[2] = (byte)(value >>  8);
        bytes[3] = (byte) value;
        return bytes;
    }

    public static short readShort(byte[] data) {
        return (short)((data[1] & 0xFF) | ((data[0] & 0xFF) << 8));
    }

    public static byte[] shortToBytes(short value) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte)(value >> 8);
        bytes[1] = (byte) value;
        return bytes;
    }

    public static int min(int a, int b) {
        if (a <= b) return a;
        return b;
    }

    public static int max(int a, int b) {
        if (a >= b) return a;
        return b;
    }

    // Sums the first count values; the start index is not applied.
    public static int sumPrefix(int[] values, int startIdx, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++)
            sum += values[i];
        return sum;
    }

    /**
     * Reads up to dest.length bytes of the named resource; failures are printed and swallowed,
     * leaving dest unfilled or partly filled.
     */
    public static void readResource(byte[] dest, String name, int root) {
        try {
            InputStream stream = new Object().getClass()
                    .getResourceAsStream("/" + name);
            DataInputStream dis = new DataInputStream(stream);
            dis.skip(0);
            dis.read(dest, 0, dest.length);
            dis.close();
        } catch (Exception e) {
            System.out.println("GameInf err at getStream()  :  " + e);
        }
    }

    /**
     * Layout: one signed count byte, then entries of a two-byte big-endian length followed by that
     * many bytes. On an exception the trace is printed and the table as it stands is returned, or
     * the argument if the failure came first.
     */
    public static byte[][] readChunkTable(byte[][] table, String name) {
        try {
            InputStream stream = new Object().getClass()
                    .getResourceAsStream("/" + name);
            DataInputStream dis = new DataInputStream(stream);
            int count = dis.readByte();
            table = new byte[count + 100][];
            for (int idx = 0; idx < table.length; idx++) {
                short len = dis.readShort();
                table[idx] = new byte[len];
                dis.readFully(table[idx], 0, table[idx].length);
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    /**
     * Two big-endian bytes per char; the signed high byte is harmless because the cast to char
     * keeps only the low 16 bits.
     */
    public static String readUtf16(byte[] data) {
        char[] chars = new char[data.length >> 1];
        for (int i = 0; i < data.length; i += 2)
            chars[i >> 1] = (char)((data[i] << 8) | (data[i + 1] & 0xFF));
        return new String(chars);
    }

    public static byte[] toUtf16Bytes(String s) {
        byte[] bytes = new byte[s.length() << 1];
        int len = s.length();
        for (int i = 0; i < len; i++) {
            bytes[i << 1] = (byte)(s.charAt(i) >> 8);
            bytes[(i << 1) + 1] = (byte)s.charAt(i);
        }
        return bytes;
    }

    public static short[][][] readShort3D(byte[] data, int[] offsets) {
        short dim1 = readCount(data, offsets);
        short[][][] out = new short[dim1][][];
        for (int i = 0; i < dim1; i++) {
            short dim2 = readCount(data, offsets);
            out[i] = new short[dim2][];
            for (int j = 0; j < dim2; j++) {
                short dim3 = readCount(data, offsets);
                out[i][j] = new short[dim3];
                for (int k = 0; k < dim3; k++) {
                    byte lo = data[offsets[0]]; offsets[0]++;
                    byte hi = data[offsets[0]]; offsets[0]++;
                    // Low byte first: the bytes {0x34, 0x12} give 0x1234.
                    out[i][j][k] = (short)((hi << 8) | (lo & 0xFF));
                }
            }
        }
        return out;
    }

    public static short[][] readShort2D(byte[] data, int[] offsets) {
        short dim1 = readCount(data, offsets);
        short[][] out = new short[dim1][];
        for (int i = 0; i < dim1; i++) {
            short dim2 = readCount(data, offsets);
            out[i] = new short[dim2];
            for (int j = 0; j < dim2; j++) {
                byte lo = data[offsets[0]]; offsets[0]++;
                byte hi = data[offsets[0]]; offsets[0]++;
                out[i][j] = (short)((hi << 8) | (lo & 0xFF));
            }
        }
        return out;
    }

    public static short[] readShortArray(byte[] data, int[] offsets) {
        short count = readCount(data, offsets);
        short[] out = new short[count];
        for (int i = 0; i < count; i++) {
            byte lo = data[offsets[0]]; offsets[0]++;
            byte hi = data[offsets[0]]; offsets[0]++;
            out[i] = (short)((hi << 8) | (lo & 0xFF));
        }
        return out;
    }

    public static int[] readIntArray(byte[] data, int[] offsets) {
        short count = readCount(data, offsets);
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            byte b0 = data[offsets[0]]; offsets[0]++;
            byte b1 = data[offsets[0]]; offsets[0]++;
            byte b2 = data[offsets[0]]; offsets[0]++;
            byte b3 = data[offsets[0]]; offsets[0]++;
            // Four bytes, least significant first.
            out[i] = (b3 & 0xFF) << 24 | (b2 & 0xFF) << 16
                   | (b1 & 0xFF) << 8  |  (b0 & 0xFF);
        }
        return out;
    }

    public static String[] readStringArray(byte[] data, int[] offsets) {
        short count = readCount(data, offsets);
        String[] out = new String[count];
        for (int i = 0; i < count; i++) {
            // Each string is a one-byte length, then that many big-endian UTF-16 chars; a length
            // byte above 127 is negative and reads no chars.
            byte len = data[offsets[0]]; offsets[0]++;
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < len; j++) {
                char ch = (char)((data[offsets[0]] << 8)
                       | (data[offsets[0] + 1] & 0xFF));
                offsets[0] += 2;
                sb.append(ch);
            }
            out[i] = sb.toString();
        }
        return out;
    }

    public static byte[][] readByte2D(byte[] data, int[] offsets) {
        short dim1 = readCount(data, offsets);
        byte[][] out = new byte[dim1][];
        for (int i = 0; i < dim1; i++) {
            short dim2 = readCount(data, offsets);
            out[i] = new byte[dim2];
            for (int j = 0; j < dim2; j++) {
                byte val = data[offsets[0]]; offsets[0]++;
                out[i][j] = val;
            }
        }
        return out;
    }

    public static byte[] readByteArray(byte[] data, int[] offsets) {
        short len = readCount(data, offsets);
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = data[offsets[0]];
            offsets[0]++;
        }
        return out;
    }

    /**
     * High byte first, both read unsigned and cast to short; counts above 32767 become negative.
     */
    private static short readCount(byte[] data, int[] offsets) {
        return (short)((data[offsets[0]++] & 0xFF) << 8
                    | (data[offsets[0]++] & 0xFF));
    }

    /**
     * Returns the first i whose inclusive interval ranges[seg][0][i]..ranges[seg][0][i + 1] holds
     * value, or -1. ranges[seg][1].length sets how many intervals are tried, so ranges[seg][0]
     * needs one more bound than that.
     */
    public static byte findSegment(int seg, byte[][][] ranges, int value) {
        byte result = -1;
        for (int i = 0; i < ranges[seg][1].length; i++) {
            if (value < ranges[seg][0][i] || value > ranges[seg][0][i + 1])
                continue;
            result = (byte) i;
            break;
        }
        return result;
    }

    // Integer square root of the squared distance between the two points.
    public static int distance(int x1, int y1, int x2, int y2) {
        // A per-axis difference above 46340 overflows the int square.
        int n = (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
        int bit = 1 << 30;
        int root = 0;
        // Digit-by-digit root, rounded down: n = 25 passes bits 16, 4 and 1 and leaves 5, while 24
        // leaves 4.
        while (bit > 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /**
     * The same square root as distance, for a vector given as dx, dy.
     */
    public static int magnitude(int dx, int dy) {
        int n = dx * dx + dy * dy;
        int bit = 1 << 30;
        int root = 0;
        while (bit > 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /**
     * Flips the lowest bit of a nonnegative n: 4 becomes 5 and 5 becomes 4.
     */
    public static int toggleParity(int n) {
        return  1 - n % 2 + (n >> 1 << 1);
    }

    /**
     * Rectangles whose edges only touch don't count as overlapping.
     */
    public static boolean rectsIntersect(int x1, int y1, int w1, int h1,
                                         int x2, int y2, int w2, int h2) {
        return x1 + w1 > x2 && x1 < x2 + w2
            && y1 + h1 > y2 && y1 < y2 + h2;
    }

    public static int absValue(int n) {
        if (n >= 0) return n;
        return -n;
    }

    /**
     * Reseeds with seed plus the current time on each call, so equal seeds within one millisecond
     * give equal results; the value lies in 0..max.
     */
    public static int randomUpTo(int seed, int max) {
        random.setSeed(seed + System.currentTimeMillis());
        return Math.abs(random.nextInt() % (max + 1));
    }

    /**
     * Reads the whole chunk table on each call and decodes only the chunk at index.
     */
    public static Image loadImage(String name, int index) {
        byte[] data = readChunkTable(null, name)[index];
        return Image.createImage(data, 0, data.length);
    }

    /**
     * indices maps each chunk to its slot in dest and needs an entry for every chunk in the table.
     */
    public static Image[] loadImages(Image[] dest, String name, int[] indices) {
        byte[][] chunks = readChunkTable(null, name);
        for (int i = 0; i < chunks.length; i++) {
            dest[indices[i]] = Image.createImage(chunks[i], 0, chunks[i].length);
        }
        return dest;
    }
}
