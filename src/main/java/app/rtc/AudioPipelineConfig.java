/*
 * Resolves which echo cancellation, noise suppression and gain control algorithms actually run,
 * turns that choice into WebRTC MediaConstraints and JavaAudioDeviceModule settings, and renders a
 * text report of the whole audio setup. configureAudioModule does the resolution: it checks
 * Android's platform effects and probes the native library for each optional algorithm, and it
 * falls back to AEC3, Wiener NS or AGC2 when a requested one is unavailable. The results are kept
 * in shared fields: the effective algorithms, the support and fallback flags, the serialized AEC3
 * params and the delay-estimation flag. createMediaConstraints and describePipeline read those
 * fields, so they should run after configureAudioModule; before that they see the field defaults.
 * Module parameters travel as positional '#'-joined strings, and the AEC3 params travel as
 * '#'-joined key=value pairs.
 */
package app.rtc;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import logging.Logger;

import com.ixtefen.android.vodka.model.VodkaAEC3Config;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.util.LinkedHashMap;
import java.util.Map;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Audio signal processing pipeline configurator.
 * <p>
 * Handles AEC/NS/AGC mode arbitration, MediaConstraints,
 * JavaAudioDeviceModule configuration, and pipeline description for logging.
 */
public class AudioPipelineConfig {

    /**
     * Log tag shared by every log line this class writes, so all algorithm-resolution messages can
     * be filtered together.
     */
    private static final String WEBRTC_ALGS = "WebRTCAlgs";

    /**
     * Source of every tuning value. Getters are called each time a method runs, so most values are
     * read fresh. The one exception is the AEC3 param map, which applyAecAlg serializes once into
     * aec3ParamsOverride.
     */
    private final VodkaNetConfigs config;
    /**
     * The requested AEC. configureAec maps it to effectiveAecAlg. A null value matches none of the
     * constants, so it reaches the final fallback and resolves to AEC3.
     */
    private final VodkaNetConfigs.AudioAecAlg configuredAecAlg;


    /**
     * Only stores its arguments. Nothing is resolved until configureAudioModule runs, so the
     * resolved-state fields keep their defaults until then.
     */
    public AudioPipelineConfig(VodkaNetConfigs config, VodkaNetConfigs.AudioAecAlg configuredAecAlg) {
        this.config = config;
        this.configuredAecAlg = configuredAecAlg;
    }

    // ===== Resolved runtime state =====
    private VodkaNetConfigs.AudioAecAlg effectiveAecAlg = VodkaNetConfigs.AudioAecAlg.AEC3;
    /**
     * These defaults are what createMediaConstraints and describePipeline see if
     * configureAudioModule has not run yet. With them AEC3 counts as active with an empty param
     * string, Wiener NS is on, and AGC2 is selected.
     */
    private VodkaNetConfigs.AudioNsAlg effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
    private VodkaNetConfigs.AudioAgcAlg effectiveAgcAlg = VodkaNetConfigs.AudioAgcAlg.AGC2;
    /**
     * True only when HARDWARE AEC is configured and the platform reports AcousticEchoCanceler as
     * available. configureAec clears it first on every call.
     */
    private boolean hardwareAecActive;
    /**
     * True only when HARDWARE NS is configured and NoiseSuppressor is available. configureNs
     * clears it first on every call.
     */
    private boolean hardwareNsActive;
    /**
     * AEC3 params serialized as key=value pairs joined by '#'. applyAecAlg also fills it when AECM
     * is effective, so createMediaConstraints and the delay-estimation check only use it while
     * AEC3 or AEC3_NEW is active. It stays empty for NONE, HARDWARE and SpeexDSP AEC.
     */
    private String aec3ParamsOverride = "";
    /**
     * Overwritten by the native query in configureAec. describePipeline prints this default if it
     * runs before configuration.
     */
    private boolean aecmSupported = true;   // Default assume native library is compiled with AECM
    private boolean aecmFallback = false;   // True if AECM requested but not supported at runtime
    private boolean rnnoiseSupported = true; // Default assume native library is compiled with RNNoise
    private boolean rnnoiseFallback = false; // True if RNNoise requested but not supported at runtime
    private boolean micTouchSupported = true; // Default assume native library is compiled with Mic Touch Detector
    private boolean micTouchFallback = false; // True if Mic Touch Detector requested but runtime does not support it
    /**
     * Written by both configureAec and configureNs, so the value from configureNs stands.
     * configureAgc then reads it to decide on SpeexDSP AGC.
     */
    private boolean speexDspSupported = true;
    // True if SpeexDSP requested but not supported at runtime
    private boolean speexDspFallback = false;
    /**
     * Recomputed on every configureAudioModule call and forced false for non-AEC3 modes.
     * describePipeline prints it only inside the AEC3 entry.
     */
    private boolean delayEstimationEnabled; // Java delay estimation state passed to the ADM builder
    /**
     * A Boolean, not a boolean, so describePipeline can tell "never set" (null, no warning) apart
     * from a locked true or false.
     */
    private Boolean dynamicFecLockState; // field-trial state locked at process init; null if not set
    /** Configured AudioRecord source; defaults to AudioSource.UNPROCESSED. */
    private int audioRecordSource = android.media.MediaRecorder.AudioSource.UNPROCESSED;
    /** AudioRecord source actually resolved by the runtime builder; 0 until set. */
    private int resolvedAudioRecordSource = 0;
    /** Reason reported for the resolved AudioRecord source. */
    private String audioRecordSourceReason = "not configured";

    // ===== MediaConstraints builder =====

    private static MediaConstraints.KeyValuePair stringConstraint(String key, String value) {
        // Values pass through unchanged. Param strings built here use '#' between fields, so that
        // character separates positions.
        return new MediaConstraints.KeyValuePair(key, value);
    }

    /**
     * Booleans reach the native side as the literal text "true" or "false".
     */
    private static MediaConstraints.KeyValuePair boolConstraint(String key, boolean value) {
        return new MediaConstraints.KeyValuePair(key, String.valueOf(value));
    }

    /**
     * Ints are sent as decimal text, for example 20 becomes "20".
     */
    private static MediaConstraints.KeyValuePair intConstraint(String key, int value) {
        return new MediaConstraints.KeyValuePair(key, String.valueOf(value));
    }

    /**
     * Record the configured and resolved AudioRecord source and the reason for the resolution;
     * a null reason is stored as an empty string.
     */
    public void setAudioRecordSource(int source, int resolvedSource, String reason) {
        // Nothing here checks the source codes. In this class the three values are read only by
        // describePipeline, which formats the two sources through the config's formatter.
        this.audioRecordSource = source;
        this.resolvedAudioRecordSource = resolvedSource;
        this.audioRecordSourceReason = reason == null ? "" : reason;
    }

    /**
     * Set the field-trial state locked at process init; stays null until set.
     */
    public void setDynamicFecLockState(boolean lockState) {
        // Autoboxed into the Boolean field. Once set, it cannot go back to null through this
        // class.
        this.dynamicFecLockState = lockState;
    }

