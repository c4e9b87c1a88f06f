/*
 * Text rewrites of SDP, split on "\n". Opus fmtp parameters are built from VodkaNetConfigs and
 * merged into the a=fmtp line of one payload type, and toFmtpParams turns such a map into a
 * standalone parameter string. a=extmap and coupled a=rtcp-fb lines are removed for header
 * extensions the config disables. describeAudioExtmaps only summarizes extmaps for logging.
 * modifyFmtp trims every line and re-ends it with "\n", while extension stripping keeps the
 * original text of each kept line and its final-newline state.
 */
package app.rtc.util;

import logging.Logger;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SDP text transformations.
 */
public abstract class SdpMunger {

    // ── fmtp (codec parameter) munging ────────────────────────────────────────

    /**
     * Builds the Opus fmtp key→value map from {@link VodkaNetConfigs}.
     * The signaltype entry is omitted when its configured value is -1.
     */
    public static Map<String, String> buildOpusParams(VodkaNetConfigs c) {
        // A LinkedHashMap keeps insertion order, so the parameters are serialized and appended in
        // exactly this order. A null config gives an empty map, which modifyFmtp treats as nothing
        // to change.
        Map<String, String> p = new LinkedHashMap<>();
        if (c == null) {
            return p;
        }
        p.put("ptime", String.valueOf(c.getAudioPtime()));
        p.put("maxplaybackrate", String.valueOf(c.getAudioOpusMaxPlaybackRate()));
        p.put("inputsamplerate", String.valueOf(c.getAudioOpusSampleRate()));
        p.put("outputsamplerate", String.valueOf(c.getAudioOpusOutputSampleRate()));
        p.put("maxaveragebitrate", String.valueOf(c.getAudioOpusMaxAverageBitRate()));
        p.put("complexity", String.valueOf(c.getAudioOpusComplexity()));
        int signalType = c.getAudioOpusSignalType();
        if (signalType != -1) {
            p.put("signaltype", String.valueOf(signalType));
        }
        p.put("useinbandfec", String.valueOf(c.getAudioOpusUseInbandFec()));
        p.put("usedtx", String.valueOf(c.getAudioOpusUseDtx()));
        p.put("sprop-stereo", String.valueOf(c.getAudioOpusSpropStereo()));
        p.put("stereo", String.valueOf(c.getAudioOpusStereo()));
        return p;
    }

