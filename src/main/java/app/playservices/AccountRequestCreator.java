/*
 * Rebuilds AccountRequest objects from a parcel in SafeParcel form. validateObjectHeader gives the
 * end position of the object, and fields are read until the parcel reaches it.
 */
package app.playservices;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class AccountRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int z = SafeParcelReader.validateObjectHeader(parcel);
        int i = 0;
        Account account = null;
        GoogleSignInAccount googleSignInAccount = null;
        int i2 = 0;
        // Fields can arrive in any order and are matched by id: 1 is the version, 2 the account, 3
        // the index and 4 the sign-in account. Any other id is skipped. A field that is absent
        // keeps its default of 0 or null.
        while (parcel.dataPosition() < z) {
            int s = SafeParcelReader.readHeader(parcel);
            int m = SafeParcelReader.getFieldId(s);
            if (m != 1) {
                if (m != 2) {
                    if (m != 3) {
                        if (m != 4) {
                            SafeParcelReader.skipUnknownField(parcel, s);
                        } else {
                            googleSignInAccount = (GoogleSignInAccount) SafeParcelReader.createParcelable(parcel, s, GoogleSignInAccount.CREATOR);
                        }
                    } else {
                        i2 = SafeParcelReader.readInt(parcel, s);
                    }
                } else {
                    account = (Account) SafeParcelReader.createParcelable(parcel, s, Account.CREATOR);
                }
            } else {
                i = SafeParcelReader.readInt(parcel, s);
            }
        }
        // Checks that reading stopped exactly at the object's end before the values are handed to
        // the package-private constructor.
        SafeParcelReader.ensureAtEnd(parcel, z);
        return new AccountRequest(i, account, i2, googleSignInAccount);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AccountRequest[size];
    }
}