    /**
     * Create MediaConstraints with all audio processing params, driven by
     * config and resolved AEC/NS/AGC modes.
     */
    public MediaConstraints createMediaConstraints(PcmDumpManager pcmDump) {
        // Every key below is added to the mandatory list unconditionally. A disabled module still
        // sends false, an empty string or 0, so the native side always receives the full set. The
        // AEC, NS, AGC and mic-touch values come from the resolved fields, so call this after
        // configureAudioModule.
        MediaConstraints mediaConstraints = new MediaConstraints();

        // --- EC (Echo Cancellation) ---
        // AEC3/AEC3_NEW use software enable; other modes disable software AEC3
        mediaConstraints.mandatory.add(boolConstraint(
                "googEchoCancellation", isAec3Active()));
        // Follows the effective AEC, not the requested one. If AECM was requested but fell back to
        // AEC3, this is false and googEchoCancellation is true.
        mediaConstraints.mandatory.add(boolConstraint(
                "googEchoCancellationMobile", isAecmSelected()));
        // Sent even when AECM is off, as echoMode#delayBlocks. For example, echo mode 2 with 0
        // delay blocks gives "2#0".
        mediaConstraints.mandatory.add(stringConstraint(
                "googEchoCancellationMobileParam", aecmParams()));
        // Gated on AEC3 because aec3ParamsOverride also holds the AEC3 params when AECM is
        // effective. Without the gate they would be sent next to AECM.
        mediaConstraints.mandatory.add(stringConstraint(
                "googEchoCancellationParam", isAec3Active() ? aec3ParamsOverride : ""));
        // The extra stream delay applies only to AEC3 and AEC3_NEW. Every other mode sends 0.
        mediaConstraints.mandatory.add(intConstraint(
                "googAec3AppendDelayMs", isAec3Active() ? config.getAudioAec3AppendDelayMs() : 0));

        // Debug event hooks are always requested off.
        mediaConstraints.mandatory.add(boolConstraint(
                "googEchoCancellationNearendDebugEvent", false));

        // --- Howling ---
        mediaConstraints.mandatory.add(boolConstraint(
                "googHowlingSuppression", config.isAudioGoogHowlingSuppression()));
        // Seven positional values in a fixed order: shift Hz, threshold, damping gain, frames
        // trigger, damping frames, makeup gain and cutoff Hz. They are sent whether or not howling
        // suppression is on.
        mediaConstraints.mandatory.add(stringConstraint(
                "googHowlingSuppressionParams", howlingParams()));

        // --- NS (Ns / RNNoise / Transient Suppression) ---
        // Wiener NS runs for WEBRTC and WEBRTC_RNNOISE (Wiener -> RNNoise).
        mediaConstraints.mandatory.add(boolConstraint("googNoiseSuppression",
                effectiveNsAlg == VodkaNetConfigs.AudioNsAlg.WEBRTC
                        || effectiveNsAlg == VodkaNetConfigs.AudioNsAlg.WEBRTC_RNNOISE));
        // The level index is sent even when Wiener NS is off. NS modes NONE, HARDWARE and SPEEXDSP
        // leave both the Wiener and RNNoise flags false.
        mediaConstraints.mandatory.add(intConstraint(
                "googNoiseSuppressionLevel",
                config.getAudioGoogNoiseSuppressionLevel().getValue()));
        // RNNoise: dedicated NN NS (only when native lib has support compiled in)
        mediaConstraints.mandatory.add(boolConstraint("googRnnNoiseSuppression",
                effectiveNsAlg == VodkaNetConfigs.AudioNsAlg.RNNOISE
                        || effectiveNsAlg == VodkaNetConfigs.AudioNsAlg.WEBRTC_RNNOISE));
        // Flag first, then threshold, attenuation gain and grace ms. For example, gate on, 0.6,
        // 0.1 and 200 give "1#0.6#0.1#200". Both RNNOISE and WEBRTC_RNNOISE use this string.
        mediaConstraints.mandatory.add(stringConstraint(
            "googRnnNoiseSuppressionParams", rnnoiseParams()));
        // Transient suppression is switched on straight from config and has no native capability
        // check or fallback.
        mediaConstraints.mandatory.add(boolConstraint(
            "googTransientSuppression", config.isAudioGoogTransientSuppression()));
        // Attenuation gain, spike ratio and hold frames, in that order.
        mediaConstraints.mandatory.add(stringConstraint(
            "googTransientSuppressionParams", transientParams()));

        // --- Mic Touch Detector ---
        mediaConstraints.mandatory.add(boolConstraint("googMicTouchDetector", isMicTouchActive()));
        // The enable flag above uses isMicTouchActive, so it is false when the native build lacks
        // the detector even if config asks for it. The params are still sent.
        mediaConstraints.mandatory.add(stringConstraint("googMicTouchDetectorParams", micTouchParams()));

        // --- HPF (High-Pass Filter) ---
        mediaConstraints.mandatory.add(boolConstraint(
                "googHighpassFilter", config.isAudioGoogHighpassFilter()));

        // --- Capture Low-Pass Filter (uplink) ---
        mediaConstraints.mandatory.add(boolConstraint(
                "googCaptureLowPassFilter", config.isAudioGoogCaptureLowPassFilter()));
        // The cutoff is sent even while the low-pass filter is off.
        mediaConstraints.mandatory.add(intConstraint(
                "googCaptureLowPassFilterHz", config.getAudioGoogCaptureLowPassFilterHz()));

        // --- AGC (Auto Gain Control) ---
        mediaConstraints.mandatory.add(boolConstraint(
                "googAutoGainControl", effectiveAgcAlg == VodkaNetConfigs.AudioAgcAlg.AGC1));
        // AGC1 and AGC2 are mutually exclusive here. When SPEEXDSP or NONE is effective, both
        // flags are false, and SpeexDSP AGC is enabled only inside googSpeexDspParams.
        mediaConstraints.mandatory.add(boolConstraint(
                "googAutoGainControlVadDebugEvent", false));
        // True only when AGC2 is the resolved mode. That includes the fallback to AGC2 when
        // SpeexDSP AGC is unsupported or the configured value is unknown.
        mediaConstraints.mandatory.add(boolConstraint(
                "googAutoGainControl2", effectiveAgcAlg == VodkaNetConfigs.AudioAgcAlg.AGC2));
        mediaConstraints.mandatory.add(boolConstraint(
                "googAutoGainControl2VadDebugEvent", false));
        // Sent even when AGC2 is off.
        mediaConstraints.mandatory.add(stringConstraint(
                "googAutoGainControl2Params", agcParams()));

        // --- Capture Level Adjustment ---
        mediaConstraints.mandatory.add(boolConstraint(
                "googCaptureLevelAdjustment", config.isAudioGoogCaptureLevelAdjustment()));
        // Pre gain, post gain, emulation flag and emulation initial level, sent whether or not the
        // module is enabled.
        mediaConstraints.mandatory.add(stringConstraint(
                "googCaptureLevelAdjustmentParams", captureLevelParams()));

        // --- SpeexDSP (alternative AEC/NS/AGC) ---
        mediaConstraints.mandatory.add(stringConstraint(
                "googSpeexDspParams", speexDspParams()));

        // --- Fixed Gain (pre-encode) ---
        mediaConstraints.mandatory.add(intConstraint(
                "googFixedGain", config.getAudioFixedGain()));
        // The fixed gain is a percentage, so 100 means unity. The ceiling is also a percentage of
        // full scale, and 0 or less turns the soft clip off, as describePipeline reports.
        mediaConstraints.mandatory.add(intConstraint(
                "googFixedGainCeiling", config.getAudioFixedGainCeiling()));

        // --- Opus Encoder DTX ---
        mediaConstraints.mandatory.add(boolConstraint(
                "googOpusExternalVadDtx", config.isAudioOpusExternalVadDtxEnable()));

        // --- PCM Dump ---
        if (pcmDump != null) {
            // Added last, so dump keys follow all processing keys. A null manager simply adds
            // none.
            pcmDump.addPcmDumpConstraints(mediaConstraints);
        }

        return mediaConstraints;
    }

    // ===== JavaAudioDeviceModule configuration =====

    /**
     * Configure hardware EC/NS on the ADM builder based on resolved modes.
     */
    public void configureAudioModule(JavaAudioDeviceModule.Builder admBuilder) {
        // Order matters. configureAec sets aec3ParamsOverride, which the delay-estimation check
        // below reads. configureNs queries SpeexDSP support again, and configureAgc relies on that
        // value. configureMicTouch is independent.
        configureAec(admBuilder);
        configureNs(admBuilder);
        configureAgc();
        configureMicTouch();
        // Java delay estimation follows the AEC3 param delay.use_external_delay_estimator
        // (default AEC3 params when no override is set); it stays off for non-AEC3 modes.
        delayEstimationEnabled = false;
        // For example, with AEC3 active and params
        // "delay.use_external_delay_estimator=true#filter.coarse.rate=0.7", the parsed map holds
        // "true" for that key, so estimation is enabled. Under AECM or HARDWARE it stays false.
        if (isAec3Active()) {
            String params = aec3ParamsOverride;
            // applyAecAlg always serializes a map when AEC3 is active. The string can still be
            // empty if the config map is empty, and then the default param string decides.
            if (params == null || params.isEmpty()) {
                params = VodkaAEC3Config.WEBRTC_DEFAULT_AUDIO_AEC3_PARAM;
            }
            // Needs the exact text "true". A value of "1" or "True" leaves estimation off.
            delayEstimationEnabled = "true".equals(
                    parseParamString(params).get("delay.use_external_delay_estimator"));
        }
        // Set on every call, so a builder reused after a mode change does not keep an earlier
        // true.
        admBuilder.setDelayEstimationEnabled(delayEstimationEnabled);
        Logger.tag(WEBRTC_ALGS).info("Java delay estimation %s (aec=%s)",
                delayEstimationEnabled ? "ENABLED" : "DISABLED", effectiveAecAlg);
        // Logs requested versus effective AEC so a fallback shows up in the log. Mic touch is
        // logged as effective (configured and native-supported).
        Logger.tag(WEBRTC_ALGS).info("Resolved: configuredAEC=%s, effectiveAEC=%s, NS=%s, AGC=%s, micTouch=%s",
                configuredAecAlg, effectiveAecAlg, effectiveNsAlg, effectiveAgcAlg, isMicTouchActive());
    }

    /**
     * Returns the resolved mode, which is AGC2 until configureAudioModule has run.
     */
    public VodkaNetConfigs.AudioAgcAlg getAgcAlg() {
        return effectiveAgcAlg;
    }

    // ===== Describe pipeline =====

