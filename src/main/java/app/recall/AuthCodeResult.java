package app.recall;

import android.os.Parcel;
import android.os.Parcelable;

import app.playservices.Objects;
import parcel.AbstractSafeParcelable;
import parcel.SafeParcelWriter;

/**
 * Parcelable pair of server auth code and session id. Equality and hash use both fields. The
 * creator leaves a field null when the parcel lacks it.
 */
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
        // The value w must be passed to finishObjectHeader to close this same object.
        int w = SafeParcelWriter.beginObjectHeader(out);
        // Field numbers 1 and 2 must match the numbers AuthCodeResultCreator reads back.
        SafeParcelWriter.writeString(out, 1, str, false);
        SafeParcelWriter.writeString(out, 2, this.sessionId, false);
        SafeParcelWriter.finishObjectHeader(out, w);
    }
}
