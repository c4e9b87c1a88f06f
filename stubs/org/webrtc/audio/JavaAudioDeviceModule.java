// Stand-in for the custom WebRTC build's audio device module (its extra members exist in no served
// artifact and its native library cannot load here). Plain Java, called members only.
// Capture reads 16-bit PCM from android.media.AudioRecord on a thread, keeps the last seconds for
// the report cache and runs an energy voice detector for the speaker detector configs.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;

public class JavaAudioDeviceModule {
    public interface AudioRecordStateCallback {
        void onWebRtcAudioRecordStart();

        void onWebRtcAudioRecordStop();
    }

    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface SpeakingListener {
        void onSpeaking(boolean speaking);
    }

    /** speechFrames voiced frames in a row start speaking, silenceFrames unvoiced ones stop it. */
    public static class SpeakerDetectorConfig {
        final int speechFrames;
        final int silenceFrames;
        final SpeakingListener listener;
        int run;
        boolean speaking;

        public SpeakerDetectorConfig(int speechFrames, int silenceFrames, SpeakingListener listener) {
            this.speechFrames = speechFrames;
            this.silenceFrames = silenceFrames;
            this.listener = listener;
        }
    }

    /**
     * The context is unused here, while WebRTC's module uses it to reach the audio manager.
     */
    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private int sampleRate = 48000;
        private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        private int initialCaptureMuteMs;
        private AudioRecordStateCallback stateCallback;
        private AudioRecordErrorCallback errorCallback;

        /**
         * Ignored here; WebRTC applies these attributes to its playout AudioTrack.
         */
        public Builder setAudioAttributes(AudioAttributes attributes) {
            return this;
        }

        public Builder setAudioTrackAttributeCacheEnabled(boolean enabled) {
            return this;
        }

        public Builder setAudioRecordStateCallback(AudioRecordStateCallback callback) {
            this.stateCallback = callback;
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
            this.errorCallback = callback;
            return this;
        }

        /**
         * Here this only sets the default capture rate and the report cache size; in WebRTC it
         * sets both the input and the output rate.
         */
        public Builder setSampleRate(int sampleRate) {
            this.sampleRate = sampleRate;
            return this;
        }

        /**
         * Ignored here, as is setUseStereoInput; WebRTC uses them to choose stereo playout and
         * capture.
         */
        public Builder setUseStereoOutput(boolean stereo) {
            return this;
        }

        public Builder setUseStereoInput(boolean stereo) {
            return this;
        }

        public Builder setOpenSLESMode(int mode) {
            return this;
        }

        public Builder setOpenSLESPerformanceMode(int mode) {
            return this;
        }

        public Builder setInitialCaptureMuteMs(int ms) {
            this.initialCaptureMuteMs = ms;
            return this;
        }

        public Builder setAudioSource(int audioSource) {
            this.audioSource = audioSource;
            return this;
        }

        public Builder setDelayEstimationEnabled(boolean enabled) {
            return this;
        }