    /**
     * Generate the full pipeline description for debugging/logging.
     */
    public String describePipeline() {
        // Reads the resolved fields, so call it after configureAudioModule. Each capture-path
        // module gets a bracketed number from activeModules in the order listed, followed by fixed
        // sections for Opus, transport, device and diagnostics settings.
        StringBuilder builder = new StringBuilder();
        // Shared running index. Each entry increments it before printing, so numbers start at 1
        // and skip no values.
        int activeModules = 0;

        builder.append("========== Audio Processing Pipeline ==========\n");
        builder.append("  Enabled modules (capture path order):\n\n");

        // Initial capture hard mute (before any APM/native processing)
        int initialCaptureMuteMs = config.getAudioInitialCaptureMuteMs();
        // The mute entry appears only for a positive duration. Zero or negative values leave it
        // out and leave the numbering unchanged.
        if (initialCaptureMuteMs > 0) {
            activeModules++;
            // Integer division assumes 10 ms per frame. For example, 250 ms gives 25 frames and 95
            // ms gives 9.
            int frames = initialCaptureMuteMs / 10; // 10 ms per frame
            builder.append("  [").append(activeModules).append("] Initial Capture Mute\n");
            builder.append("      Position: at WebRtcAudioRecord capture loop, before APM / native pipeline\n");
            builder.append("      Purpose: mask VOICE_COMMUNICATION mic-on pop (HAL AGC/AEC/NS not yet converged)\n");
            builder.append("      AUDIO_INITIAL_CAPTURE_MUTE_MS=").append(initialCaptureMuteMs)
                    .append("ms  (~").append(frames).append(" frames @ 10ms/frame)\n");
            builder.append("\n");
        }

        // --- HPF (High-Pass Filter) ---
        if (config.isAudioGoogHighpassFilter()) {
            // Listed from config alone. The high-pass filter has no capability check.
            activeModules++;
            builder.append("  [").append(activeModules).append("] HPF (High-Pass Filter)\n");
            builder.append("\n");
        }

        // --- Mic Touch Detector ---
        if (config.isAudioGoogMicTouchDetector()) {
            // Listed whenever config requests the detector, even when the native build lacks it.
            // The status line then shows it as effectively off.
            activeModules++;
            builder.append("  [").append(activeModules).append("] Mic Touch Detector\n");
            // Set by configureMicTouch only when the detector was requested and the native query
            // said unsupported.
            if (micTouchFallback) {
                builder.append("      Status: requested=ON, native_supported=OFF, effective=OFF\n");
            } else {
                // In this branch the status comes from micTouchSupported and isMicTouchActive.
                // Before configureAudioModule both assume native support.
                builder.append("      Status: requested=ON, native_supported=")
                        .append(micTouchSupported ? "ON" : "OFF")
                        .append(", effective=")
                        .append(isMicTouchActive() ? "ON" : "OFF")
                        .append("\n");
            }
            builder.append("        duck_gain=").append(config.getAudioGoogMicTouchDetectorDuckGain())
                    .append("  hold_ms=").append(config.getAudioGoogMicTouchDetectorHoldMs())
                    .append("  release_ms=").append(config.getAudioGoogMicTouchDetectorReleaseMs())
                    .append("\n");
            builder.append("        rms_threshold=").append(config.getAudioGoogMicTouchDetectorRmsThreshold())
                    .append("  zcr_threshold=").append(config.getAudioGoogMicTouchDetectorZcrThreshold())
                    .append("  hf_ratio_threshold=").append(config.getAudioGoogMicTouchDetectorHfRatioThreshold())
                    .append("  duck_cutoff_hz=").append(config.getAudioGoogMicTouchDetectorDuckCutoffHz())
                    .append("\n");
            builder.append("        sustain_ms=").append(config.getAudioGoogMicTouchDetectorSustainMs())
                    .append("  periodicity_threshold=").append(config.getAudioGoogMicTouchDetectorPeriodicityThreshold())
                    .append("\n");
            builder.append("\n");
        }

        // --- AEC ---
        switch (effectiveAecAlg) {
            // AEC3 and AEC3_NEW share one body and differ only in the title line. AECM and
            // SpeexDSP fallbacks also land here, because their effective mode becomes AEC3.
            case AEC3:
            case AEC3_NEW:
                activeModules++;
                if (effectiveAecAlg == VodkaNetConfigs.AudioAecAlg.AEC3_NEW) {
                    builder.append("  [").append(activeModules).append("] AEC3-NEW (Echo Cancellation, low-end recommended)\n");
                } else {
                    builder.append("  [").append(activeModules).append("] AEC3 (Echo Cancellation)\n");
                }
                builder.append("      Mobile mode: false\n");
                builder.append("      delayEstimationEnabled: ").append(delayEstimationEnabled).append("\n");
                // A failed AECM request is reported under the AEC3 entry, because that is where
                // the fallback landed.
                if (aecmFallback) {
                    builder.append("      Status: requested=AECM, native_supported=OFF, effective_fallback=AEC3\n");
                }
                // Prints only the params that differ from the default AEC3 params, and nothing
                // when the override string is empty.
                appendAec3Overrides(builder);
                // The dynamic delay comes from the audio device module at run time, so only the
                // fixed amount added on top is known here.
                builder.append("      streamDelayMs: ADM dynamic + ").append(config.getAudioAec3AppendDelayMs()).append("ms\n");
                builder.append("      googEchoCancellationNearendDebugEvent: false\n");
                builder.append("\n");
                break;
            // Reached only when AECM was requested and the native query said supported, so the
            // status line is fixed.
            case AECM:
                activeModules++;
                builder.append("  [").append(activeModules).append("] AECM (Echo Cancellation Mobile)\n");
                builder.append("      AECM enabled: true\n");
                builder.append("      Status: requested=ON, native_supported=ON\n");
                builder.append("      Pipeline: AECM → NS (echo cancellation first, then noise suppression)\n");
                // Map the configured echo mode to its name; out-of-range values are printed as-is.
                {
                    // Index 0 through 4 maps to a name. For example, 3 prints "3 (Aggressive)",
                    // while 7 or -1 prints the raw number twice.
                    String[] AECM_MODE_NAMES = {"Mild", "Medium", "Moderate", "Aggressive", "VeryAggressive"};
                    int cfgEchoMode = config.getAudioAecmEchoMode();
                    String modeName = (cfgEchoMode >= 0 && cfgEchoMode < AECM_MODE_NAMES.length)
                            ? AECM_MODE_NAMES[cfgEchoMode]
                            : String.valueOf(cfgEchoMode);
                    // A value of 0 or below is labelled auto, and a positive count is labelled
                    // fixed. For example, 0 gives "(auto)" and 5 gives "(fixed)".
                    int cfgDelayBlocks = config.getAudioAecmDelayBlocks();
                    builder.append("        echoMode=").append(cfgEchoMode)
                            .append(" (").append(modeName).append(")")
                            .append("  delayBlocks=").append(cfgDelayBlocks)
                            .append(cfgDelayBlocks > 0 ? " (fixed)" : " (auto)")
                            .append("\n");
                }
                builder.append("      googEchoCancellationNearendDebugEvent: false\n");
                builder.append("\n");
                break;
            // speexDspFallback is shared by the AEC, NS and AGC resolutions. The status or tuning
            // line here follows that shared flag.
            case SPEEXDSP:
                activeModules++;
                builder.append("  [").append(activeModules).append("] SpeexDSP AEC\n");
                if (speexDspFallback) {
                    builder.append("      Status: requested=ON, native_supported=OFF, effective_fallback=AEC3\n");
                } else {
                    builder.append("      echo_filter_ms=").append(config.getAudioGoogSpeexDspEchoFilterMs()).append("\n");
                }
                builder.append("\n");
                break;
            // Reached only when the platform echo canceler was available at configuration time.
            case HARDWARE:
                activeModules++;
                builder.append("  [").append(activeModules).append("] Hardware AEC\n");
                builder.append("\n");
                break;
            // Still counted as a module, so the report states explicitly that AEC is off.
            case NONE:
                activeModules++;
                builder.append("  [").append(activeModules).append("] AEC NONE\n");
                builder.append("      Status: all hardware/software AEC disabled\n");
                builder.append("      googEchoCancellationNearendDebugEvent: false\n");
                builder.append("\n");
                break;
        }

        // --- NS ---
        switch (effectiveNsAlg) {
            // NS NONE prints nothing and does not advance the counter. HARDWARE is reached only
            // when NoiseSuppressor was available.
            case HARDWARE:
                activeModules++;
                builder.append("  [").append(activeModules).append("] Hardware NS\n");
                builder.append("\n");
                break;
            // Fallbacks from RNNoise and SpeexDSP NS both land in this branch, because their
            // effective mode becomes WEBRTC. Only the RNNoise fallback gets a note here.
            case WEBRTC: {
                activeModules++;
                builder.append("  [").append(activeModules).append("] NS (Wiener Noise Suppression)\n");
                int level = config.getAudioGoogNoiseSuppressionLevel().getValue();
                // Index 0 through 3 maps to a name. For example, level 2 prints "2 (High(18dB))",
                // and an out-of-range 5 prints "5 (5)".
                String[] levelNames = {"Low(6dB)", "Moderate(12dB)", "High(18dB)", "VeryHigh(21dB)"};
                String levelName = (level >= 0 && level < levelNames.length)
                        ? levelNames[level]
                        : String.valueOf(level);
                builder.append("      Level: ").append(level).append(" (").append(levelName).append(")\n");
                builder.append("\n");
                // RNNoise was requested but fell back to WebRTC NS.
                if (rnnoiseFallback) {
                    builder.append("      Note: RNNoise requested by config, but not compiled in native lib. Fallback to WebRTC NS.\n");
                    builder.append("\n");
                }
                break;
            }
            // The effective mode is RNNOISE only when the native query said supported, because
            // configureNs falls back to WEBRTC otherwise.
            case RNNOISE:
                activeModules++;
                builder.append("  [").append(activeModules).append("] RNNoise (Neural Network NS)\n");
                if (rnnoiseFallback) {
                    builder.append("      Status: requested=ON, native_supported=OFF, effective_fallback=WEBRTC\n");
                } else {
                    builder.append("      Status: requested=ON, native_supported=ON\n");
                    appendRnnoiseDetail(builder);
                }
                builder.append("\n");
                break;
            // Two chained modules, so the counter advances twice. For example, if four entries
            // came before, Wiener NS is [5] and RNNoise is [6].
            case WEBRTC_RNNOISE:
                activeModules++;
                builder.append("  [").append(activeModules).append("] NS (Wiener Noise Suppression)\n");
                int level = config.getAudioGoogNoiseSuppressionLevel().getValue();
                String[] levelNames = {"Low(6dB)", "Moderate(12dB)", "High(18dB)", "VeryHigh(21dB)"};
                String levelName = (level >= 0 && level < levelNames.length)
                        ? levelNames[level]
                        : String.valueOf(level);
                builder.append("      Level: ").append(level).append(" (").append(levelName).append(")\n");
                builder.append("\n");
                activeModules++;
                builder.append("  [").append(activeModules).append("] RNNoise (Neural Network NS)\n");
                builder.append("      Status: requested=ON, native_supported=ON\n");
                builder.append("      Pipeline: WebRTC NS output -> RNNoise\n");
                appendRnnoiseDetail(builder);
                builder.append("\n");
                break;
            // Shows the suppression depth unless the shared SpeexDSP fallback flag is set.
            case SPEEXDSP:
                activeModules++;
                builder.append("  [").append(activeModules).append("] SpeexDSP NS\n");
                if (speexDspFallback) {
                    builder.append("      Status: requested=ON, native_supported=OFF, effective_fallback=WEBRTC\n");
                } else {
                    builder.append("      ns_suppress_db=").append(config.getAudioGoogSpeexDspNsSuppressDb()).append("\n");
                }
                builder.append("\n");
                break;
            // No entry and no counter change, so later modules keep consecutive numbers.
            case NONE:
                break;
        }

        // --- Transient Suppression ---
        if (config.isAudioGoogTransientSuppression()) {
            // Listed from config alone with its three tuning values. The same values are sent in
            // googTransientSuppressionParams.
            activeModules++;
            builder.append("  [").append(activeModules).append("] Transient Suppression\n");
            builder.append("        attenuation_gain=").append(config.getAudioGoogTransientSuppressionAttenuationGain())
                    .append("  spike_ratio=").append(config.getAudioGoogTransientSuppressionSpikeRatio())
                    .append("  hold_frames=").append(config.getAudioGoogTransientSuppressionHoldFrames())
                    .append("\n");
            builder.append("\n");
        }

        // --- Capture LPF (uplink) ---
        if (config.isAudioGoogCaptureLowPassFilter()) {
            // The cutoff printed here is the same value sent as googCaptureLowPassFilterHz.
            activeModules++;
            builder.append("  [").append(activeModules).append("] Capture LPF (Low-Pass Filter on uplink)\n");
            builder.append("      Position: post-merge full-band capture, after AGC1, before howling suppression / AGC2\n");
            builder.append("      Cutoff: ").append(config.getAudioGoogCaptureLowPassFilterHz())
              .append(" Hz, 4th-order Butterworth (-24 dB/oct)\n");
            builder.append("      Purpose: trim high-frequency hiss / broadband noise from encoded audio\n\n");
        }

        // --- Howling Suppression ---
        if (config.isAudioGoogHowlingSuppression()) {
            // The seven values are printed in the same order howlingParams sends them.
            activeModules++;
            builder.append("  [").append(activeModules).append("] Howling Suppression\n");
            builder.append("      Position: post-merge full-band capture, after capture LPF, before AGC2\n");
            builder.append("        shift_hz=").append(config.getAudioGoogHowlingShiftHz())
                    .append("  threshold=").append(config.getAudioGoogHowlingThreshold())
                    .append("  damping_gain=").append(config.getAudioGoogHowlingDampingGain())
                    .append("  frames_trigger=").append(config.getAudioGoogHowlingFramesTrigger())
                    .append("\n");
            builder.append("        damping_frames=").append(config.getAudioGoogHowlingDampingFrames())
                    .append("  makeup_gain=").append(config.getAudioGoogHowlingMakeupGain())
                    .append("  cutoff_hz=").append(config.getAudioGoogHowlingCutoffHz())
                    .append("\n");
            builder.append("\n");
        }

        // --- AGC ---
        switch (effectiveAgcAlg) {
            // AGC NONE has no case in this switch, so it adds no entry and leaves the counter
            // unchanged.
            case AGC1:
                activeModules++;
                builder.append("  [").append(activeModules).append("] AGC v1 (Auto Gain Control)\n");
                builder.append("      googAutoGainControlVadDebugEvent: false\n");
                builder.append("\n");
                break;
            // Prints the same seven values agcParams joins. The adaptive-digital and
            // input-volume-controller flags are shown as ON/OFF instead of 1/0.
            case AGC2:
                activeModules++;
                builder.append("  [").append(activeModules).append("] AGC2 (Auto Gain Control v2)\n");
                builder.append("        adaptive_digital=").append(config.isAudioGoogAutoGainControl2AdaptiveDigitalEnabled() ? "ON" : "OFF")
                        .append("  input_volume_ctrl=").append(config.isAudioGoogAutoGainControl2InputVolumeControllerEnabled() ? "ON" : "OFF")
                        .append("\n");
                builder.append("        headroom_db=").append(config.getAudioGoogAutoGainControl2HeadroomDb())
                        .append("  max_gain_db=").append(config.getAudioGoogAutoGainControl2MaxGainDb())
                        .append("  initial_gain_db=").append(config.getAudioGoogAutoGainControl2InitialGainDb())
                        .append("\n");
                builder.append("        max_gain_change_db_per_sec=").append(config.getAudioGoogAutoGainControl2MaxGainChangeDbPerSec())
                        .append("  max_output_noise_dbfs=").append(config.getAudioGoogAutoGainControl2MaxOutputNoiseLevelDbfs())
                        .append("\n");
                builder.append("      googAutoGainControl2VadDebugEvent: false\n");
                builder.append("\n");
                break;
            // Shows the level and maximum gain unless the shared SpeexDSP fallback flag is set. A
            // fallback here means AGC2 actually runs.
            case SPEEXDSP:
                activeModules++;
                builder.append("  [").append(activeModules).append("] SpeexDSP AGC (Auto Gain Control)\n");
                if (speexDspFallback) {
                    builder.append("      Status: requested=ON, native_supported=OFF, effective_fallback=AGC2\n");
                } else {
                    builder.append("      agc_level=").append(config.getAudioGoogSpeexDspAgcLevel())
                            .append("  agc_max_gain_db=").append(config.getAudioGoogSpeexDspAgcMaxGainDb())
                            .append("\n");
                }
                builder.append("\n");
                break;
        }

        // --- Capture Level Adjustment ---
        if (config.isAudioGoogCaptureLevelAdjustment()) {
            // Emulation is shown as ON/OFF, while the constraint sends the same flag as 1/0.
            activeModules++;
            builder.append("  [").append(activeModules).append("] Capture Level Adjustment\n");
            builder.append("        pre_gain_factor=").append(config.getAudioGoogCaptureLevelAdjustmentPreGainFactor())
                    .append("  post_gain_factor=").append(config.getAudioGoogCaptureLevelAdjustmentPostGainFactor())
                    .append("  amge_enabled=").append(config.isAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationEnabled() ? "ON" : "OFF")
                    .append("\n");
            builder.append("        amge_initial_level=").append(config.getAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationInitialLevel())
                    .append("\n");
            builder.append("\n");
        }

        // --- Fixed Gain (always listed, also when gain == 100) ---
        int fixedGain = config.getAudioFixedGain();
        // Always counted, so the fixed gain, VAD and speaker VAD entries give every report at
        // least three numbered modules.
        activeModules++;
        builder.append("  [").append(activeModules).append("] Audio Fixed Gain (pre-encode)\n");
        builder.append("      Position: after all capture processing modules, before native VAD and Opus encoder\n");
        // The percentage is divided by 100 for display. For example, 150 shows "1.5x (enabled)"
        // and 100 shows "1.0x (no-op)".
        builder.append("      AUDIO_FIXED_GAIN=").append(fixedGain)
                .append("  actual_gain=").append(fixedGain / 100.0f).append("x")
                .append(fixedGain == 100 ? " (no-op)\n" : " (enabled)\n");
        // The ceiling is a percentage of 32768. Zero or negative values are reported as disabled.
        int fixedGainCeiling = config.getAudioFixedGainCeiling();
        builder.append("      AUDIO_FIXED_GAIN_CEILING=").append(fixedGainCeiling);
        if (fixedGainCeiling > 0) {
            // For example, a ceiling of 90 gives 90 * 32768 / 100 = 29491.2, which is truncated to
            // ±29491.
            builder.append("  ceiling=±").append((int) (fixedGainCeiling * 32768.0f / 100.0f))
                    .append(" (").append(fixedGainCeiling).append("% of INT16_MAX, soft-clip via tanh)\n");
        } else {
            builder.append(" (disabled, no soft-clip)\n");
        }
        builder.append("\n");

        // --- PCM Dump ---
        if (config.isAudioPcmDumpEnable()) {
            // Listed only when dumping is enabled in config. This does not check whether
            // createMediaConstraints was given a dump manager.
            activeModules++;
            builder.append("  [").append(activeModules).append("] PCM Dump / Processed Capture\n");
            builder.append("      Position: after audio fixed gain, before native VAD, BGM/ref tone and Opus encoder\n");
            builder.append("      Dump node: apm_13_send_fixed_gain.pcm\n");
            builder.append("      AUDIO_RECORDING_DURATION=").append(config.getAudioBufferDuration()).append(" ms\n");
            builder.append("\n");
        }

        // --- VAD ---
        int vadModeValue = config.getAudioVadMode().getValue();
        // Index 0 through 3 maps to a name. For example, 2 prints "Aggressive", and anything
        // outside that range prints the number.
        String[] vadModeNames = {"Normal", "LowBitrate", "Aggressive", "VeryAggressive"};
        String vadModeName = (vadModeValue >= 0 && vadModeValue < vadModeNames.length)
                ? vadModeNames[vadModeValue]
                : String.valueOf(vadModeValue);
        // Always listed. Mode and frame size come from config, and the thresholds count
        // consecutive frames.
        activeModules++;
        builder.append("  [").append(activeModules).append("] VAD (Voice Activity Detection)\n");
        builder.append("      Position: native speaker detector on processed capture after audio fixed gain\n");
        builder.append("      Mode: ").append(vadModeValue).append(" (").append(vadModeName).append(")\n");
        builder.append("      vad_frame_ms=").append(config.getAudioVadFrameMs()).append(" (server config)\n");
        builder.append("      speech_threshold=").append(config.getAudioVadSpeechThreshold())
                .append(" frames")
                .append("  silence_threshold=").append(config.getAudioVadSilenceThreshold())
                .append(" frames\n");
        builder.append("      callback_config_key=AUDIO_BUILTIN_VAD_PARAMS\n");
        builder.append("        mode: 0=Normal,1=LowBitrate,2=Aggressive,3=VeryAggressive (higher=stricter, miss-rate up, false-rate down)\n");
        builder.append("        threshold: state switches only after N consecutive frames (10ms/frame) meet the bar; callback path forwards raw native flips directly\n\n");

        // --- Speaker VAD ---
        activeModules++;
        // Reuses the VAD mode and frame size printed above but reads the separate signaling
        // thresholds and hangover from config.
        builder.append("  [").append(activeModules).append("] VAD (Speaking Activity Detection)\n");
        builder.append("      Source: shared native VAD mode/frame, independent speaker/signaling thresholds\n");
        builder.append("      shared_mode=").append(vadModeValue).append(" (").append(vadModeName).append(")\n");
        builder.append("      shared_vad_frame_ms=").append(config.getAudioVadFrameMs()).append("\n");
        builder.append("      speech_threshold=").append(config.getAudioSignalingVadSpeechThreshold())
                .append(" frames")
                .append("  silence_threshold=").append(config.getAudioSignalingVadSilenceThreshold())
                .append(" frames\n");
        builder.append("      speaker_config_key=AUDIO_SPEAKING_VAD_PARAMS\n");
        builder.append("      signaling_speaking_status_hangover_ms=").append(config.getAudioSignalingSpeakingStatusHangoverMs())
                .append(" ms\n");
        builder.append("        target: signalingClient.syncSpeakingStatus(...)\n\n");

        // Checks the running count after all capture-path entries.
        if (activeModules == 0) {
            builder.append("  (No audio processing modules enabled)\n\n");
        }

        // --- Render path (speaker/playback side) ---
        builder.append("  Enabled modules (render path):\n\n");
        // The render-path section always prints the same fixed line.
        builder.append("  (No render path modules enabled)\n\n");

        // --- Resolved modes ---
        builder.append("  ---------- Resolved Modes (after mutual exclusion) ----------\n");
        // Prints the effective modes after fallback, which can differ from what config requested.
        builder.append("  AEC: ").append(effectiveAecAlg.name())
                .append("  |  NS: ").append(effectiveNsAlg.name())
                .append("  |  AGC: ").append(effectiveAgcAlg.name())
                .append("\n\n");
        // These capability flags are the values from the last native queries, or the field
        // defaults if configuration has not run.
        builder.append("  Native capability: AECM_SUPPORTED=").append(aecmSupported)
                .append("  RNNOISE_SUPPORTED=").append(rnnoiseSupported)
                .append("  SPEEXDSP_SUPPORTED=").append(speexDspSupported)
                .append("\n");
        // Each note repeats a fallback flag, so a failed request is visible even when the module
        // entry above looks normal.
        if (aecmFallback) {
            builder.append("  Note: AECM was requested by config but not compiled into native lib.\n");
        }
        if (rnnoiseFallback) {
            builder.append("  Note: RNNoise was requested by config but not compiled into native lib.\n");
        }
        if (speexDspFallback) {
            builder.append("  Note: SpeexDSP was requested by config but not compiled into native lib.\n");
        }
        builder.append("\n");

        // --- Opus encoding params ---
        builder.append("  ---------- Opus / Audio Format ----------\n");
        // Sample rates and complexity are printed straight from config and are not checked here.
        builder.append("  AUDIO_OPUS_SAMPLE_RATE=").append(config.getAudioOpusSampleRate()).append(" Hz\n");
        builder.append("  AUDIO_OPUS_OUTPUT_SAMPLE_RATE=").append(config.getAudioOpusOutputSampleRate()).append(" Hz\n");
        builder.append("  AUDIO_OPUS_COMPLEXITY=").append(config.getAudioOpusComplexity()).append("\n");
        // Human-readable signal type followed by the raw value.
        builder.append("  AUDIO_OPUS_SIGNAL_TYPE=")
                .append(VodkaNetConfigs.formatAudioOpusSignalType(config.getAudioOpusSignalType()))
                .append("(").append(config.getAudioOpusSignalType()).append(")\n");
        // Prints the same flag that createMediaConstraints sends as googOpusExternalVadDtx.
        builder.append("  AUDIO_OPUS_EXTERNAL_VAD_DTX_ENABLE=")
                .append(config.isAudioOpusExternalVadDtxEnable())
                .append("  (native speaker-detector VAD overrides speech marker)\n");
        // Bitrate, channel count, frame size and payload type are printed exactly as configured.
        builder.append("  audioBitRate=").append(config.getAudioBitRate()).append(" bps  ")
                .append("audioChannelCount=").append(config.getAudioChannelCount()).append("  ")
                .append("audioFrameSizeMs=").append(config.getAudioFrameSizeMs()).append(" ms  ")
                .append("  audioPayloadType=").append(config.getAudioPayloadType()).append("\n");
        // The raw setting is printed first, then its initial and maximum counts. Per the printed
        // note, neither count includes the local user.
        builder.append("  AUDIO_REMOTE_SPEAKING_COUNT_INFO=").append(config.getAudioRemoteSpeakingCountInfo())
            .append("  (initialRemoteSpeakingCount=").append(config.getAudioInitialRemoteSpeakingCount())
            .append(", maxRemoteSpeakingCount=").append(config.getAudioMaxRemoteSpeakingCount())
            .append(", excludes self)\n");
        builder.append("\n");

        // --- Opus FMTP params ---
        builder.append("  ---------- Opus FMTP ----------\n");
        // FMTP values are printed as configured. Complexity and signal type repeat the values
        // shown above.
        builder.append("  ptime=").append(config.getAudioPtime())
                .append("  maxplaybackrate=").append(config.getAudioOpusMaxPlaybackRate())
                .append("  maxaveragebitrate=").append(config.getAudioOpusMaxAverageBitRate())
                .append("  complexity=").append(config.getAudioOpusComplexity())
                .append("  signaltype=").append(config.getAudioOpusSignalType())
                .append("\n");
        // In-band FEC, DTX and stereo settings are printed exactly as the config getters return
        // them.
        builder.append("  useinbandfec=").append(config.getAudioOpusUseInbandFec())
                .append("  usedtx=").append(config.getAudioOpusUseDtx())
                .append("  sprop-stereo=").append(config.getAudioOpusSpropStereo())
                .append("  stereo=").append(config.getAudioOpusStereo())
                .append("\n");

        // --- Audio RTP Header Extensions ---
        builder.append("\n  ---------- Audio RTP Header Extensions ----------\n");
        // The raw extension setting is printed first. The three ON/OFF flags below come from
        // separate config getters.
        builder.append("  AUDIO_RTP_HEADER_EXTENSIONS=").append(config.getAudioRtpHeaderExtensions())
                .append("  (order: audioLevel#absSendTime#transportCc)\n");
        // Each extension state comes from its own boolean getter and is shown as ON/OFF.
        builder.append("  audioLevel(ssrc-audio-level)=")
                .append(config.isAudioRtpExtensionAudioLevelEnabled() ? "ON" : "OFF")
                .append("  absSendTime=")
                .append(config.isAudioRtpExtensionAbsSendTimeEnabled() ? "ON" : "OFF")
                .append("  transportCc=")
                .append(config.isAudioRtpExtensionTransportCcEnabled() ? "ON" : "OFF")
                .append("\n");

        // --- Data Channel ---
        builder.append("\n  ---------- Data Channel ----------\n");
        // The data channel ping interval is shown in milliseconds.
        builder.append("  AUDIO_DATA_CHANNEL_PING_INTERVAL_MS=").append(config.getAudioDataChannelPingIntervalMs()).append("ms\n");

        // --- NetEq Jitter Buffer ---
        builder.append("\n  ---------- NetEq Jitter Buffer ----------\n");
        // fastAccelerate is printed as 1 or 0, unlike the ON/OFF style used elsewhere.
        builder.append("  postponeDecodeLevel=").append(config.getAudioJitterBufferPostponeDecodeLevel())
                .append("  fastAccelerate=").append(config.isAudioJitterBufferFastAccelerate() ? 1 : 0)
                .append("  maxPackets=").append(config.getAudioJitterBufferMaxPackets())
                .append("\n");
        builder.append("  minDelayMs=").append(config.getAudioJitterBufferMinDelayMs())
                .append("  maxDelayMs=").append(config.getAudioJitterBufferMaxDelayMs())
                .append("\n");

        // --- Dynamic FEC ---
        // The field trial is locked at process init, so both the configured value and the locked state are logged.
        builder.append("\n  ---------- Dynamic FEC ----------\n");
        // Compares the configured value with the state locked when the process started.
        boolean dynFecEnabled = config.isAudioDynamicFecEnabled();
        builder.append("  AUDIO_DYNAMIC_FEC_ENABLE=").append(dynFecEnabled)
                .append(" (configured; field trial: WebRTC-Audio-DynamicFec)\n");
        // A warning is printed only when a lock state was recorded and it disagrees. For example,
        // locked false with config true prints the restart warning, while a null lock state prints
        // nothing.
        if (dynamicFecLockState != null && dynamicFecLockState != dynFecEnabled) {
            builder.append("  [WARN] field trial LOCKED at process init: effectiveActive=")
                    .append(dynamicFecLockState)
                    .append(" != configured=").append(dynFecEnabled)
                    .append(" -> RESTART app for the config to take effect\n");
        }
        // Thresholds are shown only when dynamic FEC is configured on. An rttThresholdMs of 0
        // means RTT is ignored.
        if (dynFecEnabled) {
            builder.append("  lossOnPercent=").append(config.getAudioDynamicFecLossOnPercent())
                    .append("  lossOffPercent=").append(config.getAudioDynamicFecLossOffPercent())
                    .append("  rttThresholdMs=").append(config.getAudioDynamicFecRttThresholdMs())
                    .append(" (0=ignore RTT)\n");
        }

        // --- Uplink Loss Sim (test) ---
        builder.append("\n  ---------- Uplink Loss Sim (TEST) ----------\n");
        // Loss and burst settings are shown only when the simulation is configured on.
        boolean lossSimEnabled = config.isAudioUplinkLossSimEnabled();
        builder.append("  AUDIO_UPLINK_LOSS_SIM_ENABLE=").append(lossSimEnabled)
                .append(" (configured; field trial: WebRTC-Vodka-UplinkLossSim)\n");
        if (lossSimEnabled) {
            builder.append("  avgLossPercent=").append(config.getAudioUplinkLossSimLossPercent())
                    .append("  avgBurstLength=").append(config.getAudioUplinkLossSimBurstLength())
                    .append("  (Gilbert burst loss; 1=Bernoulli; needs process RESTART to (de)activate)\n");
        }

        // --- ICE Connectivity Check ---
        // Unset optional values are printed as "default".
        builder.append("\n  ---------- ICE Connectivity Check ----------\n");
        // Optional ICE values that are null are printed as "default" through optionalIntString.
        // The receiving timeout is always a plain number.
        builder.append("  receivingTimeoutMs=").append(config.getAudioIceConnectionReceivingTimeoutMs())
                .append("  unwritableTimeoutMs=").append(optionalIntString(config.getAudioIceUnwritableTimeoutMs()))
                .append("  unwritableMinChecks=").append(optionalIntString(config.getAudioIceUnwritableMinChecks()))
                .append("\n");
        builder.append("  checkMinIntervalMs=").append(optionalIntString(config.getAudioIceCheckMinIntervalMs()))
                .append("  stunKeepaliveIntervalMs=").append(optionalIntString(config.getAudioIceStunCandidateKeepaliveIntervalMs()))
                .append("  stableWritablePingIntervalMs=").append(optionalIntString(config.getAudioIceStableWritableConnectionPingIntervalMs()))
                .append("\n");
        // Each policy is printed as name(raw value), so both forms appear in the log.
        builder.append("  bundlePolicy=").append(config.getAudioIceBundlePolicyName())
                .append("(").append(config.getAudioIceBundlePolicy()).append(")  ")
                .append("  candidateNetworkPolicy=").append(config.getAudioIceCandidateNetworkPolicyName())
                .append("(").append(config.getAudioIceCandidateNetworkPolicy()).append(")  ")
                .append("  continualGatheringPolicy=").append(config.getAudioIceContinualGatheringPolicyName())
                .append("(").append(config.getAudioIceContinualGatheringPolicy()).append(")\n");

        // --- DTLS Handshake ---
        builder.append("\n  ---------- DTLS Handshake ----------\n");
        // The DTLS param string is printed raw, followed by the order of its '#'-separated fields.
        builder.append("  AUDIO_DTLS_PARAM=").append(config.getAudioDtlsParams()).append("\n");
        builder.append("    order: minHandshakeTimeoutMs#maxHandshakeTimeoutMs")
                .append("#disabledHandshakeTimeoutMs#maxCachedClientHello\n");
        builder.append("    field trial: WebRTC-VodkaDtlsConfig\n");

        // --- SDK ICE Recovery ---
        builder.append("\n  ---------- SDK ICE Recovery ----------\n");
        // Grace period, recovery timeout, retry delay and maximum restart attempts are printed
        // exactly as configured.
        builder.append("  disconnectedGraceMs=").append(config.getAudioIceDisconnectedGracePeriodMs())
                .append("  restartRecoveryTimeoutMs=").append(config.getAudioIceRestartRecoveryTimeoutMs())
                .append("  restartFailureRetryDelayMs=").append(config.getAudioIceRestartFailureRetryDelayMs())
                .append("  maxRestartAttempts=").append(config.getAudioIceMaxRestartAttempts())
                .append("\n");

        // --- Audio Device ---
        builder.append("\n  ---------- Audio Device ----------\n");
        // Index 0 through 2 maps to a device mode name.
        int openSLESMode = config.getAudioOpenSLESMode();
        String[] openSLESModeNames = {
                "Java (AudioRecord+AudioTrack)",
                "Java Input + OpenSLES Output",
                "Full OpenSLES"
        };
        // For example, 1 prints "Java Input + OpenSLES Output", while 5 prints "Unknown(5)".
        String openSLESModeName = (openSLESMode >= 0 && openSLESMode < openSLESModeNames.length)
                ? openSLESModeNames[openSLESMode]
                : ("Unknown(" + openSLESMode + ")");
        builder.append("  AUDIO_OPENSLES_MODE=").append(openSLESMode)
                .append(" (").append(openSLESModeName).append(")\n");
        builder.append("  AUDIO_DEVICE_PERIODIC_STATS_ENABLE=")
                .append(config.isAudioDevicePeriodicStatsEnable())
                .append(" (field trial: WebRTC-AudioDevicePeriodicStats)\n");
        builder.append("  AUDIO_TRACK_ATTRIBUTE_CACHE_ENABLE=")
                .append(config.isAudioTrackAttributeCacheEnable())
                .append(" (Java AudioTrack usage switch cache)\n");
        // The OpenSLES performance mode is printed only for modes 1 and above, where some OpenSLES
        // path is in use.
        if (openSLESMode > 0) {
            builder.append("  AUDIO_OPENSLES_PERFORMANCE_MODE=")
                    .append(VodkaNetConfigs.formatAudioOpenSLESPerformanceMode(
                            config.getAudioOpenSLESPerformanceMode()))
                    .append("\n");
        }
        // Configured and resolved sources are printed side by side with the reason. These come
        // from setAudioRecordSource or the field defaults.
        builder.append("  AUDIO_RECORD_SOURCE=")
            .append(VodkaNetConfigs.formatAudioRecordSource(audioRecordSource))
            .append("\n");
        builder.append("  Resolved AudioRecord source=")
            .append(VodkaNetConfigs.formatAudioRecordSource(resolvedAudioRecordSource))
            .append("\n");
        builder.append("  AudioRecord source reason=").append(audioRecordSourceReason).append("\n");

        // --- Stats Collection ---
        builder.append("\n  ---------- Stats Collection ----------\n");
        // Zero is reported as "always skip getStats". Any other value N is reported as skipping
        // once members exceed N.
        int statsSkipThreshold = config.getStatsSkipMemberThreshold();
        builder.append("  STATS_SKIP_MEMBER_THRESHOLD=").append(statsSkipThreshold)
                .append(statsSkipThreshold == 0
                        ? " (always skip getStats)"
                        : " (skip getStats when members > " + statsSkipThreshold + ")")
                .append("\n");

        // --- RTP Packet Diagnostics ---
        builder.append("\n  ---------- RTP Packet Diagnostics ----------\n");
        // The text printed after the flag depends on whether packet logging is enabled.
        boolean rtpPacketLogEnable = config.isRtpPacketLogEnable();
        builder.append("  RTP_PACKET_LOG_ENABLE=").append(rtpPacketLogEnable)
                .append(rtpPacketLogEnable
                        ? " (WARNING sample every 1000ms per SEND/RECV direction)"
                        : " (disabled, zero formatting cost)")
                .append("\n");

        // --- Thread-Stall Watchdog ---
        builder.append("\n  ---------- Thread-Stall Watchdog ----------\n");
        // The text printed after the flag depends on whether the watchdog is enabled.
        boolean watchdogEnable = config.isThreadWatchdogEnable();
        builder.append("  THREAD_WATCHDOG_ENABLE=").append(watchdogEnable)
                .append(watchdogEnable
                        ? " (monitoring signaling/worker/network threads)"
                        : " (disabled, zero cost)")
                .append("\n");
        // Heartbeat, stall threshold and re-dump interval are printed even when the watchdog is
        // disabled.
        builder.append("  THREAD_WATCHDOG_PARAMS: heartbeat=").append(config.getThreadWatchdogHeartbeatMs()).append("ms")
                .append("  stallThreshold=").append(config.getThreadWatchdogStallThresholdMs()).append("ms")
                .append("  reDumpInterval=").append(config.getThreadWatchdogReDumpIntervalMs()).append("ms\n");
        builder.append("      (only emits on diagnostic/logging-enabled builds)\n");
        builder.append("================================================\n");
        // The result is a single multi-line string, with every line ending in '\n'.
        return builder.toString();
    }

