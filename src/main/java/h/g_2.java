/*
 * Holds the advertising id, provider package and limit-ad-tracking flag as final fields and
 * returns them from c_2's accessors b, c and d. Its builder b_2 rejects a null id or package as
 * soon as it is set, and builds only once all three values are present.
 */
package h;

/**
 * The value class behind c_2 (advertising id, provider package, limit-ad-tracking), made through
 * its builder b_2.
 */
final class g_2 extends c_2 {
    private final String a;
    private final String b;
    private final boolean c;

    private g_2(String id, String providerPackage, boolean limitAdTrackingEnabled) {
        this.a = id;
        this.b = providerPackage;
        this.c = limitAdTrackingEnabled;
    }

    @Override
    public String b() {
        return this.a;
    }

    @Override
    public String c() {
        return this.b;
    }

    @Override
    public boolean d() {
        return this.c;
    }

    @Override
    public String toString() {
        return "AdvertisingIdInfo{id=" + this.a + ", providerPackageName=" + this.b + ", limitAdTrackingEnabled=" + this.c + "}";
    }

    static final class b_2 extends c_2.a_2 {
        private String a;
        private String b;
        /**
         * Boolean, not boolean, so "not set" is null and can be told apart from false.
         */
        private Boolean c;

        @Override
        c_2.a_2 b(String id) {
            if (id == null) throw new NullPointerException("Null id");
            this.a = id;
            return this;
        }

        @Override
        c_2.a_2 c(boolean limitAdTrackingEnabled) {
            this.c = limitAdTrackingEnabled;
            return this;
        }

        @Override
        c_2.a_2 d(String providerPackage) {
            if (providerPackage == null) throw new NullPointerException("Null providerPackageName");
            this.b = providerPackage;
            return this;
        }

        /** Every property must have been set. */
        @Override
        c_2 a() {
            // Lists every missing property. For example, a builder given only an id throws
            // "Missing required properties: providerPackageName limitAdTrackingEnabled".
            String missing = (a == null ? " id" : "") + (b == null ? " providerPackageName" : "") + (c == null ? " limitAdTrackingEnabled" : "");
            if (!missing.isEmpty()) throw new IllegalStateException("Missing required properties:" + missing);
            // All three values are non-null here, so unboxing c cannot throw.
            return new g_2(a, b, c);
        }
    }
}
