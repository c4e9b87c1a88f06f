/*
 * A single-method callback, so Java and Kotlin callers can pass a lambda.
 */
package app.rtc.audio;

import java.io.File;

/** Result of exporting the cached call audio: the file written, or success false and null. */
public interface ExportCallback {
    void onResult(boolean success, File file);
}
