/*
 * Static entry points that forward watchdog switching, watchdog tuning and thread-state dumps to
 * native code. Each returns true when the native call returned, and false when the binding is not
 * linked.
 */
package com.ixtefen.android.vodka.diagnostics;

/**
 * 轻量诊断入口，调用 native 实现。
 */
public abstract class VodkaNativeDiagnostics {

    /** 是否启用 native 线程 watchdog；仅在 native core 已加载时有效。 */
    public static boolean setThreadWatchdogEnabled(final boolean enabled) {
        try {
            nativeSetThreadWatchdogEnabled(enabled);
            return true;
        } catch (final UnsatisfiedLinkError ignored) {
            return false;
        }
    }

    /** 配置 native 线程 watchdog 参数；仅在 native core 已加载时有效。 */
    public static boolean setThreadWatchdogParams(
            final int tickMs,
            final int warnIntervalMs,
            final int maxWarnCount
    ) {
        try {
            nativeSetThreadWatchdogParams(tickMs, warnIntervalMs, maxWarnCount);
            return true;
        } catch (final UnsatisfiedLinkError ignored) {
            return false;
        }
    }

    /** 手动输出当前 native 线程状态。 */
    public static boolean dumpThreadStates(final String reason) {
        try {
            nativeDumpThreadStates(reason);
            return true;
        } catch (final UnsatisfiedLinkError ignored) {
            return false;
        }
    }

    /**
     * These bodies come from the loaded native library; none can be called before it is linked.
     */
    private static native void nativeSetThreadWatchdogEnabled(final boolean enabled);

    private static native void nativeSetThreadWatchdogParams(
            final int tickMs,
            final int warnIntervalMs,
            final int maxWarnCount
    );

    private static native void nativeDumpThreadStates(final String reason);

}
