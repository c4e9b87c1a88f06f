/*
 * Decides local speaking state by enabling a native voice detector in JavaAudioDeviceModule with
 * two threshold sets. Events from the first set go straight to the listener. Events from the
 * second feed a SpeakingDebouncer, whose output, scheduled through NetworkExecutor, drives the
 * listener's signaling callbacks. Whether the audio settings are supported is fixed at
 * construction. Nothing native is called until applyConfigs runs, and stop is final because no
 * method clears the stopped flag.
 */
package com.ixtefen.android.vodka.engine;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import logging.Logger;

import app.rtc.util.NetworkExecutor;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * 本地说话状态判定器。
 * 走 native 检测路径，负责配置、回调转发和兜底保护。
 */
public class SpeakerDetector {

    /**
     * The signaling callbacks come from the debouncer; the plain ones come straight from the first
     * native threshold set.
     */
    public interface SpeakingListener {
        void onSignalingSpeakingStart();

        void onSignalingSpeakingStop();

        void onSpeakingStart();

        void onSpeakingStop();
    }

    private final JavaAudioDeviceModule audioDeviceModule;
    private final int sampleRate;
    private final int vadFrameMs;
    private final int inputFrameMs;
    private final boolean supported;
    private final SpeakingListener listener;
    /**
     * Debouncer for the signaling threshold set only; it is reset by stop and by resetTimer.
     */
    private final SpeakingDebouncer timer;

    /**
     * Detector settings written by applyConfigs and read when the native config is built; the
     * initial thresholds stay unscaled until then.
     */
    private volatile int vadMode = VodkaNetConfigs.AudioVadMode.AGGRESSIVE.getValue();
    private static final int DEFAULT_SPEECH_THRESHOLD_MS = 30;
    private static final int DEFAULT_SILENCE_THRESHOLD_MS = 60;
    private volatile int speechThresholdMs = DEFAULT_SPEECH_THRESHOLD_MS;
    private volatile int silenceThresholdMs = DEFAULT_SILENCE_THRESHOLD_MS;

    private volatile int signalingSpeechThresholdMs = DEFAULT_SPEECH_THRESHOLD_MS;
    private volatile int signalingSilenceThresholdMs = DEFAULT_SILENCE_THRESHOLD_MS;
    /**
     * Set once by stop and never cleared, so a stopped instance stays off.
     */
    private volatile boolean stopped = false;
    /**
     * True only after a native enable call returned without error.
     */
    private volatile boolean detectorEnabled = false;

    public SpeakerDetector(JavaAudioDeviceModule audioDeviceModule, int sampleRate,
                           int vadFrameMs, int inputFrameMs, SpeakingListener listener) {
        this.audioDeviceModule = audioDeviceModule;
        this.sampleRate = sampleRate;
        this.vadFrameMs = vadFrameMs;
        this.inputFrameMs = inputFrameMs;
        this.listener = listener;
        this.timer = new SpeakingDebouncer(
                speaking -> notifySignalingSpeaking(speaking),
                NetworkExecutor::schedule
        );
        // Computed once; when false, no native call is ever made.
        this.supported = isConfigValid(audioDeviceModule, sampleRate, vadFrameMs, inputFrameMs);
    }

    private void startIfAllowed() {
        if (stopped || !supported) {
            return;
        }
        setSpeakerDetector(true);
    }

    /**
     * Null configs give mode AGGRESSIVE, the default thresholds and a 500 ms hangover. Each call
     * re-sends the full config to native; after stop() values are stored but the detector stays off.
     */
    public void applyConfigs(VodkaNetConfigs configs) {
        VodkaNetConfigs.AudioVadMode audioVadMode = configs == null ? null : configs.getAudioVadMode();
        vadMode = (audioVadMode == null ? VodkaNetConfigs.AudioVadMode.AGGRESSIVE : audioVadMode).getValue();
        speechThresholdMs = scaleToSampleRate(
                configs == null ? DEFAULT_SPEECH_THRESHOLD_MS : configs.getAudioVadSpeechThreshold()
        );
        silenceThresholdMs = scaleToSampleRate(
                configs == null ? DEFAULT_SILENCE_THRESHOLD_MS : configs.getAudioVadSilenceThreshold()
        );
        signalingSpeechThresholdMs = scaleToSampleRate(
                configs == null ? DEFAULT_SPEECH_THRESHOLD_MS : configs.getAudioSignalingVadSpeechThreshold()
        );
        signalingSilenceThresholdMs = scaleToSampleRate(
                configs == null ? DEFAULT_SILENCE_THRESHOLD_MS : configs.getAudioSignalingVadSilenceThreshold()
        );
        // Thresholds are converted by scaleToSampleRate, but the hangover is passed to the
        // debouncer unchanged.
        int hangoverMs = configs == null ? 500 : configs.getAudioSignalingSpeakingStatusHangoverMs();
        timer.setHangover(hangoverMs);
        if (stopped) {
            return;
        }
        // Re-enabling resends both threshold sets and the mode to native with the new values.
        startIfAllowed();
    }

