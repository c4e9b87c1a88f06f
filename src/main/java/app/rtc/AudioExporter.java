/*
 * Keeps a rolling cache of recorded PCM audio inside the audio device module and, on request,
 * turns that cache into an Ogg Opus file. startRecording turns the module's cache on for
 * bufferSeconds and sets the recording flag. exportCachedAudio then copies the cached bytes on the
 * caller's thread, rejects all-zero data and picks a timestamped file. It hands encoding to
 * NetworkExecutor, so success is reported from that background task. release sets a one-way flag
 * and stops recording; after that, export only reports failure and startRecording does nothing.
 */
package app.rtc;

import android.content.Context;

import logging.Logger;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import app.rtc.util.NetworkExecutor;

import app.rtc.audio.ExportCallback;
import app.rtc.audio.OggOpusWriter;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.BuiltinAudioOpusEncoder;
import org.webrtc.audio.JavaAudioDeviceModule;

public class AudioExporter {

    private final Context context;
    /**
     * Set only by release, through compareAndSet, and never cleared; startRecording and
     * exportCachedAudio check it first.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);
    private final JavaAudioDeviceModule audioDeviceModule;
    /**
     * Volatile so that a change made by startRecording or stopRecording is seen by
     * exportCachedAudio running on another thread.
     */
    private volatile boolean recording = false;
    private final int sampleRate;
    private final int channelCount;
    private final int frameSizeMs;
    private final int opusComplexity;
    private final int bitRate;
    private final int bufferSeconds;

    public AudioExporter(final Context context, final JavaAudioDeviceModule audioDeviceModule, final VodkaNetConfigs vodkaNetConfigs) {
        super();
        if (audioDeviceModule == null) {
            throw new IllegalArgumentException("audioDeviceModule is null");
        }
        this.context = context;
        this.audioDeviceModule = audioDeviceModule;
        this.sampleRate = vodkaNetConfigs.getAudioOpusSampleRate();
        this.channelCount = vodkaNetConfigs.getAudioChannelCount();
        this.frameSizeMs = vodkaNetConfigs.getAudioFrameSizeMs();
        this.opusComplexity = vodkaNetConfigs.getAudioOpusComplexity();
        this.bitRate = vodkaNetConfigs.getAudioBitRate();
        // Converts the configured milliseconds to whole seconds, rounding down, with a floor of 1:
        // 2500 gives 2, and 500 gives 0, which becomes 1.
        this.bufferSeconds = Math.max(1, vodkaNetConfigs.getAudioBufferDuration() / 1000);
    }

    /**
     * Prefers the app's external files directory and falls back to the internal one, returning
     * null only when both are null. The audio_records subfolder is returned even when mkdirs
     * reports failure, and only a warning is logged.
     */
    private File getExportDir() {
        File file = this.context.getExternalFilesDir(null);
        if (file == null) {
            file = this.context.getFilesDir();
        }

        if (file == null) {
            Logger.tag("AudioStreamProcessor").warn("Cannot create audio export directory because base dir is null");
            return null;
        }

        File file2 = new File(file, "audio_records");
        if (!file2.exists() && !file2.mkdirs()) {
            Logger.tag("AudioStreamProcessor").warn("Failed to create directory: %s", file2.getAbsolutePath());
        }

        return file2;
    }

