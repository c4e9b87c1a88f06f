/*
 * Holds a JDK 8 platform implementation created once when the class loads, and checks whether the
 * running Kotlin standard library is at least a given version.
 */
package g6;

import kotlin.KotlinVersion;

public abstract class b_2 {
    public static final kotlin.internal.PlatformImplementations a;

    static {
        a = new kotlin.internal.jdk8.JDK8PlatformImplementations();
    }

    public static final boolean a(int i, int i1, int i2) {
        return KotlinVersion.CURRENT.isAtLeast(i, i1, i2);
    }
}
