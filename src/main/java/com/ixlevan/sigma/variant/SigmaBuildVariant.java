/*
 * Returns a constant, so every caller sees the same package name whatever the runtime package is.
 */
package com.ixlevan.sigma.variant;

/**
 * The build variant's package: the app's resource package, where FFAPI looks up strings by name
 * and whose signature it reads.
 */
public class SigmaBuildVariant {
    public static String GetPackageName() {
        return "com.ixlevan.sigma";
    }
}