    /**
     * Returns the requested AEC exactly as passed to the constructor, before any fallback.
     */
    public VodkaNetConfigs.AudioAecAlg getConfiguredAecAlg() {
        return configuredAecAlg;
    }

    /**
     * False until configureAudioModule has run and HARDWARE AEC has been granted.
     */
    public boolean isHardwareAecActive() {
        return hardwareAecActive;
    }

    /**
     * False until configureAudioModule has run and HARDWARE NS has been granted.
     */
    public boolean isHardwareNsActive() {
        return hardwareNsActive;
    }

    /**
     * True before configuration, because the effective AEC defaults to AEC3.
     */
    public boolean isAec3Active() {
        return effectiveAecAlg == VodkaNetConfigs.AudioAecAlg.AEC3
                || effectiveAecAlg == VodkaNetConfigs.AudioAecAlg.AEC3_NEW;
    }

    // ===== Internal: AEC configuration =====

    /**
     * Resolve the effective AEC from configuredAecAlg, falling back to WebRTC AEC3
     * when the requested algorithm is unavailable or unknown.
     */
    private void configureAec(JavaAudioDeviceModule.Builder admBuilder) {
        // Clears earlier results first, so a second call does not carry over hardware or param
        // state from a previous configuration.
        hardwareAecActive = false;
        aec3ParamsOverride = "";
        aecmFallback = false;
        // The capability is queried on every call. A failed native call counts as unsupported.
        aecmSupported = queryAecmSupport();

        speexDspSupported = querySpeexDspSupport();

        // Platform AEC availability decides whether forced hardware AEC can be used.
        boolean platformAecAvail = AcousticEchoCanceler.isAvailable();
        // Logs platform availability next to the requested mode, so the branch taken below can be
        // explained from the log.
        Logger.tag(WEBRTC_ALGS).info("Platform AcousticEchoCanceler available=%s, requestedAEC=%s",
                platformAecAvail, configuredAecAlg);

        // The effective AEC starts as the requested one. Every branch below either keeps it (NONE,
        // granted HARDWARE or SPEEXDSP) or overwrites it through applyAecAlg.
        effectiveAecAlg = configuredAecAlg;

        // NONE: switches all hardware and software AEC off.
        if (configuredAecAlg == VodkaNetConfigs.AudioAecAlg.NONE) {
            // NONE leaves aec3ParamsOverride empty and the effective mode NONE, so
            // createMediaConstraints sends both echo cancellation flags as false.
            admBuilder.setUseHardwareAcousticEchoCanceler(false);
            Logger.tag(WEBRTC_ALGS).info("AEC mode: NONE (all hardware/software AEC disabled)");
            return;
        }

        // HARDWARE: use the platform AEC when available, else fall back to AEC3.
        if (configuredAecAlg == VodkaNetConfigs.AudioAecAlg.HARDWARE) {
            // Hardware AEC is granted only when the platform reports AcousticEchoCanceler as
            // available. Otherwise the software AEC3 path is used.
            if (platformAecAvail) {
                effectiveAecAlg = VodkaNetConfigs.AudioAecAlg.HARDWARE;
                admBuilder.setUseHardwareAcousticEchoCanceler(true);
                hardwareAecActive = true;
                Logger.tag(WEBRTC_ALGS).info("AEC mode: Hardware AEC (forced)");
            } else {
                // The fallback goes through applyAecAlg, so AEC3 params are serialized and
                // hardware AEC is turned off on the builder.
                applyAecAlg(admBuilder, VodkaNetConfigs.AudioAecAlg.AEC3,
                        "AEC mode: Hardware forced but unavailable, fallback to WebRTC AEC3");
            }
            return;
        }

        // AEC3: software AEC3.
        if (configuredAecAlg == VodkaNetConfigs.AudioAecAlg.AEC3) {
            // Plain AEC3 always uses the standard AEC3 param map from config.
            applyAecAlg(admBuilder, VodkaNetConfigs.AudioAecAlg.AEC3, "AEC mode: WebRTC AEC3 (forced)");
            return;
        }

        // AEC3_NEW: software AEC3 with the low-end recommended parameters.
        if (configuredAecAlg == VodkaNetConfigs.AudioAecAlg.AEC3_NEW) {
            // AEC3_NEW makes applyAecAlg serialize the separate AEC3_NEW param map.
            applyAecAlg(admBuilder, VodkaNetConfigs.AudioAecAlg.AEC3_NEW,
                    "AEC mode: WebRTC AEC3_NEW (forced, low-end recommended params)");
            return;
        }

        // AECM: falls back to AEC3 when not compiled into the native lib.
        if (configuredAecAlg == VodkaNetConfigs.AudioAecAlg.AECM) {
            // A supported AECM also goes through applyAecAlg, which still stores the AEC3 params.
            // The AEC3-only gates elsewhere keep them from being used.
            if (aecmSupported) {
                applyAecAlg(admBuilder, VodkaNetConfigs.AudioAecAlg.AECM, "AEC mode: AECM (forced)");
            } else {
                aecmFallback = true;
                applyAecAlg(admBuilder, VodkaNetConfigs.AudioAecAlg.AEC3,
                        "AEC mode: AECM requested but not supported by current native build; fallback to WebRTC AEC3");
            }
            return;
        }

        // SpeexDSP does not go through applyAecAlg, so aec3ParamsOverride stays empty from the
        // reset above and isAec3Active is false.
        if (configuredAecAlg == VodkaNetConfigs.AudioAecAlg.SPEEXDSP) {
            if (speexDspSupported) {
                effectiveAecAlg = VodkaNetConfigs.AudioAecAlg.SPEEXDSP;
                admBuilder.setUseHardwareAcousticEchoCanceler(false);
                Logger.tag(WEBRTC_ALGS).info("AEC mode: SpeexDSP AEC (forced)");
            } else {
                // This flag is shared with the NS and AGC resolutions, and describePipeline prints
                // a SpeexDSP note whenever it is set.
                speexDspFallback = true;
                applyAecAlg(admBuilder, VodkaNetConfigs.AudioAecAlg.AEC3,
                        "AEC mode: SpeexDSP requested but not supported by current native build; fallback to WebRTC AEC3");
            }
            return;
        }

        // Unhandled config value: fall back to AEC3.
        applyAecAlg(admBuilder, VodkaNetConfigs.AudioAecAlg.AEC3,
                "AEC mode: invalid config, fallback to WebRTC AEC3");
    }

