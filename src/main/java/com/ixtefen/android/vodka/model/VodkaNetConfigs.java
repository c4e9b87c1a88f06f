/*
 * Holds the voice SDK settings from a login response as a sorted map of raw string values and
 * reads each one on demand through a typed getter. updateData fills the map, copy makes an
 * independent map, and applyChannelEnvType folds the COMPLEX. overrides onto their plain keys in
 * place, so the plain values it replaces are gone for every later read of that object. Each getter
 * goes through one of the private parsers (string, integer, optionalInt, number, choice, bool,
 * list, pairs), which parse at every call rather than caching, so a getter always sees the latest
 * update. The static helpers check Android capture sources and turn integer codes into labels for
 * logs.
 */
package com.ixtefen.android.vodka.model;

import android.media.MediaRecorder;

import com.ixtefen.android.vodka.model.unity.ChannelEnvType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import protocommon.Common;
import renviro.Http;

/**
 * Voice net configs sent by the login server as named SDK values (key = the getter's name in upper
 * snake case, e.g. TCP_TIMEOUT for getTcpTimeout). A value missing from the server, or one that
 * cannot be read, keeps the default written in its getter. Keys prefixed "COMPLEX." override the
 * plain key in a COMPLEX channel environment.
 */
public class VodkaNetConfigs {
    /**
     * The constants of this enum and the next two are matched by name through choice, so a server
     * value must spell one of these names; case does not matter, and an unknown name keeps the
     * getter's default.
     */
    public enum AudioAecAlg { AEC3, AEC3_NEW, AECM, HARDWARE, NONE, SPEEXDSP }

    public enum AudioNsAlg { HARDWARE, WEBRTC, RNNOISE, WEBRTC_RNNOISE, SPEEXDSP, NONE }

    public enum AudioAgcAlg { AGC1, AGC2, SPEEXDSP, NONE }

    /**
     * getValue returns the int given to each constant, but choice still matches the name, so a
     * server value of "2" falls back to the default instead of selecting AGGRESSIVE.
     */
    public enum AudioVadMode {
        NORMAL(0), LOW_BITRATE(1), AGGRESSIVE(2), VERY_AGGRESSIVE(3);

        private final int value;

        AudioVadMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AudioNsLevel {
        LOW(0), MODERATE(1), HIGH(2), VERY_HIGH(3);

        private final int value;

        AudioNsLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * applyChannelEnvType strips this eight-character prefix, so COMPLEX.TCP_TIMEOUT becomes an
     * override for TCP_TIMEOUT.
     */
    private static final String COMPLEX_PREFIX = "COMPLEX.";

    /**
     * Raw server strings by key. A TreeMap keeps keys sorted, so toString lists them in a stable
     * order, and equals and hashCode depend only on the entries. Nothing here is synchronized.
     */
    private final Map<String, String> values = new TreeMap<>();

    public VodkaNetConfigs() {
    }

    /** Takes the SDK values of a login response, the sdkParams ones first. */
    public void updateData(Http.CSMajorLoginResp resp) {
        // A null response leaves the current values untouched.
        if (resp == null) {
            return;
        }
        // The sdkParams list is applied first and the top-level list second; since put replaces, a
        // key in both lists ends with the top-level value, and within one list the last entry
        // wins. Keys are never removed, so values from an earlier login stay unless replaced.
        for (Common.SDK.Value v : resp.getSdkParams().getValuesList()) {
            values.put(v.getKey(), v.getValue());
        }
        for (Common.SDK.Value v : resp.getValuesList()) {
            values.put(v.getKey(), v.getValue());
        }
    }

    public VodkaNetConfigs copy() {
        // The new object gets its own TreeMap holding the same immutable strings, so
        // applyChannelEnvType or updateData on the copy leaves this object unchanged.
        VodkaNetConfigs copy = new VodkaNetConfigs();
        copy.values.putAll(values);
        return copy;
    }

    public void applyChannelEnvType(ChannelEnvType envType) {
        // Any other environment type, null included, returns with no change.
        if (envType != ChannelEnvType.COMPLEX) {
            return;
        }
        // The entries are snapshotted because putting a new plain key into the TreeMap while
        // iterating its own entry set would throw ConcurrentModificationException. Example:
        // {COMPLEX.TCP_TIMEOUT=8000, TCP_TIMEOUT=5000} becomes TCP_TIMEOUT=8000 while the prefixed
        // entry stays; a second call changes nothing more.
        for (Map.Entry<String, String> e : new ArrayList<>(values.entrySet())) {
            if (e.getKey().startsWith(COMPLEX_PREFIX)) {
                values.put(e.getKey().substring(COMPLEX_PREFIX.length()), e.getValue());
            }
        }
    }

    public static boolean isValidAudioRecordSource(int source) {
        // Accepts DEFAULT (0) through VOICE_PERFORMANCE (10) inclusive except 8. Example: 7 gives
        // true, 8 gives false, and -1 or 11 give false.
        return source >= MediaRecorder.AudioSource.DEFAULT && source <= MediaRecorder.AudioSource.VOICE_PERFORMANCE
                && source != 8 /* REMOTE_SUBMIX */;
    }

    public static String formatAudioRecordSource(int source) {
        // Only the listed sources get names; any other value, such as 3, comes back as UNKNOWN(3).
        switch (source) {
            case MediaRecorder.AudioSource.DEFAULT: return "DEFAULT(0)";
            case MediaRecorder.AudioSource.MIC: return "MIC(1)";
            case MediaRecorder.AudioSource.CAMCORDER: return "CAMCORDER(5)";
            case MediaRecorder.AudioSource.VOICE_RECOGNITION: return "VOICE_RECOGNITION(6)";
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION: return "VOICE_COMMUNICATION(7)";
            case MediaRecorder.AudioSource.UNPROCESSED: return "UNPROCESSED(9)";
            case MediaRecorder.AudioSource.VOICE_PERFORMANCE: return "VOICE_PERFORMANCE(10)";
            default: return "UNKNOWN(" + source + ")";
        }
    }

    public static String formatAudioOpenSLESPerformanceMode(int mode) {
        switch (mode) {
            case 0: return "NONE(0)";
            case 1: return "LATENCY(1)";
            case 2: return "LATENCY_EFFECTS(2)";
            case 3: return "POWER_SAVING(3)";
            default: return "UNKNOWN(" + mode + ")";
        }
    }

    public static String formatAudioOpusSignalType(int type) {
        switch (type) {
            case -1: return "AUTO(-1)";
            case 0: return "VOICE(0)";
            case 1: return "MUSIC(1)";
            default: return "UNKNOWN(" + type + ")";
        }
    }

    private String string(String key, String def) {
        // Only absence selects the default; a present empty string is returned as it is.
        String v = values.get(key);
        return v == null ? def : v;
    }

    private int integer(String key, int def) {
        try {
            // The default goes through String.valueOf so an absent key parses back to the default.
            // trim lets padded values parse: " 300 " gives 300, while "3.5" or "3000000000"
            // (beyond int range) throw NumberFormatException and return def.
            return Integer.parseInt(string(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private Integer optionalInt(String key) {
        // Returns null when the key is absent or unreadable, letting a caller skip the setting
        // instead of applying an invented value; " 40 " gives 40, "4x" gives null.
        String v = values.get(key);
        try {
            return v == null ? null : Integer.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private float number(String key, float def) {
        try {
            // Float.parseFloat accepts forms such as "1e3" and "NaN"; a comma decimal such as
            // "1,5" falls back to def.
            return Float.parseFloat(string(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** An enum constant by name, in any case; an unknown name keeps the default. */
    private <E extends Enum<E>> E choice(Class<E> type, String key, E def) {
        try {
            // Locale.ROOT keeps the upper-casing independent of the device locale. An absent key
            // yields def.name(), which parses back to def. Example: "aec3_new" gives AEC3_NEW,
            // "aec-3" throws and returns def.
            return Enum.valueOf(type, string(key, def.name()).trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    private boolean bool(String key, boolean def) {
        String v = values.get(key);
        // An absent key gives def; otherwise only "true" in any case or "1" count as true, and any
        // other present value, such as "yes" or "", reads as false whatever the default.
        return v == null ? def : "true".equalsIgnoreCase(v.trim()) || "1".equals(v.trim());
    }

    private List<String> list(String key) {
        String v = values.get(key);
        // Absent or blank values return the shared immutable empty list, so callers must not add
        // to the result.
        if (v == null || v.trim().isEmpty()) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        // Splits on either a comma or '#', trims each piece and drops empty ones: "a, b##c" gives
        // [a, b, c]; duplicates are kept.
        for (String s : v.split("[,#]")) {
            if (!s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }

    /** "k1=v1#k2=v2" to a map in order. */
    private Map<String, String> pairs(String key, String def) {
        // A LinkedHashMap keeps first-seen order; a repeated key replaces its value but keeps its
        // first position.
        Map<String, String> out = new LinkedHashMap<>();
        for (String p : string(key, def).split("#")) {
            // Only the first '=' splits, and eq > 0 skips pieces with no '=' or an empty key.
            // Example: "a=1#b=2=3#=x#c" gives {a=1, b=2=3}. An empty string splits into one empty
            // piece and gives an empty map.
            int eq = p.indexOf('=');
            if (eq > 0) out.put(p.substring(0, eq).trim(), p.substring(eq + 1).trim());
        }
        return out;
    }

    public int getAudioAec3AppendDelayMs() {
        return integer("AUDIO_AEC3_APPEND_DELAY_MS", 0);
    }

    public AudioAecAlg getAudioAecAlg() {
        return choice(AudioAecAlg.class, "AUDIO_AEC_ALG", AudioAecAlg.AEC3);
    }

    public int getAudioAecmDelayBlocks() {
        return integer("AUDIO_AECM_DELAY_BLOCKS", 0);
    }

    public int getAudioAecmEchoMode() {
        return integer("AUDIO_AECM_ECHO_MODE", 3);
    }

    public AudioAgcAlg getAudioAgcAlg() {
        return choice(AudioAgcAlg.class, "AUDIO_AGC_ALG", AudioAgcAlg.AGC2);
    }

    public int getAudioBitRate() {
        return integer("AUDIO_BIT_RATE", 32000);
    }

    public int getAudioBufferDuration() {
        return integer("AUDIO_BUFFER_DURATION", 10000);
    }

    public int getAudioChannelCount() {
        return integer("AUDIO_CHANNEL_COUNT", 1);
    }

    public int getAudioDataChannelPingIntervalMs() {
        return integer("AUDIO_DATA_CHANNEL_PING_INTERVAL_MS", 5000);
    }

    public String getAudioDtlsParams() {
        return string("AUDIO_DTLS_PARAMS", "");
    }

    public int getAudioDynamicFecLossOffPercent() {
        return integer("AUDIO_DYNAMIC_FEC_LOSS_OFF_PERCENT", 2);
    }

    public int getAudioDynamicFecLossOnPercent() {
        return integer("AUDIO_DYNAMIC_FEC_LOSS_ON_PERCENT", 5);
    }

    public int getAudioDynamicFecRttThresholdMs() {
        return integer("AUDIO_DYNAMIC_FEC_RTT_THRESHOLD_MS", 300);
    }

    public int getAudioFixedGain() {
        return integer("AUDIO_FIXED_GAIN", 0);
    }

    public int getAudioFixedGainCeiling() {
        return integer("AUDIO_FIXED_GAIN_CEILING", 0);
    }

    public int getAudioFrameSizeMs() {
        return integer("AUDIO_FRAME_SIZE_MS", 20);
    }

    public Map<String, String> getAudioGoogAEC3NewParams() {
        return pairs("AUDIO_GOOG_AEC3_NEW_PARAMS", "");
    }

    public Map<String, String> getAudioGoogAEC3Params() {
        // When the server sends nothing, the default string from VodkaAEC3Config is parsed exactly
        // like a server value.
        return pairs("AUDIO_GOOG_AEC3_PARAMS", VodkaAEC3Config.WEBRTC_DEFAULT_AUDIO_AEC3_PARAM);
    }

    public float getAudioGoogAutoGainControl2HeadroomDb() {
        return number("AUDIO_GOOG_AUTO_GAIN_CONTROL2_HEADROOM_DB", 0f);
    }

    public float getAudioGoogAutoGainControl2InitialGainDb() {
        return number("AUDIO_GOOG_AUTO_GAIN_CONTROL2_INITIAL_GAIN_DB", 0f);
    }

    public float getAudioGoogAutoGainControl2MaxGainChangeDbPerSec() {
        return number("AUDIO_GOOG_AUTO_GAIN_CONTROL2_MAX_GAIN_CHANGE_DB_PER_SEC", 0f);
    }

    public float getAudioGoogAutoGainControl2MaxGainDb() {
        return number("AUDIO_GOOG_AUTO_GAIN_CONTROL2_MAX_GAIN_DB", 0f);
    }

    public float getAudioGoogAutoGainControl2MaxOutputNoiseLevelDbfs() {
        return number("AUDIO_GOOG_AUTO_GAIN_CONTROL2_MAX_OUTPUT_NOISE_LEVEL_DBFS", 0f);
    }

    public int getAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationInitialLevel() {
        return integer("AUDIO_GOOG_CAPTURE_LEVEL_ADJUSTMENT_ANALOG_MIC_GAIN_EMULATION_INITIAL_LEVEL", 0);
    }

    public float getAudioGoogCaptureLevelAdjustmentPostGainFactor() {
        return number("AUDIO_GOOG_CAPTURE_LEVEL_ADJUSTMENT_POST_GAIN_FACTOR", 0f);
    }

    public float getAudioGoogCaptureLevelAdjustmentPreGainFactor() {
        return number("AUDIO_GOOG_CAPTURE_LEVEL_ADJUSTMENT_PRE_GAIN_FACTOR", 0f);
    }

    public int getAudioGoogCaptureLowPassFilterHz() {
        return integer("AUDIO_GOOG_CAPTURE_LOW_PASS_FILTER_HZ", 8000);
    }

    public int getAudioGoogHowlingCutoffHz() {
        return integer("AUDIO_GOOG_HOWLING_CUTOFF_HZ", 0);
    }

    public int getAudioGoogHowlingDampingFrames() {
        return integer("AUDIO_GOOG_HOWLING_DAMPING_FRAMES", 0);
    }

    public float getAudioGoogHowlingDampingGain() {
        return number("AUDIO_GOOG_HOWLING_DAMPING_GAIN", 0f);
    }

    public int getAudioGoogHowlingFramesTrigger() {
        return integer("AUDIO_GOOG_HOWLING_FRAMES_TRIGGER", 0);
    }

    public float getAudioGoogHowlingMakeupGain() {
        return number("AUDIO_GOOG_HOWLING_MAKEUP_GAIN", 0f);
    }

    public int getAudioGoogHowlingShiftHz() {
        return integer("AUDIO_GOOG_HOWLING_SHIFT_HZ", 0);
    }

    public float getAudioGoogHowlingThreshold() {
        return number("AUDIO_GOOG_HOWLING_THRESHOLD", 0f);
    }

    public int getAudioGoogMicTouchDetectorDuckCutoffHz() {
        return integer("AUDIO_GOOG_MIC_TOUCH_DETECTOR_DUCK_CUTOFF_HZ", 0);
    }

    public float getAudioGoogMicTouchDetectorDuckGain() {
        return number("AUDIO_GOOG_MIC_TOUCH_DETECTOR_DUCK_GAIN", 0f);
    }

    public float getAudioGoogMicTouchDetectorHfRatioThreshold() {
        return number("AUDIO_GOOG_MIC_TOUCH_DETECTOR_HF_RATIO_THRESHOLD", 0f);
    }

    public int getAudioGoogMicTouchDetectorHoldMs() {
        return integer("AUDIO_GOOG_MIC_TOUCH_DETECTOR_HOLD_MS", 0);
    }

    public float getAudioGoogMicTouchDetectorPeriodicityThreshold() {
        return number("AUDIO_GOOG_MIC_TOUCH_DETECTOR_PERIODICITY_THRESHOLD", 0f);
    }

    public int getAudioGoogMicTouchDetectorReleaseMs() {
        return integer("AUDIO_GOOG_MIC_TOUCH_DETECTOR_RELEASE_MS", 0);
    }

    public float getAudioGoogMicTouchDetectorRmsThreshold() {
        return number("AUDIO_GOOG_MIC_TOUCH_DETECTOR_RMS_THRESHOLD", 0f);
    }

    public int getAudioGoogMicTouchDetectorSustainMs() {
        return integer("AUDIO_GOOG_MIC_TOUCH_DETECTOR_SUSTAIN_MS", 0);
    }

    public float getAudioGoogMicTouchDetectorZcrThreshold() {
        return number("AUDIO_GOOG_MIC_TOUCH_DETECTOR_ZCR_THRESHOLD", 0f);
    }

    public AudioNsLevel getAudioGoogNoiseSuppressionLevel() {
        return choice(AudioNsLevel.class, "AUDIO_GOOG_NOISE_SUPPRESSION_LEVEL", AudioNsLevel.HIGH);
    }

    public float getAudioGoogRnnNoiseSuppressionAttenuationGain() {
        return number("AUDIO_GOOG_RNN_NOISE_SUPPRESSION_ATTENUATION_GAIN", 0f);
    }

    public int getAudioGoogRnnNoiseSuppressionGraceMs() {
        return integer("AUDIO_GOOG_RNN_NOISE_SUPPRESSION_GRACE_MS", 0);
    }

    public int getAudioGoogRnnNoiseSuppressionVadThreshold() {
        return integer("AUDIO_GOOG_RNN_NOISE_SUPPRESSION_VAD_THRESHOLD", 0);
    }

    public int getAudioGoogSpeexDspAgcLevel() {
        return integer("AUDIO_GOOG_SPEEX_DSP_AGC_LEVEL", 0);
    }

    public float getAudioGoogSpeexDspAgcMaxGainDb() {
        return number("AUDIO_GOOG_SPEEX_DSP_AGC_MAX_GAIN_DB", 0f);
    }

    public int getAudioGoogSpeexDspEchoFilterMs() {
        return integer("AUDIO_GOOG_SPEEX_DSP_ECHO_FILTER_MS", 0);
    }

    public float getAudioGoogSpeexDspNsSuppressDb() {
        return number("AUDIO_GOOG_SPEEX_DSP_NS_SUPPRESS_DB", 0f);
    }

    public float getAudioGoogTransientSuppressionAttenuationGain() {
        return number("AUDIO_GOOG_TRANSIENT_SUPPRESSION_ATTENUATION_GAIN", 0f);
    }

    public int getAudioGoogTransientSuppressionHoldFrames() {
        return integer("AUDIO_GOOG_TRANSIENT_SUPPRESSION_HOLD_FRAMES", 0);
    }

    public float getAudioGoogTransientSuppressionSpikeRatio() {
        return number("AUDIO_GOOG_TRANSIENT_SUPPRESSION_SPIKE_RATIO", 0f);
    }

    public int getAudioIceBundlePolicy() {
        return integer("AUDIO_ICE_BUNDLE_POLICY", 2);
    }

    public String getAudioIceBundlePolicyName() {
        return string("AUDIO_ICE_BUNDLE_POLICY_NAME", "");
    }

    public int getAudioIceCandidateNetworkPolicy() {
        return integer("AUDIO_ICE_CANDIDATE_NETWORK_POLICY", 0);
    }

    public String getAudioIceCandidateNetworkPolicyName() {
        return string("AUDIO_ICE_CANDIDATE_NETWORK_POLICY_NAME", "");
    }

    public Integer getAudioIceCheckMinIntervalMs() {
        // This getter and the other Integer ones return null when the server sends no readable
        // value.
        return optionalInt("AUDIO_ICE_CHECK_MIN_INTERVAL_MS");
    }

    public int getAudioIceConnectionReceivingTimeoutMs() {
        // The default here is -1 rather than a positive timeout.
        return integer("AUDIO_ICE_CONNECTION_RECEIVING_TIMEOUT_MS", -1);
    }

    public int getAudioIceContinualGatheringPolicy() {
        return integer("AUDIO_ICE_CONTINUAL_GATHERING_POLICY", 1);
    }

    public String getAudioIceContinualGatheringPolicyName() {
        return string("AUDIO_ICE_CONTINUAL_GATHERING_POLICY_NAME", "");
    }

    public int getAudioIceDisconnectedGracePeriodMs() {
        return integer("AUDIO_ICE_DISCONNECTED_GRACE_PERIOD_MS", 2000);
    }

    public int getAudioIceMaxRestartAttempts() {
        return integer("AUDIO_ICE_MAX_RESTART_ATTEMPTS", 3);
    }

    public int getAudioIceRestartFailureRetryDelayMs() {
        return integer("AUDIO_ICE_RESTART_FAILURE_RETRY_DELAY_MS", 1000);
    }

    public int getAudioIceRestartRecoveryTimeoutMs() {
        return integer("AUDIO_ICE_RESTART_RECOVERY_TIMEOUT_MS", 5000);
    }

    public Integer getAudioIceStableWritableConnectionPingIntervalMs() {
        return optionalInt("AUDIO_ICE_STABLE_WRITABLE_CONNECTION_PING_INTERVAL_MS");
    }

    public Integer getAudioIceStunCandidateKeepaliveIntervalMs() {
        return optionalInt("AUDIO_ICE_STUN_CANDIDATE_KEEPALIVE_INTERVAL_MS");
    }

    public Integer getAudioIceUnwritableMinChecks() {
        return optionalInt("AUDIO_ICE_UNWRITABLE_MIN_CHECKS");
    }

    public Integer getAudioIceUnwritableTimeoutMs() {
        return optionalInt("AUDIO_ICE_UNWRITABLE_TIMEOUT_MS");
    }

    public int getAudioInitialCaptureMuteMs() {
        return integer("AUDIO_INITIAL_CAPTURE_MUTE_MS", 0);
    }

    public int getAudioInitialRemoteSpeakingCount() {
        return integer("AUDIO_INITIAL_REMOTE_SPEAKING_COUNT", 3);
    }

    public int getAudioJitterBufferMaxDelayMs() {
        return integer("AUDIO_JITTER_BUFFER_MAX_DELAY_MS", 0);
    }

    public int getAudioJitterBufferMaxPackets() {
        return integer("AUDIO_JITTER_BUFFER_MAX_PACKETS", 50);
    }

    public int getAudioJitterBufferMinDelayMs() {
        return integer("AUDIO_JITTER_BUFFER_MIN_DELAY_MS", 0);
    }

    public int getAudioJitterBufferPostponeDecodeLevel() {
        return integer("AUDIO_JITTER_BUFFER_POSTPONE_DECODE_LEVEL", 0);
    }

    public int getAudioMaxRemoteSpeakingCount() {
        return integer("AUDIO_MAX_REMOTE_SPEAKING_COUNT", 3);
    }

    public AudioNsAlg getAudioNsAlg() {
        return choice(AudioNsAlg.class, "AUDIO_NS_ALG", AudioNsAlg.WEBRTC);
    }

    public int getAudioOpenSLESMode() {
        return integer("AUDIO_OPEN_SLES_MODE", 0);
    }

    public int getAudioOpenSLESPerformanceMode() {
        return integer("AUDIO_OPEN_SLES_PERFORMANCE_MODE", 0);
    }

    public int getAudioOpusComplexity() {
        return integer("AUDIO_OPUS_COMPLEXITY", 5);
    }

    public int getAudioOpusMaxAverageBitRate() {
        return integer("AUDIO_OPUS_MAX_AVERAGE_BIT_RATE", 32000);
    }

    public int getAudioOpusMaxPlaybackRate() {
        return integer("AUDIO_OPUS_MAX_PLAYBACK_RATE", 48000);
    }

    public int getAudioOpusOutputSampleRate() {
        return integer("AUDIO_OPUS_OUTPUT_SAMPLE_RATE", 48000);
    }

    public int getAudioOpusSampleRate() {
        return integer("AUDIO_OPUS_SAMPLE_RATE", 16000);
    }

    public int getAudioOpusSignalType() {
        // The default -1 is the code formatAudioOpusSignalType labels AUTO(-1).
        return integer("AUDIO_OPUS_SIGNAL_TYPE", -1);
    }

    public int getAudioOpusSpropStereo() {
        return integer("AUDIO_OPUS_SPROP_STEREO", 0);
    }

    public int getAudioOpusStereo() {
        return integer("AUDIO_OPUS_STEREO", 0);
    }

    public int getAudioOpusUseDtx() {
        return integer("AUDIO_OPUS_USE_DTX", 0);
    }

    public int getAudioOpusUseInbandFec() {
        return integer("AUDIO_OPUS_USE_INBAND_FEC", 1);
    }

    public int getAudioPayloadType() {
        return integer("AUDIO_PAYLOAD_TYPE", 111);
    }

    public float getAudioPlayoutBufferSizeFactor() {
        return number("AUDIO_PLAYOUT_BUFFER_SIZE_FACTOR", 1.0f);
    }

    public int getAudioPtime() {
        return integer("AUDIO_PTIME", 20);
    }

    public int getAudioRecordSource() {
        // The default 7 is the source that formatAudioRecordSource labels VOICE_COMMUNICATION(7);
        // the value read here is not checked with isValidAudioRecordSource.
        return integer("AUDIO_RECORD_SOURCE", 7);
    }

    public String getAudioRemoteSpeakingCountInfo() {
        return string("AUDIO_REMOTE_SPEAKING_COUNT_INFO", "");
    }

    public String getAudioRtpHeaderExtensions() {
        // Returned as the raw '#'-joined string; unlike list and pairs, nothing here splits it.
        return string("AUDIO_RTP_HEADER_EXTENSIONS", "audioLevel#absSendTime#transportCc");
    }

    public int getAudioSignalingSpeakingStatusHangoverMs() {
        return integer("AUDIO_SIGNALING_SPEAKING_STATUS_HANGOVER_MS", 1000);
    }

    public int getAudioSignalingVadSilenceThreshold() {
        return integer("AUDIO_SIGNALING_VAD_SILENCE_THRESHOLD", 80);
    }

    public int getAudioSignalingVadSpeechThreshold() {
        return integer("AUDIO_SIGNALING_VAD_SPEECH_THRESHOLD", 5);
    }

    public int getAudioUplinkLossSimBurstLength() {
        return integer("AUDIO_UPLINK_LOSS_SIM_BURST_LENGTH", 1);
    }

    public int getAudioUplinkLossSimLossPercent() {
        return integer("AUDIO_UPLINK_LOSS_SIM_LOSS_PERCENT", 0);
    }

    public int getAudioVadFrameMs() {
        return integer("AUDIO_VAD_FRAME_MS", 20);
    }

    public AudioVadMode getAudioVadMode() {
        return choice(AudioVadMode.class, "AUDIO_VAD_MODE", AudioVadMode.AGGRESSIVE);
    }

    public int getAudioVadSilenceThreshold() {
        return integer("AUDIO_VAD_SILENCE_THRESHOLD", 50);
    }

    public int getAudioVadSpeechThreshold() {
        return integer("AUDIO_VAD_SPEECH_THRESHOLD", 3);
    }

    public List<String> getEventReportAddresses() {
        // Both address getters split on commas or '#' and return an empty list when the key is
        // absent.
        return list("EVENT_REPORT_ADDRESSES");
    }

    public int getEventReportInternal() {
        return integer("EVENT_REPORT_INTERNAL", 8000);
    }

    public int getLogLevel() {
        return integer("LOG_LEVEL", 2);
    }

    public int getLogMaxFileMb() {
        return integer("LOG_MAX_FILE_MB", 5);
    }

    public String getLogName() {
        return string("LOG_NAME", "vodka");
    }

    public List<String> getReportAddresses() {
        return list("REPORT_ADDRESSES");
    }

    public int getStatsSkipMemberThreshold() {
        return integer("STATS_SKIP_MEMBER_THRESHOLD", 8);
    }

    public int getTcpHeartbeatInternal() {
        return integer("TCP_HEARTBEAT_INTERNAL", 3000);
    }

    public int getTcpMaxRetryDelayMs() {
        return integer("TCP_MAX_RETRY_DELAY_MS", 10000);
    }

    public int getTcpRetries() {
        return integer("TCP_RETRIES", 3);
    }

    public int getTcpRetryDelayMs() {
        return integer("TCP_RETRY_DELAY_MS", 1000);
    }

    public int getTcpTimeout() {
        return integer("TCP_TIMEOUT", 5000);
    }

    public int getThreadWatchdogHeartbeatMs() {
        return integer("THREAD_WATCHDOG_HEARTBEAT_MS", 1000);
    }

    public int getThreadWatchdogReDumpIntervalMs() {
        return integer("THREAD_WATCHDOG_RE_DUMP_INTERVAL_MS", 30000);
    }

    public int getThreadWatchdogStallThresholdMs() {
        return integer("THREAD_WATCHDOG_STALL_THRESHOLD_MS", 5000);
    }

    public boolean isAudioDevicePeriodicStatsEnable() {
        return bool("AUDIO_DEVICE_PERIODIC_STATS_ENABLE", false);
    }

    public boolean isAudioDynamicFecEnabled() {
        return bool("AUDIO_DYNAMIC_FEC_ENABLED", false);
    }

    public boolean isAudioGoogAutoGainControl2AdaptiveDigitalEnabled() {
        return bool("AUDIO_GOOG_AUTO_GAIN_CONTROL2_ADAPTIVE_DIGITAL_ENABLED", false);
    }

    public boolean isAudioGoogAutoGainControl2InputVolumeControllerEnabled() {
        return bool("AUDIO_GOOG_AUTO_GAIN_CONTROL2_INPUT_VOLUME_CONTROLLER_ENABLED", false);
    }

    public boolean isAudioGoogCaptureLevelAdjustment() {
        return bool("AUDIO_GOOG_CAPTURE_LEVEL_ADJUSTMENT", false);
    }

    public boolean isAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationEnabled() {
        return bool("AUDIO_GOOG_CAPTURE_LEVEL_ADJUSTMENT_ANALOG_MIC_GAIN_EMULATION_ENABLED", false);
    }

    public boolean isAudioGoogCaptureLowPassFilter() {
        return bool("AUDIO_GOOG_CAPTURE_LOW_PASS_FILTER", false);
    }

    public boolean isAudioGoogHighpassFilter() {
        return bool("AUDIO_GOOG_HIGHPASS_FILTER", true);
    }

    public boolean isAudioGoogHowlingSuppression() {
        return bool("AUDIO_GOOG_HOWLING_SUPPRESSION", false);
    }

    public boolean isAudioGoogMicTouchDetector() {
        return bool("AUDIO_GOOG_MIC_TOUCH_DETECTOR", false);
    }

    public boolean isAudioGoogRnnNoiseSuppressionVadGateEnabled() {
        return bool("AUDIO_GOOG_RNN_NOISE_SUPPRESSION_VAD_GATE_ENABLED", false);
    }

    public boolean isAudioGoogSpeexDspAecEnabled() {
        return bool("AUDIO_GOOG_SPEEX_DSP_AEC_ENABLED", false);
    }

    public boolean isAudioGoogSpeexDspAgcEnabled() {
        return bool("AUDIO_GOOG_SPEEX_DSP_AGC_ENABLED", false);
    }

    public boolean isAudioGoogSpeexDspNsEnabled() {
        return bool("AUDIO_GOOG_SPEEX_DSP_NS_ENABLED", false);
    }

    public boolean isAudioGoogTransientSuppression() {
        return bool("AUDIO_GOOG_TRANSIENT_SUPPRESSION", false);
    }

    public boolean isAudioJitterBufferFastAccelerate() {
        return bool("AUDIO_JITTER_BUFFER_FAST_ACCELERATE", false);
    }

    public boolean isAudioOpusExternalVadDtxEnable() {
        return bool("AUDIO_OPUS_EXTERNAL_VAD_DTX_ENABLE", false);
    }

    public boolean isAudioPcmDumpEnable() {
        return bool("AUDIO_PCM_DUMP_ENABLE", false);
    }

    public boolean isAudioRtpExtensionAbsSendTimeEnabled() {
        return bool("AUDIO_RTP_EXTENSION_ABS_SEND_TIME_ENABLED", true);
    }

    public boolean isAudioRtpExtensionAudioLevelEnabled() {
        return bool("AUDIO_RTP_EXTENSION_AUDIO_LEVEL_ENABLED", true);
    }

    public boolean isAudioRtpExtensionTransportCcEnabled() {
        return bool("AUDIO_RTP_EXTENSION_TRANSPORT_CC_ENABLED", true);
    }

    public boolean isAudioSdpCompressEnable() {
        return bool("AUDIO_SDP_COMPRESS_ENABLE", true);
    }

    public boolean isAudioTrackAttributeCacheEnable() {
        return bool("AUDIO_TRACK_ATTRIBUTE_CACHE_ENABLE", false);
    }

    public boolean isAudioUplinkLossSimEnabled() {
        return bool("AUDIO_UPLINK_LOSS_SIM_ENABLED", false);
    }

    public boolean isEventReportEnable() {
        return bool("EVENT_REPORT_ENABLE", true);
    }

    public boolean isReportEnable() {
        return bool("REPORT_ENABLE", true);
    }

    public boolean isRtpPacketLogEnable() {
        return bool("RTP_PACKET_LOG_ENABLE", false);
    }

    public boolean isThreadWatchdogEnable() {
        return bool("THREAD_WATCHDOG_ENABLE", false);
    }

    @Override
    public boolean equals(Object o) {
        // Compares the raw maps, COMPLEX. keys included, so configs whose getters give equal
        // results can still differ, for example "5" against " 5".
        return o instanceof VodkaNetConfigs && values.equals(((VodkaNetConfigs) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        // TreeMap's toString gives sorted entries, e.g. VodkaNetConfigs{LOG_LEVEL=3,
        // TCP_TIMEOUT=8000}.
        return "VodkaNetConfigs" + values;
    }
}
