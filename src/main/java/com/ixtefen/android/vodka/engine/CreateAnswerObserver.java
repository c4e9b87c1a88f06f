/*
 * First stage of producing a local SDP answer. When answer creation finishes, it drops results
 * whose engine, connection and version WebRTCEngine.isCurrentConnectionFor rejects, and it rejects
 * empty SDP. Otherwise it rewrites the answer through WebRTCEngine.applyFmtpForEngine and sets the
 * rewritten answer as the local description. SetLocalAnswerObserver reads the fields here and
 * reports the final success. Each failure path reports to the callback at most once and then
 * stops.
 */
package com.ixtefen.android.vodka.engine;

import logging.Logger;

import app.rtc.SdpObserverAdapter;

import app.rtc.util.StringUtils;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

class CreateAnswerObserver extends SdpObserverAdapter {
        final WebRTCEngine engine;
        final PeerConnection connection;
        /**
         * Passed with engine and connection to every isCurrentConnectionFor check; when that check
         * fails, the callback is never invoked.
         */
        final int version;
        final WebRTCEngine.SignalingCallback callback;

        CreateAnswerObserver(WebRTCEngine engine, PeerConnection connection, int version, WebRTCEngine.SignalingCallback callback) {
            this.engine = engine;
            this.connection = connection;
            this.version = version;
            this.callback = callback;
        }

        @Override
        public void onCreateFailure(String error) {
            if (!WebRTCEngine.isCurrentConnectionFor(engine, connection, version, "createServerAnswer.onCreateFailure")) {
                return;
            }
            Logger.tag("WebRTCEngine").error("Create answer failed: %s", StringUtils.forLog(error));
            if (callback != null) {
                callback.onFailure(error);
            }
        }

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            if (!WebRTCEngine.isCurrentConnectionFor(engine, connection, version, "createServerAnswer.onCreateSuccess")) {
                return;
            }
            if (sessionDescription == null || sessionDescription.description == null || sessionDescription.description.isEmpty()) {
                Logger.tag("WebRTCEngine").error("Created answer SDP is empty");
                if (callback != null) {
                    callback.onFailure("Created answer SDP is empty");
                }
                return;
            }

            Logger.tag("WebRTCEngine").info("Local answer created successfully: %s", StringUtils.forLog(sessionDescription.description));
            // The rewritten answer, not the created one, is validated and set, so an empty rewrite
            // fails here rather than inside setLocalDescription.
            SessionDescription fixedAnswer = WebRTCEngine.applyFmtpForEngine(engine, sessionDescription);
            if (fixedAnswer == null || fixedAnswer.description == null || fixedAnswer.description.isEmpty()) {
                Logger.tag("WebRTCEngine").error("Fixed answer SDP is empty");
                if (callback != null) {
                    callback.onFailure("Fixed answer SDP is empty");
                }
                return;
            }
            // A RuntimeException from setLocalDescription is reported like an SDP failure; its
            // message may be null.
            try {
                connection.setLocalDescription(new SetLocalAnswerObserver(this, fixedAnswer), fixedAnswer);
            } catch (RuntimeException e) {
                Logger.tag("WebRTCEngine").errorWithCause(e, "setLocalDescription(answer) crashed");
                if (callback != null) {
                    callback.onFailure(e.getMessage());
                }
            }
        }
    }