    /**
     * Apply a software AEC algorithm: store the matching AEC3 param set (AEC3_NEW params for AEC3_NEW)
     * and disable hardware AEC in the ADM builder.
     */
    private void applyAecAlg(JavaAudioDeviceModule.Builder admBuilder, VodkaNetConfigs.AudioAecAlg alg, String message) {
        // Sets the effective mode before serializing, so callers only choose the algorithm and the
        // log message.
        effectiveAecAlg = alg;
        // Map entries become key=value pairs joined by '#'. For example, {filter.coarse.rate=0.7,
        // delay.num_filters=5} gives "filter.coarse.rate=0.7#delay.num_filters=5", in the map's
        // iteration order.
        aec3ParamsOverride = serializeParams(
                alg == VodkaNetConfigs.AudioAecAlg.AEC3_NEW ? config.getAudioGoogAEC3NewParams() : config.getAudioGoogAEC3Params());
        // Every software AEC path turns hardware AEC off on the builder, so the two never run
        // together.
        admBuilder.setUseHardwareAcousticEchoCanceler(false);
        Logger.tag(WEBRTC_ALGS).info("%s", message);
    }

    // ===== Internal: AGC configuration =====

    private void configureAgc() {
        // Only the effective field is set here; the builder is not touched. The AGC choice reaches
        // the native side only through the constraints.
        VodkaNetConfigs.AudioAgcAlg configuredAgc = config.getAudioAgcAlg();
        switch (configuredAgc) {
            case AGC1:
                effectiveAgcAlg = VodkaNetConfigs.AudioAgcAlg.AGC1;
                Logger.tag(WEBRTC_ALGS).info("AGC mode: AGC v1");
                break;
            case AGC2:
                effectiveAgcAlg = VodkaNetConfigs.AudioAgcAlg.AGC2;
                Logger.tag(WEBRTC_ALGS).info("AGC mode: AGC2");
                break;
            case SPEEXDSP:
                // Relies on speexDspSupported, which configureNs set just before this runs.
                if (speexDspSupported) {
                    effectiveAgcAlg = VodkaNetConfigs.AudioAgcAlg.SPEEXDSP;
                    Logger.tag(WEBRTC_ALGS).info("AGC mode: SpeexDSP AGC");
                } else {
                    effectiveAgcAlg = VodkaNetConfigs.AudioAgcAlg.AGC2;
                    speexDspFallback = true;
                    Logger.tag(WEBRTC_ALGS).info("AGC mode: SpeexDSP requested but not supported by current native build; fallback to AGC2");
                }
                break;
            case NONE:
                effectiveAgcAlg = VodkaNetConfigs.AudioAgcAlg.NONE;
                Logger.tag(WEBRTC_ALGS).info("AGC mode: NONE (disabled)");
                break;
            // Any other configured constant falls back to AGC2.
            default:
                effectiveAgcAlg = VodkaNetConfigs.AudioAgcAlg.AGC2;
                Logger.tag(WEBRTC_ALGS).info("AGC mode: invalid config, fallback to " +
                        effectiveAgcAlg.name());
                break;
        }
    }

