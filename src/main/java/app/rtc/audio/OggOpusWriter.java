/*
 * The constructor opens a buffered file and writes both header pages at once; writePacket then
 * adds one page per packet until close. Every page goes through writePage, which lays out the Ogg
 * header, the segment table and the checksum. All pages share one random stream serial and a
 * sequence counter that grows by one per page.
 */
package app.rtc.audio;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/**
 * Writes Opus packets into an Ogg Opus file (RFC 7845): an OpusHead page, an OpusTags page, then
 * one page per audio packet. Granule positions are given at the input rate and stored at 48 kHz.
 */
public class OggOpusWriter {
    private static final int[] CRC_TABLE = new int[256];

    static {
        // One table entry per leading byte, so the checksum loop handles each page byte with a
        // single lookup.
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int j = 0; j < 8; j++) r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04c11db7 : r << 1;
            CRC_TABLE[i] = r;
        }
    }

    private final OutputStream out;
    private final int serial = new Random().nextInt();
    private final int sampleRate;
    private int sequence;
    private boolean closed;

    public OggOpusWriter(File file, int channels, int sampleRate, int bufferSeconds) throws IOException {
        this.sampleRate = sampleRate;
        // Buffers 8 KiB per second of bufferSeconds, never less than 8 KiB; 3 seconds gives 24576
        // bytes.
        this.out = new BufferedOutputStream(new FileOutputStream(file), Math.max(8192, bufferSeconds * 8192));
        ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        // Fields in order: version 1, channel count, pre-skip, input sample rate, output gain 0
        // and mapping family 0.
        head.put("OpusHead".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).put((byte) channels)
                .putShort((short) 312).putInt(sampleRate).putShort((short) 0).put((byte) 0);
        // Header type 0x02 marks this first page as the start of the stream, and its granule is 0.
        // The OpusTags page follows with type 0.
        writePage(head.array(), 0, 0x02);
        byte[] vendor = "vodka".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer tags = ByteBuffer.allocate(8 + 4 + vendor.length + 4).order(ByteOrder.LITTLE_ENDIAN);
        // Layout: magic, vendor length, vendor bytes, then a zero count of user comments.
        tags.put("OpusTags".getBytes(StandardCharsets.US_ASCII)).putInt(vendor.length).put(vendor).putInt(0);
        writePage(tags.array(), 0, 0);
    }

    public void writePacket(byte[] packet, long granulePos, boolean isLast) throws IOException {
        if (closed) throw new IOException("writer closed");
        // At 16000 Hz, a granule of 320 is stored as 960. Type 0x04 on the last packet marks the
        // end of the stream; close adds no such page itself.
        writePage(packet, granulePos * 48000L / sampleRate, isLast ? 0x04 : 0);
    }

    public void close() throws IOException {
        // Repeated close calls do nothing more, and writes after close throw IOException.
        if (!closed) {
            closed = true;
            out.close();
        }
    }

    private void writePage(byte[] packet, long granule, int headerType) throws IOException {
        // A 600-byte packet takes three lacing values: 255, 255 and 90. A 510-byte packet also
        // takes three, ending in 0, so a reader knows the packet ends on this page.
        int segments = packet.length / 255 + 1;
        // Packets of 65025 bytes or more need over 255 segments and are rejected rather than split
        // across pages.
        if (segments > 255) throw new IOException("packet too large for one page: " + packet.length);
        ByteArrayOutputStream page = new ByteArrayOutputStream(27 + segments + packet.length);
        ByteBuffer header = ByteBuffer.allocate(27).order(ByteOrder.LITTLE_ENDIAN);
        header.put("OggS".getBytes(StandardCharsets.US_ASCII)).put((byte) 0).put((byte) headerType)
                .putLong(granule).putInt(serial).putInt(sequence++).putInt(0).put((byte) segments);
        page.write(header.array());
        for (int i = 0; i < segments - 1; i++) page.write(255);
        page.write(packet.length % 255);
        page.write(packet);
        byte[] bytes = page.toByteArray();
        int crc = 0;
        // The checksum runs over every page byte, starting from 0 and using the table built above.
        for (byte b : bytes) crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ b) & 0xff];
        // Stored little-endian at offset 22, where the zero placeholder sat.
        ByteBuffer.wrap(bytes, 22, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(crc);
        out.write(bytes);
    }
}
