/*
 * Reads fields in sequence through a private duplicate of the buffer. Reading never moves the
 * caller's position or limit, and later changes the caller makes to them are not seen.
 */
package app.rtc.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Big-endian reads from a buffer's current position. */
public class BufferReader {
    private final ByteBuffer buffer;

    public BufferReader(ByteBuffer buffer) {
        // duplicate() always returns a big-endian view, whatever order the original had, which
        // makes every read big-endian.
        this.buffer = buffer.duplicate();
    }

    public byte readByte() {
        // Each read throws BufferUnderflowException when too few bytes remain.
        return buffer.get();
    }

    public int readInt() {
        return buffer.getInt();
    }

    public long readLong() {
        return buffer.getLong();
    }

    public String readString(int byteLength) {
        byte[] bytes = new byte[byteLength];
        buffer.get(bytes);
        // Malformed UTF-8 becomes replacement characters rather than an error.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public byte[] readRemaining() {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    public int remaining() {
        return buffer.remaining();
    }
}