    /**
     * Idempotent. Resets the debouncer first, then disables native only if it was enabled.
     * detectorEnabled is cleared even when no native call was made.
     */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        timer.reset();
        if (detectorEnabled && supported) {
            setSpeakerDetector(false);
        }
        detectorEnabled = false;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void resetTimer() {
        timer.reset();
    }

    private void notifySignalingSpeaking(boolean speaking) {
        SpeakingListener l = listener;
        if (l == null) {
            return;
        }
        if (speaking) {
            l.onSignalingSpeakingStart();
        } else {
            l.onSignalingSpeakingStop();
        }
    }

    private void notifySpeaking(boolean speaking) {
        SpeakingListener l = listener;
        if (l == null) {
            return;
        }
        if (speaking) {
            l.onSpeakingStart();
        } else {
            l.onSpeakingStop();
        }
    }

    /**
     * Native callbacks that arrive after stop are dropped here and in dispatchSignalingSpeaking,
     * instead of reaching the listener or the debouncer.
     */
    private void dispatchSpeaking(boolean speaking) {
        if (stopped) {
            return;
        }
        notifySpeaking(speaking);
    }

    private void dispatchSignalingSpeaking(boolean speaking) {
        if (stopped) {
            return;
        }
        timer.update(speaking);
    }

    /**
     * Scales a threshold by inputFrameMs / vadFrameMs, rounding and keeping at least 1. Example:
     * 30 with input 10 and vad 30 gives 10; 60 with input 10 and vad 20 gives 30. Non-positive
     * thresholds or frame sizes pass through unchanged.
     */
    private int scaleToSampleRate(int thresholdMs) {
        if (thresholdMs <= 0 || inputFrameMs <= 0 || vadFrameMs <= 0) {
            return thresholdMs;
        }
        return Math.max(1, (int) Math.round((double) thresholdMs * inputFrameMs / vadFrameMs));
    }

    boolean isSpeaking() {
        return timer.isSpeaking();
    }

    /**
     * Enabling passes two configs in order, the direct speaking thresholds then the signaling
     * ones, each with its dispatch method; disabling passes null. Any RuntimeException or
     * LinkageError leaves detectorEnabled false and is only logged.
     */
    private void setSpeakerDetector(boolean enabled) {
        JavaAudioDeviceModule module = audioDeviceModule;
        if (module == null) {
            Logger.tag("SpeakerDetectorBuiltin").warn("setSpeakerDetector ignored: audioDeviceModule is null");
            return;
        }
        try {
            module.setSpeakerDetector(
                    enabled,
                    sampleRate,
                    vadFrameMs,
                    inputFrameMs,
                    vadMode,
                    enabled ? new JavaAudioDeviceModule.SpeakerDetectorConfig[]{
                            new JavaAudioDeviceModule.SpeakerDetectorConfig(
                                    speechThresholdMs,
                                    silenceThresholdMs,
                                    this::dispatchSpeaking
                            ),
                            new JavaAudioDeviceModule.SpeakerDetectorConfig(
                                    signalingSpeechThresholdMs,
                                    signalingSilenceThresholdMs,
                                    this::dispatchSignalingSpeaking
                            )
                    } : null
            );
            detectorEnabled = enabled;
        } catch (RuntimeException | LinkageError e) {
            detectorEnabled = false;
            Logger.tag("SpeakerDetectorBuiltin").warnWithCause(e, "Failed to %s native speaker detector", enabled ? "configure" : "disable");
        }
    }

    /**
     * Rules are checked in order: module present; sample rate 8000, 16000 or 32000; both frame
     * sizes 10, 20 or 30 ms; and vadFrameMs a multiple of inputFrameMs. Example: vad 20 with input
     * 10 passes, but vad 30 with input 20 fails since 30 % 20 is 10.
     */
    private static boolean isConfigValid(
            JavaAudioDeviceModule audioDeviceModule,
            int sampleRate,
            int vadFrameMs,
            int inputFrameMs
    ) {
        if (audioDeviceModule == null) {
            Logger.tag("SpeakerDetectorBuiltin").warn("Speaker detector disabled: audioDeviceModule is null");
            return false;
        }
        if (!isValidSampleRate(sampleRate)) {
            Logger.tag("SpeakerDetectorBuiltin").warn("Speaker detector disabled: unsupported sampleRate=%d, supported=8000/16000/32000", sampleRate);
            return false;
        }
        if (!isValidFrameMs(vadFrameMs) || !isValidFrameMs(inputFrameMs)) {
            Logger.tag("SpeakerDetectorBuiltin").warn("Speaker detector disabled: unsupported frameMs vad=%d input=%d, supported=10/20/30", vadFrameMs, inputFrameMs);
            return false;
        }
        if (vadFrameMs % inputFrameMs != 0) {
            Logger.tag("SpeakerDetectorBuiltin").warn("Speaker detector disabled: vadFrameMs(%d) must be a multiple of inputFrameMs(%d)", vadFrameMs, inputFrameMs);
            return false;
        }
        return true;
    }

    private static boolean isValidFrameMs(int frameMs) {
        return frameMs == 10 || frameMs == 20 || frameMs == 30;
    }

    private static boolean isValidSampleRate(int sampleRate) {
        return sampleRate == 8_000 || sampleRate == 16_000 || sampleRate == 32_000;
    }
}
