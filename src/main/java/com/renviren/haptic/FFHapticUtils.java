/*
 * Holds state the haptic tasks share and measures the length of an RTP stream. freeSharedMemory
 * may be called repeatedly, since it nulls mf after closing it.
 */
package com.renviren.haptic;

import android.content.Context;
import android.os.MemoryFile;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * What CreateEnvelopeTask and StreamPlaybackTask need: the Vibrator, the VibrationEffect class
 * they look the vendor factories up on, and the shared memory holding the stream being played.
 */
class FFHapticUtils {

    final Vibrator vibrator;
    final Class<?> clazzVibrationEffect = VibrationEffect.class;
    MemoryFile mf;

    FFHapticUtils(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    void freeSharedMemory() {
        if (mf != null) {
            mf.close();
            mf = null;
        }
    }

    /**
     * The stream is RTP packets, each behind a 2-byte big-endian length (RFC 4571 framing). The
     * duration is the last packet's RTP timestamp less the first's, in RTP clock units; 0 when
     * fewer than two packets are whole.
     */
    int getRTPStreamDuration(byte[] stream) {
        long first = -1, last = -1;
        // A length under 12 (the RTP header size) or one running past the end stops the walk;
        // packets already read still count.
        for (int pos = 0; pos + 2 <= stream.length; ) {
            int len = ((stream[pos] & 0xff) << 8) | (stream[pos + 1] & 0xff);
            pos += 2;
            if (len < 12 || pos + len > stream.length) {
                break;
            }
            // Bytes 4 to 7 of the RTP header are the timestamp. The long mask on the top byte
            // keeps a leading 0x80 from turning the value negative.
            long ts = ((stream[pos + 4] & 0xffL) << 24) | ((stream[pos + 5] & 0xff) << 16) | ((stream[pos + 6] & 0xff) << 8) | (stream[pos + 7] & 0xff);
            if (first < 0) {
                first = ts;
            }
            last = ts;
            pos += len;
        }
        // The 32-bit mask absorbs timestamp wrap: first 0xFFFFFF00 and last 0x00000100 give 512,
        // while stamps 1000 and 1960 give 960.
        return first < 0 ? 0 : (int) ((last - first) & 0xffffffffL);
    }
}
