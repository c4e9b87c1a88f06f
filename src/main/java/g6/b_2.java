package g6;

import a6.g_2;

public abstract class b_2 {
    public static final a_2 a;

    static {
        // Runs once when the class loads, so every reader of the final field sees this one
        // instance.
        a = new i6.a_2();
    }

    public static final boolean a(int i, int i1, int i2) {
        return g_2.f.b(i, i1, i2);
    }
}
