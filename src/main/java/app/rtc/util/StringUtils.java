/*
 * These are string transforms for logging. redact first runs sanitize and then applies two regex
 * masks. sanitizeForLog sanitizes the text and then cuts it to MAX_LOG_LENGTH. mask and forLog
 * give exactly the same result as redact.
 */
package app.rtc.util;

import java.util.regex.Pattern;

/**
 * Helpers that make values safe to log: control characters removed, addresses and ICE
 * credentials masked, secrets shortened.
 */
public final class StringUtils {
    private static final Pattern IPV4 = Pattern.compile("\\b(\\d{1,3}\\.\\d{1,3})\\.\\d{1,3}\\.\\d{1,3}\\b");
    /**
     * Only one alternative matches at a time, and the reference to the group that did not take
     * part adds nothing. So a=ice-pwd:secretvalue becomes a=ice-pwd:*** and ufrag AbCd becomes
     * ufrag ***.
     */
    private static final Pattern ICE_CREDENTIAL = Pattern.compile("(a=ice-(?:ufrag|pwd):)\\S+|(ufrag )\\S+");
    private static final int MAX_LOG_LENGTH = 4096;

    private StringUtils() {}

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /** Drops control characters other than line breaks and tabs. */
    public static String sanitize(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Every character from space upward, non-ASCII included, is kept. Only characters
            // below 0x20, other than these three, are dropped.
            if (c >= ' ' || c == '\n' || c == '\r' || c == '\t') sb.append(c);
        }
        return sb.toString();
    }

    public static String sanitizeForLog(String s) {
        return abbreviate(sanitize(s));
    }

    /** Sanitizes and masks the last two octets of IPv4 addresses and ICE credentials. */
    public static String redact(String s) {
        String out = IPV4.matcher(sanitize(s)).replaceAll("$1.*.*");
        return ICE_CREDENTIAL.matcher(out).replaceAll("$1$2***");
    }

    public static String mask(String s) {
        return redact(s);
    }

    public static String forLog(String s) {
        return redact(s);
    }

    /** Keeps the first 3 and last 2 characters of a secret (all masked when 8 or shorter). */
    public static String maskSecret(String s) {
        if (s == null || s.isEmpty()) return "";
        // Example: abcdefghij (10 chars) gives abc****ij, while abcdefgh (8 chars) gives ****.
        if (s.length() <= 8) return "****";
        return s.substring(0, 3) + "****" + s.substring(s.length() - 2);
    }

    public static String abbreviate(String s) {
        if (s == null) return "";
        // A 5000-char string keeps its first 4096 chars, followed by ...(5000 chars).
        return s.length() <= MAX_LOG_LENGTH ? s : s.substring(0, MAX_LOG_LENGTH) + "...(" + s.length() + " chars)";
    }
}
