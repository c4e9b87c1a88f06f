/*
 * Rebuilds MethodInvocation objects from a parcel in SafeParcel form. After validating the object
 * header, it reads field headers until the end position. Ids 1 to 3 and 8 are read as ints, 4 and
 * 5 as longs, 6 and 7 as strings, and 9 as an int. Unknown ids are skipped, and the values reach
 * the MethodInvocation constructor in id order, 1 through 9.
 */
package app.playservices;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.MethodInvocation;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class PayloadCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int z = SafeParcelReader.validateObjectHeader(parcel);
        long j = 0;
        long j2 = 0;
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        String str = null;
        String str2 = null;
        int i4 = 0;
        // Field 9 defaults to -1 rather than 0. A parcel without that field therefore yields -1
        // for the last constructor argument, while every other absent field yields 0 or null.
        int i5 = -1;
        while (parcel.dataPosition() < z) {
            int s = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(s)) {
                case 1:
                    i = SafeParcelReader.readInt(parcel, s);
                    break;
                case 2:
                    i2 = SafeParcelReader.readInt(parcel, s);
                    break;
                case 3:
                    i3 = SafeParcelReader.readInt(parcel, s);
                    break;
                case 4:
                    j = SafeParcelReader.readLong(parcel, s);
                    break;
                case 5:
                    j2 = SafeParcelReader.readLong(parcel, s);
                    break;
                case 6:
                    str = SafeParcelReader.createString(parcel, s);
                    break;
                case 7:
                    str2 = SafeParcelReader.createString(parcel, s);
                    break;
                case 8:
                    i4 = SafeParcelReader.readInt(parcel, s);
                    break;
                case 9:
                    i5 = SafeParcelReader.readInt(parcel, s);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, s);
                    break;
            }
        }
        // Confirms the loop stopped exactly at the object's end position before the constructor is
        // called.
        SafeParcelReader.ensureAtEnd(parcel, z);
        return new MethodInvocation(i, i2, i3, j, j2, str, str2, i4, i5);
    }

    /**
     * Creates a typed array, so the Parcelable machinery receives a MethodInvocation[] rather than
     * an Object[].
     */
    @Override
    public final Object[] newArray(int size) {
        return new MethodInvocation[size];
    }
}
