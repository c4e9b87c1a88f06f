/*
 * Base class for routes backed by AudioDeviceInfo types; availability, activation and release are
 * all decided by scanning the platform's device lists for a type in deviceTypes. activate picks a
 * device, makes it the communication device on API 31+, turns the speakerphone off and posts the
 * status to the listener through mainHandler. release and restoreIdleRoute clear the communication
 * device only when it has one of this route's types. Subclasses supply the detail string and the
 * intent handling that feeds onDeviceChanged.
 */
package audio.route;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import logging.Logger;

/**
 * Shared part of the headset routes: a route is a set of AudioDeviceInfo types; activating it
 * makes the first connected device of those types the communication device.
 */
public abstract class DeviceRouteController implements RouteController {
    private static final String TAG = "Route";

    protected final AudioManager audioManager;
    protected final Handler mainHandler;
    protected final Listener listener;
    private final int[] deviceTypes;
    protected volatile boolean monitoring;
    /**
     * Holds the last routing version passed to startMonitoring or activate. activate records it
     * even when activation then fails.
     */
    protected volatile int version;
    protected volatile boolean active;

    protected DeviceRouteController(AudioManager audioManager, Handler mainHandler, Listener listener, int... deviceTypes) {
        this.audioManager = audioManager;
        this.mainHandler = mainHandler;
        this.listener = listener;
        this.deviceTypes = deviceTypes;
    }

    /** The route detail reported with status changes, e.g. "wired_headset". */
    protected abstract String routeDetail(AudioDeviceInfo device);

    protected boolean isRouteType(int type) {
        for (int t : deviceTypes) {
            if (t == type) return true;
        }
        return false;
    }

    protected AudioDeviceInfo findDevice() {
        if (audioManager == null) return null;
        // GET_DEVICES_ALL lists both inputs and outputs, so the first match in list order may be
        // either side of a headset.
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_ALL)) {
            if (device != null && isRouteType(device.getType())) return device;
        }
        return null;
    }

    @Override
    public boolean isAvailable() {
        return findDevice() != null;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isWaiting() {
        return false;
    }

    @Override
    public void startMonitoring(int version) {
        this.version = version;
        monitoring = true;
    }

    @Override
    public void stopMonitoring() {
        monitoring = false;
    }

    @Override
    public boolean activate(int version) {
        this.version = version;
        AudioDeviceInfo device = findDevice();
        if (device == null) {
            return false;
        }
        // Below API 31 no communication device is chosen, so activation only turns the
        // speakerphone off.
        if (Build.VERSION.SDK_INT >= 31) {
            AudioDeviceInfo target = device;
            // The communication device must be one of the platform's candidates (the sink side).
            for (AudioDeviceInfo d : audioManager.getAvailableCommunicationDevices()) {
                // The loop has no break, so the last matching candidate wins. When no candidate
                // matches, target stays the device that findDevice returned.
                if (isRouteType(d.getType())) target = d;
            }
            try {
                // A refusal returns false without touching active or the listener, leaving the
                // caller free to try another route.
                if (!audioManager.setCommunicationDevice(target)) {
                    return false;
                }
            } catch (IllegalArgumentException e) {
                Logger.tag(TAG).warn(e, "setCommunicationDevice refused %s", routeDetail(device));
                return false;
            }
        }
        audioManager.setSpeakerphoneOn(false);
        active = true;
        // The detail comes from the device findDevice returned, not from target.
        String detail = routeDetail(device);
        // The status is posted rather than called directly, so the listener runs on mainHandler's
        // thread after activate has already returned true. detail and version are captured at this
        // point.
        mainHandler.post(() -> listener.onRouteStatus(this, detail, version));
        return true;
    }

    @Override
    public void release(int version) {
        // A second release, or a release before any activation, does nothing.
        if (!active) return;
        active = false;
        restoreIdleRoute();
    }

    @Override
    public void restoreIdleRoute() {
        if (audioManager != null && Build.VERSION.SDK_INT >= 31) {
            AudioDeviceInfo current = audioManager.getCommunicationDevice();
            // Checking the current device's type keeps this route from clearing a communication
            // device of another type.
            if (current != null && isRouteType(current.getType())) {
                audioManager.clearCommunicationDevice();
            }
        }
    }

    @Override
    public boolean matchesDevices(AudioDeviceInfo[] devices) {
        if (devices == null) return false;
        for (AudioDeviceInfo d : devices) {
            if (d != null && isRouteType(d.getType())) return true;
        }
        return false;
    }

    /** A device of this route came (ready) or went (lost). */
    protected void onDeviceChanged(boolean connected, String reason, int version) {
        // Connects are always reported, while disconnects are reported only while this route is
        // active. Both reach the listener on the calling thread, unlike onRouteStatus, which is
        // posted.
        if (connected) {
            listener.onRouteReady(this, reason, version);
        } else if (active) {
            listener.onRouteLost(this, reason, version);
        }
    }
}
