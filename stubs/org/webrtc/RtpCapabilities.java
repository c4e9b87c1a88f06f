// Stand-in for the custom WebRTC build the voice engine was made for (no served artifact has its
// members and its native library cannot load here). Plain Java, called members only.
package org.webrtc;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RtpCapabilities {
    public static class CodecCapability {
        public int preferredPayloadType;
        public String name;
        public MediaStreamTrack.MediaType kind;
        public Integer clockRate;
        public Integer numChannels;
        public Map<String, String> parameters = Collections.emptyMap();
        public String mimeType;

        /**
         * Kind is always audio and parameters always empty here; WebRTC takes both from the native
         * codec.
         */
        CodecCapability(int payloadType, String name, int clockRate, int channels) {
            this.preferredPayloadType = payloadType;
            this.name = name;
            this.kind = MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
            this.clockRate = clockRate;
            this.numChannels = channels;
            this.mimeType = "audio/" + name;
        }
    }

    public List<CodecCapability> codecs;

    RtpCapabilities(List<CodecCapability> codecs) {
        this.codecs = codecs;
    }
}
