/*
 * Rebuilds an AuthCodeResult from a parcel laid out by AuthCodeResult.writeToParcel, and makes
 * typed arrays of it for the Parcelable framework.
 */
package app.recall;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AuthCodeResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel in) {
        // validateObjectHeader reads the header that writeToParcel wrote and returns the offset
        // where this object's fields end, which bounds the loop below.
        int endOffset = SafeParcelReader.validateObjectHeader(in);
        String serverAuthCode = null;
        String sessionId = null;
        // Fields are read until the object's end offset. Id 1 fills serverAuthCode and id 2 fills
        // sessionId. Any other id is skipped, and absent fields stay null.
        while (in.dataPosition() < endOffset) {
            int fieldHeader = SafeParcelReader.readHeader(in);
            int i = SafeParcelReader.getFieldId(fieldHeader);
            if (i != 1) {
                if (i != 2) {
                    SafeParcelReader.skipUnknownField(in, fieldHeader);
                } else {
                    sessionId = SafeParcelReader.createString(in, fieldHeader);
                }
            } else {
                serverAuthCode = SafeParcelReader.createString(in, fieldHeader);
            }
        }
        // Checks that reading stopped exactly at endOffset, so a field that ran past the object is
        // reported instead of being silently accepted.
        SafeParcelReader.ensureAtEnd(in, endOffset);
        return new AuthCodeResult(serverAuthCode, sessionId);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AuthCodeResult[size];
    }
}
