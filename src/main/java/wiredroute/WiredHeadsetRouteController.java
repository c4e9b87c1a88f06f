/*
 * Specialises DeviceRouteController for wired and USB headsets. It gives the base class the three
 * device types it covers and names the route from the device type. It also turns headset-plug
 * broadcasts into onDeviceChanged calls, passing the caller's version through unchanged.
 */
package wiredroute;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;

import audio.route.DeviceRouteController;

/** Routes the call to a wired or USB headset. */
public class WiredHeadsetRouteController extends DeviceRouteController {
    public WiredHeadsetRouteController(AudioManager audioManager, Handler mainHandler, Listener listener) {
        super(audioManager, mainHandler, listener, AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET);
    }

    @Override
    protected String routeDetail(AudioDeviceInfo device) {
        // A null device counts as a wired headset, so the detail is then "wired_headset".
        switch (device == null ? AudioDeviceInfo.TYPE_WIRED_HEADSET : device.getType()) {
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "wired_headphones";
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "usb_headset";
            default: return "wired_headset";
        }
    }

    @Override
    public void registerIntentActions(IntentFilter filter) {
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
    }

    @Override
    public boolean handleIntent(Context context, Intent intent, int version) {
        // Any other action returns false and leaves the device state alone.
        if (!AudioManager.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            return false;
        }
        // A missing state extra reads as 0 and is treated as unplugged.
        boolean plugged = intent.getIntExtra("state", 0) == 1;
        onDeviceChanged(plugged, plugged ? "wiredHeadsetPlugged" : "wiredHeadsetUnplugged", version);
        return true;
    }
}
