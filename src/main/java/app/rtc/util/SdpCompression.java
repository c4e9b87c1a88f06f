/*
 * Packs SDP text into an RTCSessionDescription, either raw or as zlib-deflated bytes encoded in
 * Base64, and sets sdpIsCompressed to record which form was used. buildDescription keeps the
 * compressed form only when it is shorter than the raw text, and falls back to raw text on any
 * compression failure. extractSdp reverses this using the flag alone. A compressed payload that
 * cannot be decoded is reported as IllegalArgumentException rather than returned as raw text.
 */
package app.rtc.util;

import android.util.Base64;

import logging.Logger;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import protocommon.Common;

/**
 * Compresses and decompresses SDP payloads for signaling transport.
 *
 * <p>This helper uses standard {@code zlib/deflate} compression and then encodes the compressed
 * bytes with Base64 (no line wrapping) so the result can be placed in the existing text fields of
 * {@code RTCSessionDescription}.</p>
 *
 */
public abstract class SdpCompression {

    /**
     * Builds an {@code RTCSessionDescription}.
     *
     * <p>When compression is enabled and the compressed representation is not smaller than the
     * original SDP, this method falls back to sending the raw SDP text.</p>
     */
    public static Common.RTCSessionDescription buildDescription(Common.EVoiceService.SDP type, String sdp, boolean compressSdp) {
        Common.RTCSessionDescription.Builder builder = Common.RTCSessionDescription.newBuilder()
                .setType(type);

        // Null and empty SDP both travel as an empty, uncompressed string.
        if (sdp == null || sdp.isEmpty()) {
            return builder
                    .setSdp("")
                    .setSdpIsCompressed(false)
                    .build();
        }

        if (!compressSdp) {
            return builder
                    .setSdp(sdp)
                    .setSdpIsCompressed(false)
                    .build();
        }

        try {
            byte[] compressed = compress(sdp);
            String encoded = Base64.encodeToString(compressed, Base64.NO_WRAP);
            // Base64 produces 4 characters for every 3 bytes, so 300 compressed bytes become 400
            // characters, and compression is kept only if the SDP is longer than 400 characters.
            // In other words, deflate must shrink the input by more than about a quarter to win.
            if (encoded.length() < sdp.length()) {
                return builder
                        .setSdp(encoded)
                        .setSdpIsCompressed(true)
                        .build();
            }
            // fall back to raw text if compression didn't save anything
        } catch (RuntimeException | LinkageError t) {
            // If compression or encoding fails, fall back to raw text
            Logger.tag("SdpCompressionUtil").warn(t,"Failed to compress SDP, fallback to plain text" );
        }
        // Shared fallback for both cases: compression that did not save space, and compression
        // that threw.
        return builder
                .setSdp(sdp)
                .setSdpIsCompressed(false)
                .build();
    }

    /**
     * Extracts the SDP text from a protocol buffer message.
     * <p>If the compression flag is set, the SDP field is treated as a compressed blob.
     */
    public static String extractSdp(Common.RTCSessionDescription description) {
        // A null description or an empty payload yields "" whatever the compression flag says.
        if (description == null) {
            return "";
        }

        String payload = description.getSdp();
        if (payload == null || payload.isEmpty()) {
            return "";
        }

         if (description.getSdpIsCompressed()) {
            try {
                // Both a malformed Base64 string and the exceptions thrown by decompress are
                // rethrown as one IllegalArgumentException, so callers handle a single type.
                byte[] compressed = Base64.decode(payload, Base64.NO_WRAP);
                return decompress(compressed);
            } catch (RuntimeException | LinkageError t) {
                throw new IllegalArgumentException("Failed to decode compressed SDP", t);
            }
        }

        // Plain-text compatibility path
        return payload;
    }

    private static byte[] compress(String sdp) {
        byte[] input = sdp.getBytes(StandardCharsets.UTF_8);
        // finish() is called before the loop to mark the input complete, so deflate keeps
        // producing output until finished() reports the stream is fully drained.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
        deflater.setInput(input);
        deflater.finish();

        // The buffer is pre-sized to the raw length, since compressed SDP is usually no larger
        // than that.
        try (ByteArrayOutputStream os = new ByteArrayOutputStream(input.length)) {
            byte[] buffer = new byte[1024];
            while (!deflater.finished()) {
                int size = deflater.deflate(buffer);
                // Stops the loop if deflate ever produces nothing, instead of spinning.
                if (size <= 0) {
                    break;
                }
                os.write(buffer, 0, size);
            }
            return os.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to compress SDP", e);
        } finally {
            // Releases the Deflater's native memory on every path, including failure.
            deflater.end();
        }
    }

    private static String decompress(byte[] data) {
        // Default zlib-wrapped mode, which matches the Deflater output produced by compress.
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        try (ByteArrayOutputStream os = new ByteArrayOutputStream(data.length * 2)) {
            byte[] buffer = new byte[1024];
            while (!inflater.finished()) {
                int size = inflater.inflate(buffer);
                if (size > 0) {
                    os.write(buffer, 0, size);
                } else if (inflater.needsInput() || inflater.needsDictionary()) {
                    throw new IllegalArgumentException("Compressed SDP stream ended unexpectedly");
                }
            }
            // The bytes are decoded as UTF-8, matching compress. An encoding exception from
            // toString is caught by the generic handler below.
            return os.toString(StandardCharsets.UTF_8.name());
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("Compressed SDP is not valid zlib data", e);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to decompress SDP", e);
        } finally {
            inflater.end();
        }
    }
}
