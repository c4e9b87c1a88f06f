/*
 * Plays an envelope vibration on a background runnable. It reflectively calls the static
 * createEnvelope factory on utils.clazzVibrationEffect with the stored arrays, loop flag and rate,
 * then passes the result to utils.vibrator; any failure is printed and swallowed.
 */
package com.renviren.haptic;

import android.os.VibrationEffect;

class CreateEnvelopeTask implements Runnable{

    final FFHapticUtils utils;
    final int[] amplitudes;
    final int[] frequencies;
    final int[] durations;
    final boolean loop;
    final int rate;

    CreateEnvelopeTask(FFHapticUtils utils,int[] amplitudes, int[] frequencies, int[] durations, boolean loop, int rate) {
        this.utils = utils;
        this.amplitudes = amplitudes;
        this.frequencies = frequencies;
        this.durations = durations;
        this.loop = loop;
        this.rate = rate;
    }

    @Override
    public void run() {
        try {
            // The receiver is null because createEnvelope is looked up as a static method, and the
            // arrays go in as the same references the constructor stored.
            VibrationEffect effect = (VibrationEffect) utils.clazzVibrationEffect.getMethod("createEnvelope",
                    new Class[]{int[].class, int[].class, int[].class, boolean.class, int.class}).invoke(null, amplitudes, frequencies, durations, loop, rate);
            utils.vibrator.vibrate(effect);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
