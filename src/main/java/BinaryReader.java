/*
 * Reads big-endian bytes, shorts and ints from one remembered stream. skip stores its stream in a
 * static field, and readByte, readShort and readInt then read from that field, so a call to skip
 * (with count 0 if nothing is to be skipped) must come first. readIntTable follows that order.
 * skip and readFully both loop until their count is met and throw EOFException at the end of the
 * stream.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Big-endian reads, like DataInputStream. skip also makes its stream the one that the
 * no-argument reads use.
 */
public final class BinaryReader {
    private static InputStream stream;

    public static final void skip(InputStream in, int count) throws IOException {
        stream = in;
        while (count > 0) {
            // skip may return 0 without having reached the end. A single read then tells the end
            // apart from one byte of progress.
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            count -= (int) skipped;
        }
    }

    public static final byte readByte() throws IOException {
        int value = stream.read();
        if (value < 0) {
            throw new EOFException();
        }
        return (byte) value;
    }

    public static final short readShort() throws IOException {
        // Java evaluates the left operand first, so the first byte becomes the high one. The masks
        // stop sign extension: bytes 0x80 and 0x01 give 0x8001, not a value with all high bits
        // set.
        return (short) ((readByte() & 0xff) << 8 | readByte() & 0xff);
    }

    public static final int readInt() throws IOException {
        return (readShort() & 0xffff) << 16 | readShort() & 0xffff;
    }

    public static final void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            int read = in.read(buffer, offset, length);
            if (read < 0) {
                throw new EOFException();
            }
            offset += read;
            length -= read;
        }
    }

    /**
     * A resource holding an int count and then that many ints.
     */
    public static final int[] readIntTable(String name) throws IOException {
        InputStream in = App.openResource(name);
        try {
            // Skips nothing; the call only makes this stream the one that readInt reads.
            skip(in, 0);
            int[] table = new int[readInt()];
            for (int i = 0; i < table.length; i++) {
                table[i] = readInt();
            }
            return table;
        } finally {
            in.close();
        }
    }
}