    /**
     * Converts a key→value map to a semicolon-separated fmtp parameter string.
     * Returns an empty string for a null or empty map.
     */
    public static String toFmtpParams(Map<String, String> params) {
        // For example, {ptime=20, usedtx=1} becomes "ptime=20;usedtx=1".
        if (params == null || params.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * Replaces or appends the given key-values in the {@code a=fmtp:<fmtpId>} line.
     *
     * @param sdp       SDP string to modify
     * @param fmtpId    RTP payload type ID (e.g., 111 for Opus)
     * @param keyValues Map of parameter keys and their desired values
     * @return Modified SDP with updated fmtp parameters
     */
    public static String modifyFmtp(String sdp, int fmtpId, Map<String, String> keyValues) {
        if (sdp == null || sdp.isEmpty()) {
            Logger.error("modifyFMTP: sdp is null or empty");
            return sdp;
        }
        if (keyValues == null || keyValues.isEmpty()) {
            // Nothing to modify
            Logger.warn("modifyFMTP: keyValues is null or empty");
            return sdp;
        }

        StringBuilder result = new StringBuilder();
        // The trailing space keeps id 111 from matching a line for payload type 1110.
        String prefix = String.format("a=fmtp:%s ", fmtpId);

        String[] lines = sdp.split("\n");
        for (String line : lines) {
            // Trimming strips any "\r", so every output line, changed or not, ends in a bare "\n",
            // and the result always ends with "\n". Every line carrying the prefix is rewritten,
            // not only the first.
            line = line.trim();
            if (line.startsWith(prefix)) {
                String[] params;
                String currentParamsRaw = (line.length() > prefix.length()) ? line.substring(prefix.length()).trim() : "";
                if (currentParamsRaw.isEmpty()) {
                    params = new String[] {};
                } else {
                    params = currentParamsRaw.split(";");
                }

                List<String> newParamsList = new LinkedList<>();
                // Used only as a set of the keys already replaced in place.
                Map<String, Boolean> modifiedKeys = new HashMap<>();

                for (String param : params) {
                    param = param.trim();
                    // Check if this parameter should be modified
                    for (Map.Entry<String, String> entry : keyValues.entrySet()) {
                        String key = entry.getKey();
                        // Matching on key plus "=" keeps the key "stereo" from matching
                        // "sprop-stereo=1". Parameters without "=" are kept as they are. If
                        // several input keys could match, the first in map order wins.
                        if (param.startsWith(key + "=")) {
                            param = key + "=" + entry.getValue();
                            modifiedKeys.put(key, true);
                            break;
                        }
                    }
                    newParamsList.add(param);
                }

                // Add any keyValues that weren't already in the fmtp parameters
                for (Map.Entry<String, String> entry : keyValues.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (!modifiedKeys.containsKey(key)) {
                        newParamsList.add(key + "=" + value);
                    }
                }

                line = prefix + String.join(";", newParamsList);
            }
            result.append(line).append("\n");
        }

        return result.toString();
    }

    // ── RTP header-extension stripping ────────────────────────────────────────

    /**
     * Removes SDP lines ({@code a=extmap:} and any related {@code a=rtcp-fb:}) for
     * RTP header extensions that {@link VodkaNetConfigs} has disabled for the audio
     * substream.
     *
     * <p>Returns the SDP unchanged when it is null or empty, when the configs are null,
     * when no extension is disabled or when it contains no matching lines.
     */
    public static String removeDisabledExtensions(String sdp, VodkaNetConfigs c) {
        // Lines are stripped across the whole SDP, not only the audio section.
        if (sdp == null || sdp.isEmpty() || c == null) return sdp;
        Set<String> disabled = getDisabledExtensions(c);
        if (disabled.isEmpty()) return sdp;
        // transport-cc is tied to the transport-wide congestion control extension, and goog-remb
        // to abs-send-time. Disabling audio-level removes no feedback lines.
        Set<String> disabledFb = toRtcpFeedbacks(disabled);
        return stripDisabledRtpHeaderExtensions(sdp, disabled, disabledFb);
    }

    /** Builds the set of disabled RTP header-extension URIs based on VodkaNetConfigs. */
    private static Set<String> getDisabledExtensions(VodkaNetConfigs c) {
        // Each disabled flag adds one URI, so an empty set means every extension is enabled.
        Set<String> disabled = new HashSet<>();
        if (!c.isAudioRtpExtensionAudioLevelEnabled()) {
            disabled.add("urn:ietf:params:rtp-hdrext:ssrc-audio-level");
        }
        if (!c.isAudioRtpExtensionAbsSendTimeEnabled()) {
            disabled.add("http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time");
        }
        if (!c.isAudioRtpExtensionTransportCcEnabled()) {
            disabled.add("http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01");
        }
        return disabled;
    }

    /**
     * Maps header-extension URIs to their corresponding rtcp-fb feedback names.
     * Used to strip rtcp-fb entries that are coupled to header extensions. Returns an
     * immutable {@link Collections#emptySet()} when no extensions are disabled.
     */
    private static Set<String> toRtcpFeedbacks(Set<String> disabledExtensions) {
        if (disabledExtensions.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> feedbacks = new HashSet<>();
        if (disabledExtensions.contains("http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01")) {
            feedbacks.add("transport-cc");
        }
        if (disabledExtensions.contains("http://www.webrtc.org/experiments/rtp-hdrext/abs-send-time")) {
            feedbacks.add("goog-remb");
        }
        return feedbacks;
    }

    /** Pure — does this SDP line declare {@code a=extmap:} for any URI in {@code uris}? */
    private static boolean isExtmapLineOf(String line, Set<String> uris) {
        if (!line.startsWith("a=extmap:")) return false;
        // For "a=extmap:3 urn:ietf:params:rtp-hdrext:ssrc-audio-level", the URI is the token after
        // the first space. A direction such as "3/sendrecv" is attached to the id and does not
        // affect the match, and any attributes after the URI are cut off at the next space.
        int sp = line.indexOf(' ');
        if (sp < 0) return false;
        String rest = line.substring(sp + 1).trim();
        int sp2 = rest.indexOf(' ');
        String uri = sp2 >= 0 ? rest.substring(0, sp2) : rest;
        return uris.contains(uri);
    }

    /**
     * True when the line is an {@code a=rtcp-fb:} line whose feedback type is in
     * {@code feedbacks} (e.g. {@code "transport-cc"}, {@code "goog-remb"}).
     */
    private static boolean isRtcpFbLineOf(String line, Set<String> feedbacks) {
        if (feedbacks.isEmpty() || !line.startsWith("a=rtcp-fb:")) return false;
        // For "a=rtcp-fb:111 transport-cc", the feedback type is "transport-cc". Lines are dropped
        // for every payload type, including "*".
        int sp = line.indexOf(' ');
        if (sp < 0) return false;
        String rest = line.substring(sp + 1).trim();
        int sp2 = rest.indexOf(' ');
        String fb = sp2 >= 0 ? rest.substring(0, sp2) : rest;
        return feedbacks.contains(fb);
    }

    /**
     * Removes {@code a=extmap:} and any related {@code a=rtcp-fb:} lines for the given
     * disabled header-extension URIs and feedback names. Preserves line endings. Does NOT
     * strip {@code a=extmap-allow-mixed}.
     */
    private static String stripDisabledRtpHeaderExtensions(String sdp, Set<String> disabledExtensions,
                                                           Set<String> disabledRtcpFeedbacks) {
        StringBuilder sb = new StringBuilder(sdp.length());
        String[] lines = sdp.split("\n");
        int removed = 0;
        for (String line : lines) {
            // The trimmed form is used only for matching. Kept lines are appended as they were, so
            // any "\r" survives.
            String trimmed = line.trim();
            boolean drop = isExtmapLineOf(trimmed, disabledExtensions)
                    || isRtcpFbLineOf(trimmed, disabledRtcpFeedbacks);
            if (drop) {
                removed++;
                continue;
            }
            sb.append(line).append('\n');
        }
        if (removed > 0) {
            Logger.debug("stripDisabledRtpHeaderExtensions: dropped %d SDP line(s) for disabled extensions: %s", removed, disabledExtensions);
        }
        int len = sb.length();
        // split drops trailing empty strings and the loop adds "\n" after every line, so the final
        // newline is removed again when the input had none. For example, "a\nb" comes back as
        // "a\nb". Several trailing newlines in the input collapse to one.
        if (len > 0 && sb.charAt(len - 1) == '\n' && !sdp.endsWith("\n")) {
            sb.deleteCharAt(len - 1);
        }
        return sb.toString();
    }

    /**
     * Returns a printable summary of the {@code a=extmap:} IDs/URIs in the first audio
     * {@code m=} section of the given SDP, for diagnostic logging.
     *
     * @param sdp the SDP text
     * @return "[id uri]" entries separated by two spaces, "&lt;no audio m-line&gt;", "&lt;empty&gt;",
     *         or "&lt;none&gt;" if no extmap lines were found.
     */
    public static String describeAudioExtmaps(String sdp) {
        // For example, "a=extmap:1 urn:x" is rendered as "[1 urn:x]". Session-level extmap lines
        // that appear before any m= line are not included.
        if (sdp == null || sdp.isEmpty()) return "<empty>";
        StringBuilder sb = new StringBuilder();
        String[] lines = sdp.split("\n");
        boolean inAudio = false;
        int count = 0;
        boolean sawAudioMLine = false;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                boolean isAudio = line.startsWith("m=audio");
                if (isAudio) sawAudioMLine = true;
                // The loop breaks only when an audio section is followed by a non-audio one, so
                // consecutive audio sections are all included.
                if (inAudio && !isAudio) break; // past the first audio section
                inAudio = isAudio;
            } else if (inAudio && line.startsWith("a=extmap:")) {
                String content = line.substring("a=extmap:".length());
                if (count > 0) sb.append("  ");
                sb.append('[').append(content).append(']');
                count++;
            }
        }
        if (!sawAudioMLine) return "<no audio m-line>";
        if (count == 0) return "<none>";
        return sb.toString();
    }
}