    // ===== Internal: Mic Touch Detector configuration =====

    private void configureMicTouch() {
        // The flag is reset first, then set only when config requests the detector and the native
        // query says unsupported.
        micTouchFallback = false;
        micTouchSupported = queryMicTouchSupport();
        if (config.isAudioGoogMicTouchDetector() && !micTouchSupported) {
            micTouchFallback = true;
            Logger.tag(WEBRTC_ALGS).info("Mic Touch Detector requested but not supported by current native build; disabled");
        }
    }

    // ===== Internal: NS configuration =====

    private void configureNs(JavaAudioDeviceModule.Builder admBuilder) {
        // Clears earlier NS results first, for the same reason configureAec clears the AEC state.
        hardwareNsActive = false;
        rnnoiseFallback = false;

        // Query native capability so unsupported algorithms fall back to WebRTC NS.
        rnnoiseSupported = queryRnnoiseSupport();
        // Queried again here even though configureAec already checked. configureAgc uses this
        // later value.
        speexDspSupported = querySpeexDspSupport();

        // Every branch below calls setUseHardwareNoiseSuppressor, so the builder always receives
        // an explicit NS setting.
        VodkaNetConfigs.AudioNsAlg configuredNs = config.getAudioNsAlg();
        switch (configuredNs) {
            case HARDWARE:
                // Hardware NS is granted only when the platform reports NoiseSuppressor as
                // available. Otherwise Wiener NS is used.
                if (NoiseSuppressor.isAvailable()) {
                    effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.HARDWARE;
                    admBuilder.setUseHardwareNoiseSuppressor(true);
                    hardwareNsActive = true;
                    Logger.tag(WEBRTC_ALGS).info("NS mode: Hardware NS (forced)");
                } else {
                    effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                    admBuilder.setUseHardwareNoiseSuppressor(false);
                    Logger.tag(WEBRTC_ALGS).info("NS mode: Hardware forced but unavailable, fallback to WebRTC NS");
                }
                break;
            case WEBRTC:
                effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                admBuilder.setUseHardwareNoiseSuppressor(false);
                Logger.tag(WEBRTC_ALGS).info("NS mode: WebRTC Wiener NS");
                break;
            case RNNOISE:
                // Hardware NS is switched off before the support check, so both outcomes of this
                // branch leave it off.
                admBuilder.setUseHardwareNoiseSuppressor(false);
                if (rnnoiseSupported) {
                    effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.RNNOISE;
                    Logger.tag(WEBRTC_ALGS).info("NS mode: RNNoise");
                } else {
                    effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                    rnnoiseFallback = true;
                    Logger.tag(WEBRTC_ALGS).info("NS mode: RNNoise requested but not supported by current native build; fallback to WebRTC NS");
                }
                break;
            case WEBRTC_RNNOISE:
                admBuilder.setUseHardwareNoiseSuppressor(false);
                // Without RNNoise, this combined mode keeps only the Wiener stage and records the
                // RNNoise fallback.
                if (rnnoiseSupported) {
                    effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC_RNNOISE;
                    Logger.tag(WEBRTC_ALGS).info("NS mode: WebRTC Wiener NS + RNNoise");
                } else {
                    effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                    rnnoiseFallback = true;
                    Logger.tag(WEBRTC_ALGS).info("NS mode: WebRTC NS + RNNoise requested but RNNoise is not supported by current native build; fallback to WebRTC NS");
                }
                break;
            case SPEEXDSP:
                admBuilder.setUseHardwareNoiseSuppressor(false);
                // A failed SpeexDSP NS request falls back to WEBRTC and sets the shared SpeexDSP
                // fallback flag.
                if (speexDspSupported) {
                    effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.SPEEXDSP;
                    Logger.tag(WEBRTC_ALGS).info("NS mode: SpeexDSP NS");
                } else {
                    effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                    speexDspFallback = true;
                    Logger.tag(WEBRTC_ALGS).info("NS mode: SpeexDSP requested but not supported by current native build; fallback to WebRTC NS");
                }
                break;
            // NONE disables both Wiener and RNNoise in the constraints and turns hardware NS off.
            case NONE:
                effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.NONE;
                admBuilder.setUseHardwareNoiseSuppressor(false);
                Logger.tag(WEBRTC_ALGS).info("NS mode: NONE (disabled)");
                break;
            // Any other configured constant falls back to Wiener NS with hardware NS off.
            default:
                effectiveNsAlg = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                admBuilder.setUseHardwareNoiseSuppressor(false);
                Logger.tag(WEBRTC_ALGS).info("NS mode: invalid config, fallback to WebRTC NS");
                break;
        }
    }

