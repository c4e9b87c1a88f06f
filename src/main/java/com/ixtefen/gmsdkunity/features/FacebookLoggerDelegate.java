/*
 * Static pass-throughs that switch automatic app-event logging and advertiser-ID collection on
 * FacebookEventLogger, and log custom events.
 */
package com.ixtefen.gmsdkunity.features;

import login.facebook.FacebookEventLogger;

import android.os.Bundle;

import com.ixtefen.gmsdkunity.SdkUnity;

public class FacebookLoggerDelegate {
    public static void enableAutoLog(boolean enable) {
        FacebookEventLogger.setAutoLogAppEventsEnabled(enable);
    }

    public static void enableCollectAdvertiserID(boolean enable) {
        FacebookEventLogger.setAdvertiserIdCollectionEnabled(enable);
    }

    public static void logEvent(String eventName, double valueToSum, Bundle parameters) {
        // The game activity is looked up from SdkUnity on every call rather than stored.
        FacebookEventLogger.logEvent(SdkUnity.getGameActivity(), eventName, valueToSum, parameters);
    }
}
