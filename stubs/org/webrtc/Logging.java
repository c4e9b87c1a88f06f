// Stand-in for the custom WebRTC build the voice engine was made for (no served artifact has its
// members and its native library cannot load here). Plain Java, called members only.
package org.webrtc;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    static volatile Loggable injected;
    static volatile Severity minSeverity = Severity.LS_NONE;

    /** Hands a message of the stand-in to the injected logger when its severity is high enough. */
    static void log(Severity severity, String tag, String message) {
        Loggable l = injected;
        if (l != null && severity.ordinal() >= minSeverity.ordinal()) {
            l.onLogMessage(message, severity, tag);
        }
    }
}
