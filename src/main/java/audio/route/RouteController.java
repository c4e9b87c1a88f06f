/*
 * Contract between AudioRouteController and each headset route. The controller starts and stops
 * monitoring, passes broadcast intents and device lists in, and activates or releases one route.
 * The version it passes with each call comes back unchanged in the Listener callbacks.
 */
package audio.route;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;

/**
 * One headset route (wired or Bluetooth) that AudioRouteController can hand the call audio to.
 * Every call carries the routing version it belongs to; the listener gets it back.
 */
public interface RouteController {
    /** A device of this kind is connected. */
    boolean isAvailable();

    /** This route carries the call audio. */
    boolean isActive();

    /** Activation was asked for and the device has not answered yet. */
    boolean isWaiting();

    void startMonitoring(int version);

    void stopMonitoring();

    /** Undoes what this route changed on the platform. */
    void restoreIdleRoute();

    /**
     * Returns whether the route took the call audio. In DeviceRouteController, only a true result
     * is followed by onRouteStatus.
     */
    boolean activate(int version);

    void release(int version);

    boolean matchesDevices(AudioDeviceInfo[] devices);

    /** True when the intent was this route's. */
    boolean handleIntent(Context context, Intent intent, int version);

    /**
     * Adds the broadcast actions whose intents handleIntent expects, so that one filter can gather
     * the actions of every route.
     */
    void registerIntentActions(IntentFilter filter);

    interface Listener {
        void onRouteStatus(RouteController route, String playbackRouteDetail, int version);

        void onRouteSetupFailed(RouteController route, int version);

        void onRouteLost(RouteController route, String playbackRouteDetail, int version);

        void onRouteReady(RouteController route, String reason, int version);
    }
}
