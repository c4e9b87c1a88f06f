/*
 * Static helpers that report device facts, mostly read directly from android.os.Build. The CPU
 * model and core count fall back to parsing /proc/cpuinfo and listing /sys/devices/system/cpu when
 * the platform value is missing or unreadable. The methods share no state and can be called in any
 * order.
 */
package app.rtc.util;

import logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Utility class to get device information
 */
public abstract class DeviceInfo {

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getPrimaryAbi() {
        // SUPPORTED_ABIS is ordered by preference, so index 0 is the ABI the device prefers most.
        return android.os.Build.SUPPORTED_ABIS[0];
    }


    public static String getCpuModel() {
        // SOC_MODEL is available from Android 12 (API 31)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            return android.os.Build.SOC_MODEL;
        }

        // Returned unchanged when no matching line carries a value after a colon, or when reading
        // fails.
        String cpuModel = "Unavailable";
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                // The first line starting with either prefix that has text after a colon wins. For
                // example, "Hardware\t: X" yields "X". Only the text between the first and second
                // colon is kept.
                if (line.startsWith("Hardware") || line.startsWith("model name")) {
                    String[] parts = line.split(":");
                    if (parts.length > 1) {
                        cpuModel = parts[1].trim();
                        break;
                    }
                }
            }
            reader.close();
        } catch (Exception e) {
            Logger.exception(e,"Error reading CPU model from /proc/cpuinfo");
        }
        return cpuModel;
    }

    public static String getPlatformName() {
        return "Android";
    }

    public static String getDeviceDescription() {
        // For example, MANUFACTURER "m", MODEL "a1" and BOARD "b" give "m-a1-b". The locale does
        // not change plain %s output.
        return String.format(Locale.getDefault(), "%s-%s-%s",
                android.os.Build.MANUFACTURER,
                android.os.Build.MODEL,
                android.os.Build.BOARD);
    }

    /**
     * Get the number of CPU cores available
     */
    public static int getCpuCoreCount() {
        try {
            // The pattern must match the whole name, so entries such as cpu0 through cpu7 count as
            // 8, while cpufreq and cpuidle are skipped.
            File[] cpuInfoFiles = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    //Check if filename is "cpu", followed by one or more digits
                    return Pattern.matches("cpu[0-9]+", pathname.getName());
                }
            });
            // listFiles returns null when the directory cannot be listed, which triggers the
            // fallback. A readable directory with no cpuN entries returns 0.
            return cpuInfoFiles != null ? cpuInfoFiles.length : Runtime.getRuntime().availableProcessors();
        } catch (Exception e) {
            return Runtime.getRuntime().availableProcessors();
        }
    }

    public static String getManufacturer() {
        return android.os.Build.MANUFACTURER;
    }

    public static String getModel() {
        return android.os.Build.MODEL;
    }
}