    // ===== Internal: Param string builders =====

    private String agcParams() {
        // Seven positional fields: the adaptive-digital flag, the input-volume-controller flag,
        // then headroom, max gain, initial gain, max gain change per second and max output noise.
        // For example, "1#0#5.0#30.0#15.0#6.0#-50.0".
        return joinParams(
                flagString(config.isAudioGoogAutoGainControl2AdaptiveDigitalEnabled()),
                flagString(config.isAudioGoogAutoGainControl2InputVolumeControllerEnabled()),
                config.getAudioGoogAutoGainControl2HeadroomDb(),
                config.getAudioGoogAutoGainControl2MaxGainDb(),
                config.getAudioGoogAutoGainControl2InitialGainDb(),
                config.getAudioGoogAutoGainControl2MaxGainChangeDbPerSec(),
                config.getAudioGoogAutoGainControl2MaxOutputNoiseLevelDbfs()
        );
    }

    /**
     * Two fields: echo mode index, then delay blocks.
     */
    private String aecmParams() {
        return joinParams(
                config.getAudioAecmEchoMode(),
                config.getAudioAecmDelayBlocks()
        );
    }

    /**
     * The order must match the native parser, and describePipeline prints the values in this same
     * order.
     */
    private String howlingParams() {
        return joinParams(
                config.getAudioGoogHowlingShiftHz(),
                config.getAudioGoogHowlingThreshold(),
                config.getAudioGoogHowlingDampingGain(),
                config.getAudioGoogHowlingFramesTrigger(),
                config.getAudioGoogHowlingDampingFrames(),
                config.getAudioGoogHowlingMakeupGain(),
                config.getAudioGoogHowlingCutoffHz()
        );
    }

    /**
     * Three fields: attenuation gain, spike ratio and hold frames.
     */
    private String transientParams() {
        return joinParams(
                config.getAudioGoogTransientSuppressionAttenuationGain(),
                config.getAudioGoogTransientSuppressionSpikeRatio(),
                config.getAudioGoogTransientSuppressionHoldFrames()
        );
    }

    /**
     * Nine fields: duck gain, hold ms, release ms, RMS threshold, ZCR threshold, HF ratio
     * threshold, duck cutoff Hz, sustain ms and periodicity threshold.
     */
    private String micTouchParams() {
        return joinParams(
                config.getAudioGoogMicTouchDetectorDuckGain(),
                config.getAudioGoogMicTouchDetectorHoldMs(),
                config.getAudioGoogMicTouchDetectorReleaseMs(),
                config.getAudioGoogMicTouchDetectorRmsThreshold(),
                config.getAudioGoogMicTouchDetectorZcrThreshold(),
                config.getAudioGoogMicTouchDetectorHfRatioThreshold(),
                config.getAudioGoogMicTouchDetectorDuckCutoffHz(),
                config.getAudioGoogMicTouchDetectorSustainMs(),
                config.getAudioGoogMicTouchDetectorPeriodicityThreshold()
        );
    }

    /**
     * The VAD gate flag becomes 1 or 0, followed by threshold, attenuation gain and grace ms.
     */
    private String rnnoiseParams() {
        return joinParams(
                flagString(config.isAudioGoogRnnNoiseSuppressionVadGateEnabled()),
                config.getAudioGoogRnnNoiseSuppressionVadThreshold(),
                config.getAudioGoogRnnNoiseSuppressionAttenuationGain(),
                config.getAudioGoogRnnNoiseSuppressionGraceMs()
        );
    }