        /**
         * Both hardware effect flags are ignored here; WebRTC turns on the platform echo canceler
         * and noise suppressor when they are available.
         */
        public Builder setUseHardwareAcousticEchoCanceler(boolean enabled) {
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean enabled) {
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    private final Builder config;
    private volatile Thread captureThread;
    private volatile boolean speakerMuted;
    private volatile boolean released;
    private volatile boolean musicPlayout;
    private volatile SpeakerDetectorConfig[] detectors;
    private volatile int vadMode;
    private volatile String pcmDumpPath;
    private byte[] cache;
    private int cacheWrite;
    private int cacheFill;

    private JavaAudioDeviceModule(Builder config) {
        this.config = config;
    }

    public void selfStartRecording(int sampleRate, int channels) {
        if (released) throw new IllegalStateException("AudioDeviceModule released");
        if (captureThread != null) return;
        int rate = sampleRate > 0 ? sampleRate : config.sampleRate;
        int channelMask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int frameBytes = rate / 100 * 2 * Math.max(1, channels);
        AudioRecord record;
        try {
            record = new AudioRecord(config.audioSource, rate, channelMask, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(frameBytes * 4, AudioRecord.getMinBufferSize(rate, channelMask, AudioFormat.ENCODING_PCM_16BIT)));
            record.startRecording();
        } catch (RuntimeException e) {
            if (config.errorCallback != null) {
                config.errorCallback.onWebRtcAudioRecordStartError(AudioRecordStartErrorCode.AUDIO_RECORD_START_EXCEPTION, e.toString());
            }
            throw e;
        }
        Thread t = new Thread(() -> captureLoop(record, frameBytes), "AudioRecordJavaThread");
        t.setDaemon(true);
        captureThread = t;
        t.start();
        if (config.stateCallback != null) config.stateCallback.onWebRtcAudioRecordStart();
    }

    public void selfStopRecording() {
        Thread t = captureThread;
        captureThread = null;
        if (t == null) return;
        try {
            t.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (config.stateCallback != null) config.stateCallback.onWebRtcAudioRecordStop();
    }

    /** Where the capture is dumped as capture_&lt;time&gt;.pcm (set by the factory from the source's constraints). */
    public void setPcmDumpPath(String path) {
        this.pcmDumpPath = path;
    }

    private void captureLoop(AudioRecord record, int frameBytes) {
        byte[] frame = new byte[frameBytes];
        java.io.OutputStream dump = null;
        String dumpPath = pcmDumpPath;
        if (dumpPath != null && !dumpPath.isEmpty()) {
            try {
                java.io.File dir = new java.io.File(dumpPath);
                dir.mkdirs();
                dump = new java.io.FileOutputStream(new java.io.File(dir, "capture_" + System.currentTimeMillis() + ".pcm"));
            } catch (java.io.IOException e) {
                dump = null;
            }
        }
        long muteUntil = System.currentTimeMillis() + config.initialCaptureMuteMs;
        long next = System.nanoTime();
        try {
            while (captureThread == Thread.currentThread()) {
                int n = record.read(frame, 0, frame.length);
                if (n < 0) {
                    if (config.errorCallback != null) config.errorCallback.onWebRtcAudioRecordError("AudioRecord.read failed: " + n);
                    return;
                }
                if (n < frame.length) java.util.Arrays.fill(frame, Math.max(0, n), frame.length, (byte) 0);
                if (System.currentTimeMillis() < muteUntil) java.util.Arrays.fill(frame, (byte) 0);
                onFrame(frame);
                if (dump != null) dump.write(frame);
                // Real time: one 10 ms frame per 10 ms.
                next += 10_000_000L;
                long sleep = next - System.nanoTime();
                if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            }
        } catch (InterruptedException | java.io.IOException ignored) {
        } finally {
            if (dump != null) {
                try {
                    dump.close();
                } catch (java.io.IOException ignored) {
                }
            }
            record.stop();
            record.release();
        }
    }

    private void onFrame(byte[] frame) {
        synchronized (this) {
            if (cache != null) {
                for (byte b : frame) {
                    cache[cacheWrite] = b;
                    cacheWrite = (cacheWrite + 1) % cache.length;
                }
                cacheFill = Math.min(cache.length, cacheFill + frame.length);
            }
        }
        SpeakerDetectorConfig[] cfgs = detectors;
        if (cfgs == null) return;
        long sum = 0;
        for (int i = 0; i + 1 < frame.length; i += 2) {
            int s = (short) ((frame[i] & 0xff) | (frame[i + 1] << 8));
            sum += (long) s * s;
        }
        double rms = Math.sqrt(sum / (frame.length / 2.0));
        boolean voiced = rms > 200 + 300 * vadMode;
        for (SpeakerDetectorConfig c : cfgs) {
            c.run = voiced == c.speaking ? 0 : c.run + 1;
            if (c.run >= (c.speaking ? c.silenceFrames : c.speechFrames)) {
                c.speaking = !c.speaking;
                c.run = 0;
                c.listener.onSpeaking(c.speaking);
            }
        }
    }

    public void setSpeakerDetector(boolean enabled, int sampleRate, int vadFrameMs, int inputFrameMs, int vadMode,
                                   SpeakerDetectorConfig[] configs) {
        this.vadMode = vadMode;
        this.detectors = enabled ? configs : null;
    }

    public boolean switchPlayout(boolean music) {
        if (released) return false;
        this.musicPlayout = music;
        return true;
    }

    /**
     * Only stores the flag here, since nothing is played out; WebRTC silences playout with it.
     */
    public void setSpeakerMute(boolean mute) {
        this.speakerMuted = mute;
    }

    public synchronized void enableReportCacheRecording(int seconds) {
        cache = new byte[config.sampleRate * 2 * Math.max(1, seconds)];
        cacheWrite = 0;
        cacheFill = 0;
    }

    public synchronized void disableReportCacheRecording() {
        cache = null;
        cacheFill = 0;
    }

    public synchronized int getCachedPcmSize() {
        return cacheFill;
    }

    /** Copies the cached PCM, oldest first, into the direct buffer; returns the byte count. */
    public synchronized int exportCachedPcm(ByteBuffer out) {
        if (cache == null || !out.isDirect()) return -1;
        int n = Math.min(cacheFill, out.capacity());
        int start = (cacheWrite - cacheFill + cache.length) % cache.length;
        for (int i = 0; i < n; i++) out.put(i, cache[(start + i) % cache.length]);
        return n;
    }

    /**
     * Stops capture and marks the module released; WebRTC's release also frees the native module.
     */
    public void release() {
        selfStopRecording();
        released = true;
    }
}
