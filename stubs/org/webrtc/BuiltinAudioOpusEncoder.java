// Stand-in for the custom WebRTC build's Opus encoder (native in the real build; no Opus encoder is
// served here). Plain Java, called members only. It frames the PCM into packets of frameMs each
// with an Opus TOC byte (CELT-only, one frame), carrying the 16-bit PCM frame unencoded; the Ogg
// container around them is real, the audio is not compressed.
package org.webrtc;

import java.util.Arrays;

public class BuiltinAudioOpusEncoder {
    private final int frameBytes;
    private final byte toc;
    private boolean disposed;

    public BuiltinAudioOpusEncoder(int frameMs, int application, int sampleRate, int channels, int signal,
                                   int complexity, int bitRate) {
        if (frameMs != 10 && frameMs != 20) {
            throw new IllegalArgumentException("Unsupported Opus frame size: " + frameMs);
        }
        this.frameBytes = sampleRate / 1000 * frameMs * channels * 2;
        // config 31 = CELT FB 20 ms, 30 = CELT FB 10 ms; stereo flag; code 0 (one frame).
        this.toc = (byte) (((frameMs == 20 ? 31 : 30) << 3) | (channels == 2 ? 0x04 : 0));
    }

    /** One packet for one frame of PCM; a short frame is padded with silence. */
    public byte[] encode(byte[] pcm) {
        if (disposed) throw new IllegalStateException("encoder disposed");
        byte[] frame = Arrays.copyOf(pcm, frameBytes);
        byte[] packet = new byte[frame.length + 1];
        packet[0] = toc;
        System.arraycopy(frame, 0, packet, 1, frame.length);
        return packet;
    }

    public void dispose() {
        disposed = true;
    }
}
