/*
 * Bluetooth headset route. It matches SCO and BLE headset devices and inherits all activation and
 * release logic from DeviceRouteController. Its own work is turning headset profile connection
 * broadcasts into ready or lost events for the listener, tagged with the caller's version.
 */
package bluetoothroute;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;

import audio.route.DeviceRouteController;

/** Routes the call to a Bluetooth headset (SCO or LE audio). */
public class BluetoothRouteController extends DeviceRouteController {
    private final Context appContext;

    public BluetoothRouteController(Context appContext, AudioManager audioManager, Handler mainHandler, Listener listener) {
        super(audioManager, mainHandler, listener, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET);
        this.appContext = appContext;
    }

    @Override
    protected String routeDetail(AudioDeviceInfo device) {
        // A null device, or any device that is not a BLE headset, reports bluetooth_sco.
        return device != null && device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET ? "bluetooth_ble_headset" : "bluetooth_sco";
    }

    @Override
    public void registerIntentActions(IntentFilter filter) {
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    }

    @Override
    public boolean handleIntent(Context context, Intent intent, int version) {
        if (!BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            return false;
        }
        // A missing state extra counts as disconnected.
        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        // Intermediate states such as connecting are consumed but not reported. Only the two end
        // states reach onDeviceChanged.
        if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_DISCONNECTED) {
            boolean connected = state == BluetoothProfile.STATE_CONNECTED;
            onDeviceChanged(connected, connected ? "bluetoothHeadsetConnected" : "bluetoothHeadsetDisconnected", version);
        }
        // Returns true for every intent with this action, whatever its state, so the intent counts
        // as this route's even when nothing is reported.
        return true;
    }
}