    /**
     * Returns true for null, empty or all-zero input; the first nonzero byte ends the scan with
     * false.
     */
    private boolean isSilent(final byte[] data) {
        if (data != null && data.length != 0) {
            for (byte value : data) {
                if (value != 0) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Runs on the executor thread. It slices the PCM into fixed-size frames, encodes each one,
     * writes it as an Ogg packet and then reports to the callback.
     */
    private void encodeAndWrite(
            final File outputFile,
            final byte[] exportData,
            final ExportCallback exportCallback
    ) {
        BuiltinAudioOpusEncoder encoder = null;
        OggOpusWriter oggWriter = null;
        try {
            try {
                encoder = new BuiltinAudioOpusEncoder(
                        frameSizeMs,
                        -1,
                        sampleRate,
                        channelCount,
                        0,
                        opusComplexity,
                        bitRate
                );
                oggWriter = new OggOpusWriter(
                        outputFile,
                        channelCount,
                        sampleRate,
                        bufferSeconds
                );
                // Frames assume 16-bit samples, hence the 2: at 48000 Hz and 20 ms,
                // samplesPerFrame is 960, and with 2 channels frameBytes is 2 * 960 * 2 = 3840.
                int samplesPerFrame = sampleRate * frameSizeMs / 1000;
                int frameBytes = channelCount * samplesPerFrame * 2;
                byte[] frame = new byte[frameBytes];
                // Counts samples per channel up to the end of each packet, padding included: with
                // 960 samples per frame, the third packet carries 2880.
                int granulePos = 0;
                // For 10000 bytes and 3840-byte frames, slices start at 0, 3840 and 7680; the last
                // copies 2320 bytes and pads the other 1520 with zeros.
                for (int offset = 0; offset < exportData.length; offset += frameBytes) {
                    int copyLen = Math.min(frameBytes, exportData.length - offset);
                    System.arraycopy(exportData, offset, frame, 0, copyLen);
                    // Pad the last partial frame with silence
                    if (copyLen < frameBytes) {
                        // The frame array is reused, so without this fill the padding would still
                        // hold the tail of the previous frame.
                        Arrays.fill(frame, copyLen, frameBytes, (byte) 0);
                    }
                    granulePos += samplesPerFrame;
                    // A null result skips the write, but granulePos has already advanced, so the
                    // dropped frame still counts on the timeline.
                    byte[] opusData = encoder.encode(frame);
                    if (opusData != null) {
                        // True only for the slice that reaches the end of exportData, which tells
                        // the writer this packet ends the stream.
                        boolean isLast = (offset + copyLen) >= exportData.length;
                        oggWriter.writePacket(opusData, granulePos, isLast);
                    }
                }
                // The writer is closed before the success callback, so the file is complete when
                // the callback receives it.
                oggWriter.close();
                if (exportCallback != null) {
                    exportCallback.onResult(true, outputFile);
                }
            } catch (Exception | UnsatisfiedLinkError ex) {
                Logger.tag("AudioStreamProcessor").error(ex, "Failed to export processed audio");
                // Closes the partly written file and swallows any second error, so the failure
                // callback below still runs.
                if (oggWriter != null) {
                    try {
                        oggWriter.close();
                    } catch (Exception ignored) {
                    }
                }
                if (exportCallback != null) {
                    exportCallback.onResult(false, null);
                }
            }
        } finally {
            // Runs on both the success path and the failure path, so the encoder is disposed
            // exactly when it was created.
            if (encoder != null) {
                try {
                    encoder.dispose();
                } catch (RuntimeException | UnsatisfiedLinkError ex2) {
                    Logger.tag("AudioStreamProcessor").error(ex2, "Failed to dispose opus encoder");
                }
            }
        }
    }

    /**
     * Empty data or a null file fails at once on the calling thread; only valid input is scheduled
     * on NetworkExecutor.
     */
    private void startExportTask(
            final byte[] exportData,
            final File outputFile,
            final ExportCallback exportCallback
    ) {
        int length = exportData == null ? 0 : exportData.length;
        Logger.tag("AudioStreamProcessor").debug(
                "startAudioProcessingTaskWithEasyOpus exportData.length=%d outputFile=%s",
                length,
                outputFile
        );
        if (length == 0 || outputFile == null) {
            if (exportCallback != null) {
                exportCallback.onResult(false, null);
            }
            return;
        }
        // The array was newly allocated in exportCachedAudio, so the task is its only user after
        // this point.
        NetworkExecutor.execute(() -> this.encodeAndWrite(
                outputFile,
                exportData,
                exportCallback
        ));
    }

    /**
     * Each early return reports onResult(false, null): when released, when not recording, when the
     * cache is empty, when nothing was exported, when the data is silent, or when there is no
     * export directory.
     */
    public void exportCachedAudio(final ExportCallback exportCallback) {
        try {
            if (this.released.get() || !this.recording) {
                if (exportCallback != null) {
                    exportCallback.onResult(false, null);
                }
                return;
            }
            int bufferSize = this.audioDeviceModule.getCachedPcmSize();
            if (bufferSize <= 0) {
                if (exportCallback != null) {
                    exportCallback.onResult(false, null);
                }
                return;
            }
            // A direct buffer, sized by the module's own report, is handed to the module to fill.
            ByteBuffer nativeBuffer = ByteBuffer.allocateDirect(bufferSize);
            // The module returns how many bytes it wrote, which may be fewer than bufferSize; only
            // that prefix is copied out.
            int exportedBytes = this.audioDeviceModule.exportCachedPcm(nativeBuffer);
            if (exportedBytes <= 0) {
                if (exportCallback != null) {
                    exportCallback.onResult(false, null);
                }
                return;
            }
            byte[] exportData = new byte[exportedBytes];
            ((Buffer) nativeBuffer).position(0);
            ((Buffer) nativeBuffer).limit(exportedBytes);
            nativeBuffer.get(exportData);
            if (this.isSilent(exportData)) {
                Logger.tag("AudioStreamProcessor").info("Skip audio export because cached PCM is empty.");
                if (exportCallback != null) {
                    exportCallback.onResult(false, null);
                }
                return;
            }
            // The name has one-second resolution, so two exports in the same second get the same
            // file name.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            File exportDir = getExportDir();
            if (exportDir == null) {
                if (exportCallback != null) {
                    exportCallback.onResult(false, null);
                }
                return;
            }
            File outputFile = new File(exportDir, "memory_export_" + timestamp + ".ogg");
            this.startExportTask(
                    exportData,
                    outputFile,
                    exportCallback
            );
        } catch (Exception ex) {
            Logger.tag("AudioStreamProcessor").error(ex, "getLastRecordedFile failed");
            if (exportCallback != null) {
                exportCallback.onResult(false, null);
            }
        }
    }

    /**
     * Does nothing after release. The cache is enabled before the flag is set, so an export is
     * only accepted once the cache is running.
     */
    public void startRecording() {
        if (this.released.get()) {
            return;
        }
        this.audioDeviceModule.enableReportCacheRecording(this.bufferSeconds);
        this.recording = true;
        Logger.tag("AudioStreamProcessor").debug(
                "AudioStreamProcessor init: native ring buffer enabled for %d s",
                bufferSeconds
        );
    }

    /**
     * Not guarded by released, so it can be called repeatedly. The flag is cleared first so that
     * exports are refused while the cache is being disabled. Errors from the module are logged,
     * not thrown.
     */
    public void stopRecording() {
        Logger.tag("AudioStreamProcessor").debug("release()");
        this.recording = false;
        try {
            this.audioDeviceModule.disableReportCacheRecording();
        } catch (RuntimeException ex) {
            Logger.tag("AudioStreamProcessor").error(ex, "Failed to disable native report cache");
        }

    }

    /**
     * compareAndSet lets only the first of any number of concurrent calls reach stopRecording.
     */
    public void release() {
        if (!this.released.compareAndSet(false, true)) {
            return;
        }
        this.stopRecording();
    }
}
