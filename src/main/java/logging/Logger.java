/*
 * Formats a message once and hands it to each planted Tree whose isLoggable accepts the priority.
 * The trees sit in one static list shared by the static methods and by Tagged loggers, which
 * differ only in the tag they pass to log. Nothing is written until a tree is planted.
 */
package logging;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Logging facade of the voice SDK: messages go to every planted tree. Messages are
 * String.format patterns; a message with no arguments is taken as is.
 */
public final class Logger {
    private static final String DEFAULT_TAG = "Vodka";
    /**
     * Copy-on-write: each log call iterates a snapshot, so a tree planted from another thread
     * during a call does not disturb the loop.
     */
    private static final List<Tree> trees = new CopyOnWriteArrayList<>();

    private Logger() {}

    /** A log destination. */
    public abstract static class Tree {
        protected abstract boolean isLoggable(int priority);

        protected abstract void log(int priority, String tag, String message, Throwable t);
    }

    public static void plant(Tree tree) {
        // The same tree planted twice receives every message twice.
        if (tree == null) throw new IllegalArgumentException("tree == null");
        trees.add(tree);
    }

    public static int treeCount() {
        return trees.size();
    }

    public static Tagged tag(String tag) {
        return new Tagged(tag);
    }

    public static Tagged withTag(String tag) {
        return new Tagged(tag);
    }

    public static void verbose(String message, Object... args) {
        log(Log.VERBOSE, DEFAULT_TAG, null, message, args);
    }

    public static void debug(String message, Object... args) {
        log(Log.DEBUG, DEFAULT_TAG, null, message, args);
    }

    public static void info(String message, Object... args) {
        log(Log.INFO, DEFAULT_TAG, null, message, args);
    }

    public static void warn(String message, Object... args) {
        log(Log.WARN, DEFAULT_TAG, null, message, args);
    }

    public static void warn(Throwable t, String message, Object... args) {
        log(Log.WARN, DEFAULT_TAG, t, message, args);
    }

    public static void error(String message, Object... args) {
        log(Log.ERROR, DEFAULT_TAG, null, message, args);
    }

    public static void error(Throwable t, String message, Object... args) {
        log(Log.ERROR, DEFAULT_TAG, t, message, args);
    }

    /**
     * No varargs are given, so args is empty and the message is logged as it is, even when it
     * contains % signs.
     */
    public static void exception(Throwable t, String message) {
        log(Log.ERROR, DEFAULT_TAG, t, message);
    }

    public static void logException(Throwable t, String message) {
        log(Log.ERROR, DEFAULT_TAG, t, message);
    }

    static void log(int priority, String tag, Throwable t, String message, Object... args) {
        // Skips formatting entirely when no tree is planted.
        if (trees.isEmpty()) {
            return;
        }
        // Formatted once, before the per-tree check, so every tree gets the same text.
        String text = format(message, args);
        for (Tree tree : trees) {
            if (tree.isLoggable(priority)) {
                tree.log(priority, tag, text, t);
            }
        }
    }

    private static String format(String message, Object... args) {
        if (message == null) {
            return "";
        }
        if (args == null || args.length == 0) {
            // Without arguments the message is not treated as a pattern, so "100% done" passes
            // through unchanged.
            return message;
        }
        try {
            // Locale.US fixes number formatting; for example, %.1f of 1.5 gives "1.5" rather than
            // "1,5".
            return String.format(Locale.US, message, args);
        } catch (IllegalFormatException e) {
            // A pattern that fails falls back to the message plus the arguments; for example, "%d
            // items" with "x" gives "%d items [x]".
            return message + " " + Arrays.toString(args);
        }
    }

    /** A logger with a fixed tag; the short names (d, i, w, e, v) are the same calls. */
    public static final class Tagged {
        private final String tag;

        /**
         * Package-private; instances come from tag or withTag, which do the same thing.
         */
        Tagged(String tag) {
            this.tag = tag;
        }

        public void verbose(String message, Object... args) {
            // log here is Logger's static log, given this instance's tag.
            log(Log.VERBOSE, tag, null, message, args);
        }

        public void debug(String message, Object... args) {
            log(Log.DEBUG, tag, null, message, args);
        }

        public void info(String message, Object... args) {
            log(Log.INFO, tag, null, message, args);
        }

        public void warn(String message, Object... args) {
            log(Log.WARN, tag, null, message, args);
        }

        public void warn(Throwable t, String message, Object... args) {
            log(Log.WARN, tag, t, message, args);
        }

        public void error(String message, Object... args) {
            log(Log.ERROR, tag, null, message, args);
        }

        public void error(Throwable t, String message, Object... args) {
            log(Log.ERROR, tag, t, message, args);
        }

        /**
         * The names ending in Exception and WithCause are aliases of warn and error with a
         * Throwable.
         */
        public void warnException(Throwable t, String message, Object... args) {
            warn(t, message, args);
        }

        public void errorException(Throwable t, String message, Object... args) {
            error(t, message, args);
        }

        public void warnWithCause(Throwable t, String message, Object... args) {
            warn(t, message, args);
        }

        public void errorWithCause(Throwable t, String message, Object... args) {
            error(t, message, args);
        }

        /**
         * Inside Tagged these calls resolve to Tagged's own methods, not Logger's static ones, so
         * the short names keep this logger's tag.
         */
        public void v(String message, Object... args) {
            verbose(message, args);
        }

        public void d(String message, Object... args) {
            debug(message, args);
        }

        public void i(String message, Object... args) {
            info(message, args);
        }

        public void w(String message, Object... args) {
            warn(message, args);
        }

        public void w(Throwable t, String message, Object... args) {
            warn(t, message, args);
        }

        public void e(String message, Object... args) {
            error(message, args);
        }

        public void e(Throwable t, String message, Object... args) {
            error(t, message, args);
        }
    }
}
