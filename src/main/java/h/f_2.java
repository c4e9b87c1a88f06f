/*
 * Immutable pair of a non-null i.a_2 reference and a long id, equal to any a_2.e_2 whose a() and
 * b() match.
 */
package h;

import java.util.Objects;

final class f_2 extends a_2.e_2 {
    private final i.a_2 a;
    private final long b;

    f_2(i.a_2 serviceConnection, long connectionId) {
        // Rejects a null reference at construction, so equals and hashCode can call methods on it
        // without a check.
        Objects.requireNonNull(serviceConnection, "Null connectionClient");
        this.a = serviceConnection;
        this.b = connectionId;
    }

    @Override
    i.a_2 a() {
        return this.a;
    }

    @Override
    long b() {
        return this.b;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof a_2.e_2) {
            a_2.e_2 connectionPair = (a_2.e_2) obj;
            return this.a.equals(connectionPair.a()) && this.b == connectionPair.b();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the reference's hash with the multiplier 1000003, then XORs in the id folded to 32
        // bits from its two halves; id 5 folds to 5, and equal pairs always give equal hashes, as
        // equals requires.
        int hashCode = (this.a.hashCode() ^ 1000003) * 1000003;
        long connectionId = this.b;
        return ((int) (connectionId ^ (connectionId >>> 32))) ^ hashCode;
    }

    @Override
    public String toString() {
        return "ConnectionPair{connectionClient=" + this.a + ", connectionId=" + this.b + "}";
    }
}
