/*
 * Appends fields to a byte array that grows on demand, tracking the written size separately from
 * the capacity. toByteArray returns a copy trimmed to the written size.
 */
package app.rtc.util;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** Big-endian writes into a growing byte array. */
public class BufferWriter {
    private byte[] data;
    private int size;

    public BufferWriter(int initialCapacity) {
        // At least one byte, so doubling in ensure always makes room.
        data = new byte[Math.max(1, initialCapacity)];
    }

    private void ensure(int extra) {
        // Grows to double the capacity or to exactly what is needed, whichever is larger; at
        // capacity 4 with 3 bytes written, writeLong grows it to 11.
        if (size + extra > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, size + extra));
    }

    public void writeByte(int value) {
        ensure(1);
        // Only the low 8 bits of value are kept.
        data[size++] = (byte) value;
    }

    public void writeInt(int value) {
        ensure(4);
        // A wrapped ByteBuffer is big-endian by default and writes straight into data at the
        // current size.
        ByteBuffer.wrap(data, size, 4).putInt(value);
        size += 4;
    }

    public void writeLong(long value) {
        ensure(8);
        ByteBuffer.wrap(data, size, 8).putLong(value);
        size += 8;
    }

    public void writeBytes(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, size, bytes.length);
        size += bytes.length;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, size);
    }
}
