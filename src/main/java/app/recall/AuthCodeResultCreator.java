package app.recall;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.SafeParcelReader;

public final class AuthCodeResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        int endOffset = SafeParcelReader.z(in);
        String serverAuthCode = null;
        String sessionId = null;
        // Fields are read until the object's end offset. Id 1 fills serverAuthCode and id 2 fills
        // sessionId. Any other id goes to SafeParcelReader.y, and absent fields stay null.
        while (in.dataPosition() < endOffset) {
            int fieldHeader = SafeParcelReader.s(in);
            int i = SafeParcelReader.m(fieldHeader);
            if (i != 1) {
                if (i != 2) {
                    SafeParcelReader.y(in, fieldHeader);
                } else {
                    sessionId = SafeParcelReader.g(in, fieldHeader);
                }
            } else {
                serverAuthCode = SafeParcelReader.g(in, fieldHeader);
            }
        }
        SafeParcelReader.l(in, endOffset);
        return new AuthCodeResult(serverAuthCode, sessionId);
    }

    @Override
    public final Object[] newArray(int size) {
        // Returns a typed AuthCodeResult[] rather than Object[].
        return new AuthCodeResult[size];
    }
}
