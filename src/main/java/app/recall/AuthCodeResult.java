/*
 * Immutable value that pairs a server auth code with a session id and travels between processes as
 * a safe-parcel object. writeToParcel writes the two strings under field ids 1 and 2 inside an
 * object header. AuthCodeResultCreator, reached through CREATOR, reads them back into a new
 * instance. Equality, hashing and toString all use both fields.
 */
package app.recall;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import parcel.ParcelWriter;

public final class AuthCodeResult extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AuthCodeResult> CREATOR = new AuthCodeResultCreator();
    private final String serverAuthCode;
    private final String sessionId;

    AuthCodeResult(String serverAuthCode, String sessionId) {
        this.serverAuthCode = serverAuthCode;
        this.sessionId = sessionId;
    }

    public final String getSessionId() {
        return this.sessionId;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof AuthCodeResult) {
            AuthCodeResult authCodeResult = (AuthCodeResult) obj;
            // Objects.equal accepts nulls, so two results whose fields are null in the same places
            // compare equal.
            if (Objects.equal(this.serverAuthCode, authCodeResult.serverAuthCode) && Objects.equal(this.sessionId, authCodeResult.sessionId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(this.serverAuthCode, this.sessionId);
    }

    @Override
    public final String toString() {
        return Objects.toStringHelper(this).add("serverAuthCode", this.serverAuthCode).add("sessionId", this.sessionId).toString();
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        String str = this.serverAuthCode;
        // The value returned here must be passed to finishObjectHeader once every field is
        // written. The ids 1 and 2 must stay in step with the ids the creator reads.
        int w = ParcelWriter.beginObjectHeader(out);
        ParcelWriter.writeString(out, 1, str, false);
        ParcelWriter.writeString(out, 2, this.sessionId, false);
        ParcelWriter.finishObjectHeader(out, w);
    }
}
