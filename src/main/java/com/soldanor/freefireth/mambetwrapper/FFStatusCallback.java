/*
 * Forwards without switching threads: onConnectChanged arrives on the sender's executor thread and
 * onMicFocusChanged on its reader thread.
 */
package com.soldanor.freefireth.mambetwrapper;

import com.obriren.gamesdk.VoiceDataSender;

/**
 * Passes the voice sender's status on to MambetWrapper, which sends it to Unity.
 */
public class FFStatusCallback implements VoiceDataSender.StatusListener {

    @Override
    public void onConnectChanged(boolean connected) {
        MambetWrapper.onConnectChanged(connected);
    }

    @Override
    public void onMicFocusChanged(boolean hasFocus) {
        MambetWrapper.onMicFocusChanged(hasFocus);
    }
}
