/*
 * Checks SdpMunger's SDP rewriting and SdpCompression's packing against a fixed SDP with one audio
 * section and one application section. Server settings come in through VodkaNetConfigs.updateData,
 * fed a login response that holds a single key and value.
 */
package app.rtc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import protocommon.Common;
import renviro.Http;

@RunWith(RobolectricTestRunner.class)
public class SdpRulesTest {
    /**
     * The audio section has extmap ids 1 and 3, an Opus fmtp and a transport-cc feedback line.
     * Extmap 9 sits in the application section, so audio-only handling can be told apart.
     */
    private static final String SDP = "v=0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111 63\r\n"
            + "a=extmap:1 urn:ietf:params:rtp-hdrext:ssrc-audio-level\r\n"
            + "a=extmap:3 http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01\r\n"
            + "a=rtpmap:111 opus/48000/2\r\n"
            + "a=rtcp-fb:111 transport-cc\r\n"
            + "a=fmtp:111 minptime=10;useinbandfec=1\r\n"
            + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n"
            + "a=extmap:9 urn:example:other\r\n";

    private static VodkaNetConfigs serverConfigs(String key, String value) {
        VodkaNetConfigs c = new VodkaNetConfigs();
        c.updateData(Http.CSMajorLoginResp.newBuilder()
                .addValues(Common.SDK.Value.newBuilder().setKey(key).setValue(value)).build());
        return c;
    }

    @Test
    public void fmtpKeepsOrderReplacesKnownKeysAndAppendsNewOnes() {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("useinbandfec", "0");
        p.put("stereo", "1");
        String out = SdpMunger.modifyFmtp(SDP, 111, p);
        // useinbandfec is replaced where it stood, minptime keeps its place, stereo is appended,
        // and the rewritten line ends with a bare newline.
        assertTrue(out.contains("a=fmtp:111 minptime=10;useinbandfec=0;stereo=1\n"));
        // An empty map leaves the SDP unchanged, CRLFs included.
        assertEquals(SDP, SdpMunger.modifyFmtp(SDP, 111, new LinkedHashMap<>()));
    }

    @Test
    public void opusParamsFollowServerConfigsAndOmitAutoSignalType() {
        // Without a server value, the signaltype key is left out altogether.
        assertFalse(SdpMunger.buildOpusParams(new VodkaNetConfigs()).containsKey("signaltype"));
        Map<String, String> p = SdpMunger.buildOpusParams(serverConfigs("AUDIO_OPUS_SIGNAL_TYPE", "1"));
        assertEquals("1", p.get("signaltype"));
        // The first 30 characters cover exactly ptime=20 and maxplaybackrate=48000, so the params
        // start in that order, joined by semicolons.
        assertEquals("ptime=20;maxplaybackrate=48000", SdpMunger.toFmtpParams(p).substring(0, 30));
    }

    @Test
    public void disabledExtensionLosesItsExtmapAndFeedbackLines() {
        // Disabling transport-cc must drop both its extmap line and its rtcp-fb line, while the
        // other audio extmap survives intact.
        String out = SdpMunger.removeDisabledExtensions(SDP, serverConfigs("AUDIO_RTP_EXTENSION_TRANSPORT_CC_ENABLED", "false"));
        assertFalse(out.contains("transport-wide-cc"));
        assertFalse(out.contains("transport-cc"));
        assertTrue(out.contains("ssrc-audio-level\r\n"));
        assertEquals(SDP, SdpMunger.removeDisabledExtensions(SDP, new VodkaNetConfigs()));
        // Only audio-section extmaps are listed, each as [id uri], separated by two spaces; extmap
        // 9 is absent.
        assertEquals("[1 urn:ietf:params:rtp-hdrext:ssrc-audio-level]  [3 http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01]",
                SdpMunger.describeAudioExtmaps(SDP));
        assertEquals("<no audio m-line>", SdpMunger.describeAudioExtmaps("v=0\nm=video 9 x 96\n"));
    }

    @Test
    public void compressionIsUsedOnlyWhenShorterAndRoundTrips() {
        // Four copies give enough repetition for compression to shorten the text.
        String longSdp = SDP + SDP + SDP + SDP;
        Common.RTCSessionDescription packed = SdpCompression.buildDescription(Common.EVoiceService.SDP.SDP_OFFER, longSdp, true);
        assertTrue(packed.getSdpIsCompressed());
        assertTrue(packed.getSdp().length() < longSdp.length());
        assertEquals(longSdp, SdpCompression.extractSdp(packed));

        Common.RTCSessionDescription tiny = SdpCompression.buildDescription(Common.EVoiceService.SDP.SDP_ANSWER, "v=0", true);
        // A three-character SDP would not get shorter, so it stays uncompressed even when
        // compression is allowed.
        assertFalse(tiny.getSdpIsCompressed());
        assertEquals("v=0", SdpCompression.extractSdp(tiny));
        assertFalse(SdpCompression.buildDescription(Common.EVoiceService.SDP.SDP_OFFER, longSdp, false).getSdpIsCompressed());

        // A payload flagged as compressed that cannot be decompressed must make extractSdp throw
        // IllegalArgumentException.
        Common.RTCSessionDescription broken = tiny.toBuilder().setSdp("bm90IHpsaWI=").setSdpIsCompressed(true).build();
        assertThrows(IllegalArgumentException.class, () -> SdpCompression.extractSdp(broken));
    }
}
