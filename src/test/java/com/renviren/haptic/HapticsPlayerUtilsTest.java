/*
 * Plays vibration through HapticsPlayerUtils and compares the timing array Robolectric's
 * ShadowVibrator recorded. PATTERN has a 50 ms event at 0 and a 20 ms event at 80, so one pass is
 * 50, then 30 until the second event starts, then 20; every expected array is built from those
 * three numbers, cut or repeated.
 */
package com.renviren.haptic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Vibrator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HapticsPlayerUtilsTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    private static final String PATTERN = "{\"events\":[{\"time\":0,\"duration\":50,\"intensity\":100},{\"time\":80,\"duration\":20,\"intensity\":50}]}";

    private final ShadowVibrator vibrator = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class));

    /**
     * Checks that the vibrator is on and that its last pattern equals timings exactly.
     */
    private void played(long... timings) {
        assertTrue(vibrator.isVibrating());
        assertArrayEquals(timings, vibrator.getPattern());
    }

    @Test
    public void playsFilesAndPatternsOnTheVibrator() throws Exception {
        assertTrue(HapticsPlayerUtils.isSupported());
        File he = dir.newFile("hit.he");
        // lines are joined without separators
        Files.write(he.toPath(), PATTERN.replace("},{", "},\n{").getBytes());
        HapticsPlayerUtils.playFile(he, 2);
        // Two loops repeat 50, 30, 20 with nothing between them; the envelope call below puts its
        // 100 between the loops, and playPatternEnvelope puts its 10.
        played(50, 30, 20, 50, 30, 20);
        HapticsPlayerUtils.playFileEnvelope(he, 2, 100, 255);
        played(50, 30, 20, 100, 50, 30, 20);
        HapticsPlayerUtils.playFileWithEffect(he, 1, 0, 128, 150);
        played(50, 30, 20);
        HapticsPlayerUtils.playPatternEnvelope(PATTERN, 2, 10, 200, 100);
        played(50, 30, 20, 10, 50, 30, 20);

        HapticsPlayerUtils.playPattern(PATTERN, 1);
        // Stopping 45 ms into the first 50 ms event means resume plays the remaining 5 before the
        // 30 and 20.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(45));
        HapticsPlayerUtils.stop();
        assertFalse(vibrator.isVibrating());
        HapticsPlayerUtils.setIntensity(128);
        HapticsPlayerUtils.resume(1);
        played(5, 30, 20);
        // Seeking to 60 lands in the gap from 50 to 80, leaving 20 of gap and then the 20 ms
        // event.
        HapticsPlayerUtils.seekTo(60);
        played(20, 20);
        // The segment from 40 to 90 keeps 10 of the first event, the 30 gap and 10 of the second.
        HapticsPlayerUtils.playSegment(40, 90, 1);
        played(10, 30, 10);
    }

    @Test
    public void wrongFilesAndMissingVibratorPlayNothing() throws Exception {
        File txt = dir.newFile("hit.txt");
        Files.write(txt.toPath(), PATTERN.getBytes());
        // Only .he files are played; the .txt copy of PATTERN and a file that does not exist leave
        // the vibrator off.
        HapticsPlayerUtils.playFile(txt, 1);
        HapticsPlayerUtils.playFile(new File(dir.getRoot(), "missing.he"), 1);
        assertFalse(vibrator.isVibrating());

        vibrator.setHasVibrator(false);
        // Without a vibrator isSupported is false and playPattern does nothing.
        assertFalse(HapticsPlayerUtils.isSupported());
        HapticsPlayerUtils.playPattern(PATTERN, 1);
        assertFalse(vibrator.isVibrating());
    }
}
