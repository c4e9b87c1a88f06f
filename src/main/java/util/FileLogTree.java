/*
 * Implements Logger trees that write either to a rotating file in the app's private storage or to
 * logcat. The file tree opens its writer lazily on the first message and checks the file size
 * before each write. When the size is over the limit, it renames the file to a single backup.
 * setLogName and close drop the writer, so the next message reopens the file. Writer, file, name
 * and size changes hold the instance lock, while the level is volatile and read without it.
 */
package util;

import android.content.Context;
import android.util.Log;

import logging.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log tree writing to files/vodka_logs/&lt;logName&gt;.log. When the file passes the size limit it
 * is moved to &lt;logName&gt;.log.1 (one backup) and a new one is started.
 */
public class FileLogTree extends Logger.Tree {
    private final File dir;
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized log method.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    private volatile int logLevel;
    private String logName = "vodka";
    /**
     * 5 MB by default; setMaxFileMb(2) makes it 2,097,152 bytes.
     */
    private long maxBytes = 5L * 1024 * 1024;
    private Writer writer;
    private File file;

    public FileLogTree(Context context, int logLevel) {
        this.dir = new File(context.getFilesDir(), "vodka_logs");
        // Construction fails at once if the directory neither exists nor can be made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create log directory " + dir);
        }
        this.logLevel = logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public synchronized void setLogName(String logName) {
        // Null, empty or unchanged names are ignored. A real change closes the old file, so the
        // next message opens the new <logName>.log.
        if (logName != null && !logName.isEmpty() && !logName.equals(this.logName)) {
            close();
            this.logName = logName;
        }
    }

    public synchronized void setMaxFileMb(int maxFileMb) {
        if (maxFileMb > 0) {
            // Multiplying as long keeps large values from overflowing int; zero or negative sizes
            // leave the limit as it was.
            this.maxBytes = maxFileMb * 1024L * 1024L;
        }
    }

    /** The file currently written (or to be written next). */
    public synchronized File getLogFile() {
        return new File(dir, logName + ".log");
    }

    /** Closes the file; the next message opens it again. */
    public synchronized void close() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            writer = null;
        }
    }

    @Override
    protected boolean isLoggable(int priority) {
        return priority >= logLevel;
    }

    @Override
    protected synchronized void log(int priority, String tag, String message, Throwable t) {
        try {
            // The short-circuit keeps file from being read before it is first set. The size is
            // checked before writing, so a file can pass the limit by one message before rotation.
            if (writer == null || file.length() > maxBytes) {
                close();
                file = getLogFile();
                // Checked again because a reopened file, for example after a name change or
                // restart, may already be over the limit. Any older backup is deleted first.
                if (file.length() > maxBytes) {
                    File backup = new File(dir, logName + ".log.1");
                    backup.delete();
                    file.renameTo(backup);
                }
                writer = new FileWriter(file, true);
            }
            // Priority minus VERBOSE, clamped to 0..5, picks the letter: DEBUG (3) gives 'D',
            // ASSERT (7) gives 'A', and values out of range take the nearest end.
            writer.write(timeFormat.format(new Date()) + " " + "VDIWEA".charAt(Math.max(0, Math.min(5, priority - Log.VERBOSE)))
                    + "/" + tag + ": " + message + "\n");
            if (t != null) {
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                writer.write(sw.toString());
            }
            writer.flush();
        } catch (IOException e) {
            // A failed write loses that message and closes the writer, so the next message tries
            // to reopen the file.
            close();
        }
    }

    /** Log tree writing to logcat. */
    public static class DebugTree extends Logger.Tree {
        private volatile int logLevel;

        public DebugTree(int logLevel) {
            this.logLevel = logLevel;
        }

        public void setLogLevel(int logLevel) {
            this.logLevel = logLevel;
        }

        @Override
        protected boolean isLoggable(int priority) {
            return priority >= logLevel;
        }

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            Log.println(priority, tag, t == null ? message : message + "\n" + Log.getStackTraceString(t));
        }
    }
}
