// Stand-in for the custom WebRTC build the voice engine was made for (no served artifact has its
// members and its native library cannot load here). Plain Java, called members only.
package org.webrtc;

public final class NetEqConfig {
    private static volatile int postponeDecodingLevel;

    private NetEqConfig() {}

    public static void setPostponeDecodingLevel(int level) {
        postponeDecodingLevel = level;
    }

    static int getPostponeDecodingLevel() {
        return postponeDecodingLevel;
    }
}