    /**
     * SpeexDSP AEC/NS/AGC enable flags followed by its tuning values.
     * Each module is on when selected as the effective algorithm or enabled by its own config flag
     * (the AEC flag only while AEC is not NONE).
     */
    private String speexDspParams() {
        // For example, with AEC3 effective and the SpeexDSP AEC config flag set, the AEC field is
        // 1. With AEC NONE, it is 1 only if SpeexDSP itself were effective, which NONE rules out.
        boolean aecEnable = isSpeexDspAecSelected();
        if (effectiveAecAlg != VodkaNetConfigs.AudioAecAlg.NONE && config.isAudioGoogSpeexDspAecEnabled()) {
            aecEnable = true;
        }
        // NS and AGC have no NONE gate, so the config flag alone can turn these on.
        boolean nsEnable = effectiveNsAlg == VodkaNetConfigs.AudioNsAlg.SPEEXDSP
                || config.isAudioGoogSpeexDspNsEnabled();
        boolean agcEnable = effectiveAgcAlg == VodkaNetConfigs.AudioAgcAlg.SPEEXDSP
                || config.isAudioGoogSpeexDspAgcEnabled();

        // Three enable flags come first, then NS suppression dB, AGC level, AGC max gain dB and
        // echo filter ms. For example, "0#1#0#-25#8000#30#200".
        return joinParams(
                flagString(aecEnable),
                flagString(nsEnable),
                flagString(agcEnable),
                config.getAudioGoogSpeexDspNsSuppressDb(),
                config.getAudioGoogSpeexDspAgcLevel(),
                config.getAudioGoogSpeexDspAgcMaxGainDb(),
                config.getAudioGoogSpeexDspEchoFilterMs()
        );
    }

    /**
     * Pre gain, post gain, emulation flag as 1/0, then emulation initial level.
     */
    private String captureLevelParams() {
        return joinParams(
                config.getAudioGoogCaptureLevelAdjustmentPreGainFactor(),
                config.getAudioGoogCaptureLevelAdjustmentPostGainFactor(),
                flagString(config.isAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationEnabled()),
                config.getAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationInitialLevel()
        );
    }

    /**
     * Append the AEC3 params that differ from the WebRTC default AEC3 params.
     */
    private void appendAec3Overrides(StringBuilder builder) {
        // Nothing is printed under NONE, HARDWARE, SpeexDSP or before configuration, when no
        // override was serialized.
        if (aec3ParamsOverride == null || aec3ParamsOverride.isEmpty()) {
            return;
        }
        // Both strings go through the same parser, so keys are compared after trimming.
        Map<String, String> defaultParams = parseParamString(VodkaAEC3Config.WEBRTC_DEFAULT_AUDIO_AEC3_PARAM);
        boolean headerPrinted = false;
        // Entries are walked in the order they first appear in the override string.
        for (Map.Entry<String, String> entry : parseParamString(aec3ParamsOverride).entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // The default comes from the default param string first. defaultAec3Param covers only
            // keys that string lacks, and unknown keys get null.
            String defaultValue = defaultParams.containsKey(key) ? defaultParams.get(key) : defaultAec3Param(key);
            // The comparison is textual. For example, "1.0" against a default of "1" counts as an
            // override and is printed.
            if (value.equals(defaultValue)) {
                continue;
            }
            // The header is written lazily before the first differing key, so no header appears
            // when everything matches.
            if (!headerPrinted) {
                builder.append("      aec3_param overrides vs default:\n");
                headerPrinted = true;
            }
            String comment = explainAec3Param(key);
            // A null default prints as "?". For example, "delay.num_filters = 5  (default=?, ...)"
            // when the default string has no such key.
            builder.append("        ")
                    .append(key).append(" = ").append(value)
                    .append("  (default=").append(defaultValue != null ? defaultValue : "?");
            if (comment != null) {
                builder.append(", ").append(comment);
            }
            builder.append(")\n");
        }
    }

    /**
     * Short explanation of an aec3_param key for the pipeline description; null for unknown keys.
     */
    private static String explainAec3Param(String key) {
        // Returns a short label for known keys and null for any other key, in which case only the
        // default is shown.
        switch (key) {
            case "filter.refined.length_blocks":                                return "refined filter length (block), each block = 4ms";
            case "filter.coarse.length_blocks":                                 return "coarse filter length (block)";
            case "filter.coarse.rate":                                          return "coarse filter update rate";
            case "ep_strength.default_gain":                                    return "echo path gain, smaller = assumes stronger echo, more aggressive suppression";
            case "ep_strength.default_len":                                     return "echo path length estimate";
            case "suppressor.normal_tuning.mask_lf.enr_suppress":                return "low-freq ENR suppression threshold, suppress when exceeded";
            case "suppressor.normal_tuning.mask_lf.enr_transparent":             return "low-freq ENR transparent threshold, no suppression below this";
            case "suppressor.normal_tuning.mask_hf.enr_suppress":                return "high-freq ENR suppression threshold, suppress when exceeded";
            case "suppressor.normal_tuning.mask_hf.enr_transparent":             return "high-freq ENR transparent threshold, no suppression below this";
            case "delay.default_delay":                                         return "initial delay guess (block)";
            case "delay.down_sampling_factor":                                  return "delay estimation down-sampling factor";
            case "delay.num_filters":                                           return "number of delay candidate filters, larger = wider search but higher CPU";
            case "delay.delay_headroom_samples":                                return "delay headroom (sample)";
            case "delay.fixed_capture_delay_samples":                           return "fixed capture-side delay (sample), >0 artificially delays capture";
            case "delay.delay_candidate_detection_threshold":                   return "delay detection threshold, lower = more sensitive";
            case "delay.delay_estimate_smoothing":                              return "delay estimate smoothing coefficient";
            case "delay.detect_pre_echo":                                       return "detect pre-echo (echo path early leakage)";
            case "delay.use_external_delay_estimator":                          return "external delay estimator, skips MatchedFilter to save ~18% CPU";
            default: return null;
        }
    }

    /**
     * Fallback default values for aec3_params missing from the default param string,
     * used to show "default=x" next to an override; null for other keys.
     */
    private static String defaultAec3Param(String key) {
        // Covers six keys only. The comparison above uses these values only when the default param
        // string lacks the key.
        switch (key) {
            case "suppressor.normal_tuning.mask_lf.enr_suppress":        return "0.4";
            case "suppressor.normal_tuning.mask_lf.enr_transparent":     return "0.1";
            case "suppressor.normal_tuning.mask_hf.enr_suppress":        return "0.1";
            case "suppressor.normal_tuning.mask_hf.enr_transparent":     return "0.07";
            case "ep_strength.default_len":                              return "0.83";
            case "ep_strength.default_gain":                             return "1.0";
            default: return null;
        }
    }

    /**
     * Null means the value was not set and is printed as "default". Anything else is printed as
     * its decimal text.
     */
    private static String optionalIntString(Integer value) {
        return value == null ? "default" : String.valueOf(value);
    }

    /**
     * Native param strings expect 1/0 flags, not true/false.
     */
    private static String flagString(boolean enabled) {
        return enabled ? "1" : "0";
    }

    /**
     * Joins the parts with '#' and renders each through StringBuilder.append(Object), so floats
     * print in Java form and a null part prints "null". For example, ("1", 3, 0.5f) gives
     * "1#3#0.5", and no parts give "".
     */
    private static String joinParams(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            if (builder.length() > 0) builder.append('#');
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Append RNNoise internal detail lines.
     * Extracted to reuse across RNNOISE and WEBRTC_RNNOISE branches.
     */
    private void appendRnnoiseDetail(StringBuilder builder) {
        // The four values are the same ones rnnoiseParams sends, with the gate shown as ON/OFF
        // instead of 1/0.
        builder.append("        vad_gate=")
                .append(config.isAudioGoogRnnNoiseSuppressionVadGateEnabled() ? "ON" : "OFF")
                .append("  vad_threshold=").append(config.getAudioGoogRnnNoiseSuppressionVadThreshold())
                .append("  attenuation_gain=").append(config.getAudioGoogRnnNoiseSuppressionAttenuationGain())
                .append("  grace_ms=").append(config.getAudioGoogRnnNoiseSuppressionGraceMs())
                .append("\n");
    }

    /**
     * Values are written as-is. A '#' inside a key or value would split it when parseParamString
     * reads it back.
     */
    private static String serializeParams(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) builder.append('#');
            builder.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return builder.toString();
    }

    /**
     * Always returns a new map, which is empty for null or empty input.
     */
    private static Map<String, String> parseParamString(String value) {
        Map<String, String> params = new LinkedHashMap<>();
        if (value == null || value.isEmpty()) {
            return params;
        }
        // String.split drops trailing empty pieces, so a trailing '#' is harmless.
        String[] pairs = value.split("#");
        for (String pair : pairs) {
            int separator = pair.indexOf('=');
            // Skips pieces with no '=' and pieces starting with '=' (empty key). For example,
            // "a=1#=x#b#c = 2" yields {a=1, c=2}.
            if (separator <= 0) {
                continue;
            }
            // Splits at the first '=' so values may contain '='. A repeated key keeps its first
            // position in the map but takes the later value.
            params.put(pair.substring(0, separator).trim(), pair.substring(separator + 1).trim());
        }
        return params;
    }

    /**
     * Runtime AECM native query; reports unsupported when the native call fails.
     */
    private boolean queryAecmSupport() {
        // An UnsatisfiedLinkError here means the native method is not linked. Treating that as
        // unsupported makes configureAec choose the AEC3 fallback.
        try {
            return PeerConnectionFactory.isAecmSupported();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag(WEBRTC_ALGS).warn(e, "Failed to query AECM native support");
            return false;
        }
    }

    /**
     * Runtime Mic Touch Detector native query; reports unsupported when the native call fails.
     */
    private boolean queryMicTouchSupport() {
        try {
            return PeerConnectionFactory.isMicTouchDetectorSupported();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag(WEBRTC_ALGS).warn(e, "Failed to query Mic Touch Detector native support");
            return false;
        }
    }

    /**
     * A failed native call counts as unsupported, so RNNoise modes resolve to Wiener NS.
     */
    private boolean queryRnnoiseSupport() {
        try {
            return PeerConnectionFactory.isRnnNoiseSuppressionSupported();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag(WEBRTC_ALGS).warn(e, "Failed to query RNNoise native support");
            return false;
        }
    }

    /**
     * Checks the effective mode, so an AECM request that fell back to AEC3 returns false.
     */
    private boolean isAecmSelected() {
        return effectiveAecAlg == VodkaNetConfigs.AudioAecAlg.AECM;
    }

    /**
     * Checks the effective mode, so it returns true only when SpeexDSP AEC passed the native
     * check.
     */
    private boolean isSpeexDspAecSelected() {
        return effectiveAecAlg == VodkaNetConfigs.AudioAecAlg.SPEEXDSP;
    }

    /**
     * Called from both configureAec and configureNs. A failed native call counts as unsupported
     * and leads to the AEC3, WEBRTC or AGC2 fallbacks.
     */
    private boolean querySpeexDspSupport() {
        try {
            return PeerConnectionFactory.isSpeexDspSupported();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag(WEBRTC_ALGS).warn(e, "Failed to query SpeexDSP native support");
            return false;
        }
    }

    /**
     * Before configureAudioModule, micTouchSupported defaults to true, so this follows the config
     * flag alone until the native query has run.
     */
    private boolean isMicTouchActive() {
        return config.isAudioGoogMicTouchDetector() && micTouchSupported;
    }
}
