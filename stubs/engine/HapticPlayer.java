// Stand-in for the vendor haptics engine's player (engine.*, a device library that is not served).
// It plays (and prints) the pattern last given to PatternLoader on Android's Vibrator as one waveform:
// loop = times to play, interval = ms of rest between plays, amplitude and setIntensity = 0..255
// scale of the pattern's intensities. A frequency cannot be set through Vibrator and is ignored.
package engine;

import android.app.ActivityThread;
import android.content.Context;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;

public class HapticPlayer {
    private final Vibrator vibrator;
    private final int[][] events;
    private int intensity = 255;
    private long startedAt, startedFrom, stoppedAt;

    public HapticPlayer(Context context) {
        vibrator = vibrator(context);
        events = PatternLoader.loaded;
    }

    private static Vibrator vibrator(Context context) {
        return (context != null ? context : ActivityThread.currentApplication()).getSystemService(Vibrator.class);
    }

    public static boolean isAvailable() {
        Vibrator v = vibrator(null);
        return v != null && v.hasVibrator();
    }

    public void start(int loop) {
        play(0, Integer.MAX_VALUE, loop, 0, intensity);
    }

    public void startWithEnvelope(int loop, int interval, int amplitude) {
        play(0, Integer.MAX_VALUE, loop, interval, amplitude);
    }

    public void startWithEffect(int loop, int interval, int amplitude, int frequency) {
        play(0, Integer.MAX_VALUE, loop, interval, amplitude);
    }

    public void stop() {
        stoppedAt = startedFrom + SystemClock.uptimeMillis() - startedAt;
        System.out.println("haptics: stop at " + stoppedAt + " ms");
        vibrator.cancel();
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public void seekTo(int position) {
        play(position, Integer.MAX_VALUE, 1, 0, intensity);
    }

    public void playSegment(int from, int to, int loop) {
        play(from, to, loop, 0, intensity);
    }

    /** Plays on from where stop() left off, loop times. */
    public void resume(int loop) {
        play((int) stoppedAt, Integer.MAX_VALUE, loop, 0, intensity);
    }

    /** Plays the part [from, to) of the pattern loop times (at least once) as one waveform. */
    private void play(int from, int to, int loop, int interval, int scale) {
        List<long[]> steps = new ArrayList<>();
        for (int n = 0; n < Math.max(1, loop); n++) {
            long at = from;
            if (n > 0 && interval > 0) steps.add(new long[]{interval, 0});
            for (int[] e : events) {
                long start = Math.max(e[0], from), end = Math.min((long) e[0] + e[1], to);
                if (end <= start) continue;
                if (start > at) steps.add(new long[]{start - at, 0});
                steps.add(new long[]{end - start, Math.max(1, Math.min(255, e[2] * scale / 100))});
                at = end;
            }
        }
        if (steps.isEmpty()) return;
        long[] timings = new long[steps.size()];
        int[] amplitudes = new int[steps.size()];
        for (int i = 0; i < timings.length; i++) {
            timings[i] = steps.get(i)[0];
            amplitudes[i] = (int) steps.get(i)[1];
        }
        startedAt = SystemClock.uptimeMillis();
        startedFrom = from;
        System.out.println("haptics: vibrate " + java.util.Arrays.toString(timings) + " ms at " + java.util.Arrays.toString(amplitudes));
        vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
    }
}
