/*
 * Parcelable request holding an Account, an account index, a GoogleSignInAccount and a format
 * version. writeToParcel writes these as fields 1 to 4 inside an object header.
 * AccountRequestCreator reads the same ids back, so the field ids must stay in step between the
 * two classes. The public constructor always stamps version 2.
 */
package app.playservices;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import parcel.ParcelWriter;

public final class AccountRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AccountRequest> CREATOR = new AccountRequestCreator();
    private final Account account;
    private final int accountIndex;
    private final GoogleSignInAccount signInAccount;
    final int version;

    /**
     * Used by the creator to rebuild an instance with whatever version was read from the parcel,
     * which need not be 2.
     */
    AccountRequest(int version, Account account, int accountIndex, GoogleSignInAccount googleSignInAccount) {
        this.version = version;
        this.account = account;
        this.accountIndex = accountIndex;
        this.signInAccount = googleSignInAccount;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int version = this.version;
        int beginObjectHeader = ParcelWriter.beginObjectHeader(parcel);
        // The id order here (1 version, 2 account, 3 index, 4 sign-in account) is what
        // AccountRequestCreator switches on when reading.
        ParcelWriter.writeInt(parcel, 1, version);
        ParcelWriter.writeParcelable(parcel, 2, account, flags, false);
        ParcelWriter.writeInt(parcel, 3, accountIndex);
        ParcelWriter.writeParcelable(parcel, 4, signInAccount, flags, false);
        ParcelWriter.finishObjectHeader(parcel, beginObjectHeader);
    }

    public AccountRequest(Account account, int accountIndex, GoogleSignInAccount googleSignInAccount) {
        this(2, account, accountIndex, googleSignInAccount);
    }
}
