/*
 * Five event kinds; each constant's name() returns exactly its identifier.
 */
package com.ixtefen.android.vodka.model;

/** Telemetry event kinds posted to /LogEvent. */
public enum EventType {
    VodkaAuth,
    VodkaJoin,
    VodkaSignalingLogin,
    VodkaVoiceConnect,
    VodkaVoiceQuality
}
