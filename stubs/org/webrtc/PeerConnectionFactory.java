// Stand-in for the custom WebRTC build the voice engine was made for (no served artifact has its
// members and its native library cannot load here). Plain Java, called members only.
package org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
    /** Audio codecs this stand-in offers, in offer order, with their payload types. */
    static final List<String> AUDIO_CODECS = List.of("opus", "red", "G722", "PCMU", "PCMA", "CN", "telephone-event");
    static final int[] PAYLOAD_TYPES = {111, 63, 9, 0, 8, 13, 126};

    private static volatile String fieldTrials = "";

    public static class InitializationOptions {
        final String fieldTrials;
        final Loggable loggable;
        final Logging.Severity severity;

        private InitializationOptions(String fieldTrials, Loggable loggable, Logging.Severity severity) {
            this.fieldTrials = fieldTrials;
            this.loggable = loggable;
            this.severity = severity;
        }

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            private String fieldTrials = "";
            private Loggable loggable;
            private Logging.Severity severity = Logging.Severity.LS_NONE;

            /**
             * Ignored here; in WebRTC a true value turns on the internal tracer.
             */
            public Builder setEnableInternalTracer(boolean enable) {
                return this;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
                this.loggable = loggable;
                this.severity = severity;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(fieldTrials, loggable, severity);
            }
        }
    }

    public static class Builder {
        private JavaAudioDeviceModule audioDeviceModule;

        public Builder setAudioDeviceModule(JavaAudioDeviceModule audioDeviceModule) {
            this.audioDeviceModule = audioDeviceModule;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(audioDeviceModule);
        }
    }

    /**
     * Only stores the options; WebRTC's initialize also loads its native library.
     */
    public static void initialize(InitializationOptions options) {
        fieldTrials = options.fieldTrials;
        Logging.injected = options.loggable;
        Logging.minSeverity = options.severity;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The optional processing modules of the custom build are not in this stand-in. */
    public static boolean isAecmSupported() {
        return false;
    }

    public static boolean isMicTouchDetectorSupported() {
        return false;
    }

    public static boolean isRnnNoiseSuppressionSupported() {
        return false;
    }

    public static boolean isSpeexDspSupported() {
        return false;
    }

    final JavaAudioDeviceModule audioDeviceModule;
    private volatile boolean disposed;

    private PeerConnectionFactory(JavaAudioDeviceModule audioDeviceModule) {
        this.audioDeviceModule = audioDeviceModule;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
        return new PeerConnection(this, config, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        // The custom build's APM dumps the captured PCM when asked through these constraints.
        if (audioDeviceModule != null && constraints != null && "true".equals(constraints.find("AudioPcmDumpEnable"))) {
            audioDeviceModule.setPcmDumpPath(constraints.find("AudioPcmDumpPath"));
        }
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id, source);
    }

    public RtpCapabilities getRtpSenderCapabilities(MediaStreamTrack.MediaType mediaType) {
        return capabilities(mediaType);
    }

    public RtpCapabilities getRtpReceiverCapabilities(MediaStreamTrack.MediaType mediaType) {
        return capabilities(mediaType);
    }

    /**
     * Builds a fixed list rather than asking the native engine; for any kind but audio it gives an
     * empty list here, where WebRTC lists video codecs.
     */
    private static RtpCapabilities capabilities(MediaStreamTrack.MediaType mediaType) {
        List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>();
        if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
            for (int i = 0; i < AUDIO_CODECS.size(); i++) {
                String name = AUDIO_CODECS.get(i);
                int clock = name.equals("G722") || name.startsWith("PCM") || name.equals("CN") ? 8000 : 48000;
                codecs.add(new RtpCapabilities.CodecCapability(PAYLOAD_TYPES[i], name, clock, name.equals("opus") || name.equals("red") ? 2 : 1));
            }
        }
        return new RtpCapabilities(codecs);
    }

    /**
     * Empty here; WebRTC stops a dump begun by startAecDump.
     */
    public void stopAecDump() {
    }

    /**
     * Only createPeerConnection checks this flag here; after WebRTC's dispose, every factory
     * method throws IllegalStateException.
     */
    public void dispose() {
        disposed = true;
    }
}
