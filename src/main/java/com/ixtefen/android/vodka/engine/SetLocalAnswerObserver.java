/*
 * Second stage of the answer flow: reports the outcome of setting the rewritten answer as the
 * local description. It reuses the engine, connection, version and callback held by the
 * CreateAnswerObserver that created it.
 */
package com.ixtefen.android.vodka.engine;

import logging.Logger;

import app.rtc.SdpObserverAdapter;

import app.rtc.util.StringUtils;

import org.webrtc.SessionDescription;

class SetLocalAnswerObserver extends SdpObserverAdapter {
        final CreateAnswerObserver observer;
        final SessionDescription description;

        SetLocalAnswerObserver(CreateAnswerObserver observer, SessionDescription description) {
            this.observer = observer;
            this.description = description;
        }

        @Override
        public void onSetFailure(String error) {
            // Results that fail the same check as the first stage are dropped with no callback.
            if (!WebRTCEngine.isCurrentConnectionFor(observer.engine, observer.connection, observer.version, "createServerAnswer.setLocalDescription.onSetFailure")) {
                return;
            }
            Logger.tag("WebRTCEngine").error("Set local description (answer) failed: %s", StringUtils.forLog(error));
            if (observer.callback != null) {
                observer.callback.onFailure(error);
            }
        }

        @Override
        public void onSetSuccess() {
            if (!WebRTCEngine.isCurrentConnectionFor(observer.engine, observer.connection, observer.version, "createServerAnswer.setLocalDescription.onSetSuccess")) {
                return;
            }
            // The SDP is logged only when debug logging is on for this engine.
            if (WebRTCEngine.isDebugLogEnabledFor(observer.engine)) {
                Logger.tag("WebRTCEngine").debug("Local description (answer) set successfully: %s", StringUtils.forLog(description.description));
            }
            if (observer.callback != null) {
                // On success the callback receives the SDP text that was set, which is the
                // rewritten answer.
                observer.callback.onSuccess(description.description);
            }
        }
    }
