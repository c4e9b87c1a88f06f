/*
 * Builds telemetry events for join, signaling login, auth, voice connect and voice quality, turns
 * each into JSON with Gson and posts it, encrypted, to the configured report servers. The
 * constructor decides once whether reporting can run. A missing config, a disabled flag, an empty
 * address list or an empty token leaves the reporter with no addresses and an empty token, so
 * isEnabled stays false. Each report method fills a payload with the stored ids, and three of them
 * also add the current network type. postEventAsync then hands the send to NetworkExecutor, and
 * sendEventToServers tries the addresses in order until one answers with a success code.
 */
package app.signaling;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import logging.Logger;

import com.ixtefen.android.vodka.model.EventType;
import com.ixtefen.android.vodka.model.VodkaAuthPayload;
import com.ixtefen.android.vodka.model.VodkaConnectState;
import com.ixtefen.android.vodka.model.VodkaJoinPayload;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;
import com.ixtefen.android.vodka.model.VodkaPayload;
import com.ixtefen.android.vodka.model.VodkaSignalingLoginPayload;
import com.ixtefen.android.vodka.model.VodkaVoiceConnectPayload;
import com.ixtefen.android.vodka.model.VodkaVoiceQualityPayload;
import com.google.gson.Gson;

import app.rtc.util.CodecUtils;
import app.rtc.util.DeviceInfo;
import app.rtc.util.NetworkExecutor;
import app.rtc.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class VodkaEventReporter {
    private static final Gson gson = new Gson();
    private static final MediaType jsonMediaType = MediaType.get("application/json; charset=utf-8");
    private final String appId;
    private final String openId;
    private final String gameId;
    private final String sessionToken;
    private final String deviceId;
    private final Context context;
    /**
     * Unmodifiable copy of the configured addresses, or an empty list when reporting is off; its
     * order is the failover order used in sendEventToServers.
     */
    private final List eventReportAddresses;
    /**
     * Bearer token; every rejecting constructor branch forces it to an empty string, so it is
     * never null.
     */
    private final String eventReportToken;

    /**
     * Keeps the stored ids non-null, so each payload field carries a string; Gson by default drops
     * null fields from its output.
     */
    private static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    public VodkaEventReporter(Context context, VodkaNetConfigs vodkaNetConfigs, String token, String appId, String openId, String gameId, String sessionToken, String deviceId) {
        String resolvedToken = token;
        List resolvedEventReportAddresses = Collections.emptyList();
        this.appId = nullToEmpty(appId);
        this.openId = nullToEmpty(openId);
        this.gameId = nullToEmpty(gameId);
        this.sessionToken = nullToEmpty(sessionToken);
        this.deviceId = nullToEmpty(deviceId);
        // Keeps the application context rather than the passed one; a null context stays null, and
        // getNetworkType then reports OTHER.
        this.context = context != null ? context.getApplicationContext() : null;
        // Each rejecting branch clears the token and leaves the address list empty, so one bad
        // input disables reporting as a whole; only the last branch stores addresses.
        if (vodkaNetConfigs == null) {
            Logger.error("netConfigs is null, cannot create event reporter");
            resolvedToken = "";
        } else if (!vodkaNetConfigs.isEventReportEnable()) {
            Logger.debug("eventReport is disabled, event reporter will not start");
            resolvedToken = "";
        } else {
            List configuredAddresses = vodkaNetConfigs.getEventReportAddresses();
            if (configuredAddresses.isEmpty()) {
                Logger.error("eventReportAddress is null, cannot create event reporter");
                resolvedToken = "";
            } else if (resolvedToken == null || resolvedToken.isEmpty()) {
                Logger.debug("eventReport token is empty, cannot create event reporter");
                resolvedToken = "";
            } else {
                // Copied, so later changes to the config's list don't change which servers are
                // tried.
                resolvedEventReportAddresses = Collections.unmodifiableList(new ArrayList(configuredAddresses));
            }
        }
        this.eventReportAddresses = resolvedEventReportAddresses;
        this.eventReportToken = resolvedToken;
    }

    public boolean isEnabled() {
        // True only when both addresses and token are non-empty, which the constructor allows only
        // when every check passed.
        return (this.eventReportAddresses.isEmpty() || this.eventReportToken.isEmpty()) ? false : true;
    }

    /**
     * Called at report time on the caller's thread, before the async hand-off, so the value
     * reflects the network when the report method ran.
     */
    private String getNetworkType() {
        if (this.context == null) {
            return "OTHER";
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService("connectivity");
            if (connectivityManager == null) {
                return "OTHER";
            }
            
            @SuppressWarnings("deprecation")
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                if (activeNetworkInfo.getType() == 1) {
                    return "WIFI";
                }
                if (activeNetworkInfo.getType() == 0) {
                    // Mobile connections are reported by radio subtype, for example subtype 13
                    // gives LTE.
                    return mapNetworkSubtype(activeNetworkInfo.getSubtype());
                }
                if (activeNetworkInfo.getType() == 9) {
                    return "ETHERNET";
                }
                if (activeNetworkInfo.getType() == 7) {
                    return "BLUETOOTH";
                }
                if (activeNetworkInfo.getType() == 17) {
                    return "VPN";
                }
                if (activeNetworkInfo.getType() == 6) {
                    return "WIMAX";
                }
            }
            return "OTHER";
        } catch (RuntimeException e) {
            Logger.logException(e, "Failed to get network type");
            return "ERROR";
        }
    }

    private static String mapNetworkSubtype(int subtype) {
        // Subtype 20 maps to NR only on API 29 and later; on older releases it falls to the
        // default and yields OTHER.
        if (Build.VERSION.SDK_INT >= 29 && subtype == 20) {
            return "NR";
        }
        switch (subtype) {
            case 1:
                return "GPRS";
            case 2:
                return "EDGE";
            case 3:
                return "UMTS";
            case 4:
                return "CDMA";
            case 5:
                return "EVDO_0";
            case 6:
                return "EVDO_A";
            case 7:
                return "1XRTT";
            case 8:
                return "HSDPA";
            case 9:
                return "HSUPA";
            case 10:
                return "HSPA";
            case 11:
                return "IDEN";
            case 12:
                return "EVDO_B";
            case 13:
                return "LTE";
            case 14:
                return "EHRPD";
            case 15:
                return "HSPAP";
            case 16:
                return "GSM";
            case 17:
                return "TD_SCDMA";
            case 18:
                return "IWLAN";
            default:
                return "OTHER";
        }
    }

    /**
     * Gives the simple class name, plus the sanitized message when there is one; an IOException
     * with message "timeout" becomes "IOException: " followed by the sanitized "timeout".
     */
    private static String describeException(Exception e) {
        String localizedMessage = e.getLocalizedMessage();
        if (localizedMessage == null) {
            return e.getClass().getSimpleName();
        }
        return e.getClass().getSimpleName() + ": " + StringUtils.sanitize(localizedMessage);
    }

    public void reportJoin(String s, int i, long l) {
        postEventAsync(new VodkaPayload(EventType.VodkaJoin, gson.toJson(new VodkaJoinPayload(this.appId, s, this.openId, this.gameId, i, l))));
    }

    public void reportSignalingLogin(String s, String s1, int i, long l, int i1, boolean z, boolean z1) {
        // The first boolean is sent as the number 1 or 0, and the second as the string "true" or
        // "false".
        VodkaSignalingLoginPayload vodkaSignalingLoginPayload = new VodkaSignalingLoginPayload(this.appId, s, this.openId, this.gameId, s1, i, getNetworkType(), z ? 1 : 0, i1, l, z1 ? "true" : "false");
        postEventAsync(new VodkaPayload(EventType.VodkaSignalingLogin, gson.toJson(vodkaSignalingLoginPayload)));
    }

    public void reportAuth(int i, long l) {
        // The int argument is sent as a string, together with the fixed platform "Android", the OS
        // release, the device model and the CPU details from DeviceInfo.
        postEventAsync(new VodkaPayload(EventType.VodkaAuth, gson.toJson(new VodkaAuthPayload(this.appId, this.openId, this.gameId, this.sessionToken, "Android", Build.VERSION.RELEASE, Build.MODEL, this.deviceId, l, String.valueOf(i), DeviceInfo.getPrimaryAbi(), DeviceInfo.getCpuCoreCount()))));
    }

    public void reportVoiceConnect(String s, String s1, int i, int i1, long l, boolean z, VodkaConnectState vodkaConnectState) {
        // The fifth payload argument is always the literal 0, whatever the caller passes.
        VodkaVoiceConnectPayload vodkaVoiceConnectPayload = new VodkaVoiceConnectPayload(this.appId, s, this.openId, this.gameId, 0, s1, i, getNetworkType(), z ? 1 : 0, i1, l, vodkaConnectState.getValue());
        postEventAsync(new VodkaPayload(EventType.VodkaVoiceConnect, gson.toJson(vodkaVoiceConnectPayload)));
    }

    public void reportVoiceQuality(String s, String s1, int i, long l, long l1, float f, double d, double d1, double d2, double d3, double d4, double d5, double d6, double d7, String s2, String s3) {
        VodkaVoiceQualityPayload vodkaVoiceQualityPayload = new VodkaVoiceQualityPayload(this.appId, s, this.openId, this.gameId, l, l1, f, s1, i, d, d1, d2, d3, d4, d5, d6, d7, s2, s3, getNetworkType());
        postEventAsync(new VodkaPayload(EventType.VodkaVoiceQuality, gson.toJson(vodkaVoiceQualityPayload)));
    }

    private void sendEvent(VodkaPayload vodkaPayload) {
        sendEventToServers(vodkaPayload, this.eventReportAddresses, this.eventReportToken);
    }

    private void postEventAsync(VodkaPayload vodkaPayload) {
        // When reporting is disabled, events are dropped silently, with nothing queued or logged.
        if (vodkaPayload == null || !isEnabled()) {
            return;
        }
        // The send runs through NetworkExecutor.execute instead of inline, so the report methods
        // return without waiting on HTTP.
        NetworkExecutor.execute(() -> sendEvent(vodkaPayload));
    }

    // Tries each address in turn until one accepts the event
    private void sendEventToServers(VodkaPayload vodkaPayload, List addresses, String token) {
        try {
            // The whole wrapper is serialized, so the inner payload, already a JSON string, ends
            // up nested as a string value.
            String json = gson.toJson(vodkaPayload);
            Logger.debug("Sending LogEvent: eventType=%s, payloadLength=%d", vodkaPayload.getEventType(), Integer.valueOf(vodkaPayload.getPayload() == null ? 0 : vodkaPayload.getPayload().length()));
            // Encrypted once and reused for every address, so each failover retry sends the same
            // bytes.
            byte[] encryptedBytes = CodecUtils.encrypt(json);
            Logger.debug("Encrypted LogEvent bytes: %d", Integer.valueOf(encryptedBytes.length));
            Iterator it = addresses.iterator();
            while (it.hasNext()) {
                String address = (String) it.next();
                Logger.debug("Sending LogEvent to URL: %s", StringUtils.sanitize(address));
                String url = address + "/LogEvent";
                RequestBody requestBody = RequestBody.create(encryptedBytes, jsonMediaType);
                Request request = new Request.Builder().url(url).header("X-GA", "v1 1").header("Authorization", "bearer " + token).post(requestBody).build();
                try {
                    Response response = HttpClientHolder.execute(request);
                    try {
                        // isSuccessful covers codes 200–299; the first such answer closes the
                        // response and ends the loop, so any later addresses are not contacted.
                        if (response.isSuccessful()) {
                            Logger.debug("LogEvent response: %s", response.code());
                            response.close();
                            return;
                        }
                        Logger.warn("LogEvent request failed, switch to next URL: eventType=%s, code=%d", vodkaPayload.getEventType(), response.code());
                        response.close();
                    } catch (Throwable t) {
                        if (response != null) {
                            try {
                                response.close();
                            } catch (Throwable closeError) {
                                t.addSuppressed(closeError);
                            }
                        }
                        throw t;
                    }
                } catch (IOException e) {
                    Logger.warn("LogEvent request failed, switch to next URL: eventType=%s, error=%s", vodkaPayload.getEventType(), StringUtils.sanitize(e.getMessage()));
                }
            }
            // Reached only when every address answered with a failure or threw an IOException.
            Logger.error("LogEvent request failed after all URLs tried: eventType=%s", vodkaPayload.getEventType());
        } catch (Exception e) {
            Logger.error("Failed to send log event:%s, error=%s", vodkaPayload.getEventType(), describeException(e));
        }
    }
}
