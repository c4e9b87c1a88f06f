/*
 * Implements every SdpObserver callback as a no-op, so a subclass overrides only the events it
 * needs. Failure strings are ignored unless a subclass overrides the failure callbacks.
 */
package app.rtc;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public abstract class SdpObserverAdapter implements SdpObserver {
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
    }
}
