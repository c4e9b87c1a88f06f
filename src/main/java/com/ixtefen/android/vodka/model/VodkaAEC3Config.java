/*
 * A single constant in a class that cannot be instantiated. VodkaNetConfigs uses the string as the
 * default for AUDIO_GOOG_AEC3_PARAMS and splits it on '#' into five key=value pairs.
 */
package com.ixtefen.android.vodka.model;

/** AEC3 tuning handed to the native echo canceller as key=value#key=value. */
public final class VodkaAEC3Config {
    public static final String WEBRTC_DEFAULT_AUDIO_AEC3_PARAM =
            "filter.refined.length_blocks=13#filter.coarse.length_blocks=13#delay.default_delay=5"
                    + "#echo_audibility.use_stationarity_properties=false#suppressor.nearend_tuning.max_inc_factor=2.0";

    private VodkaAEC3Config() {}
}
