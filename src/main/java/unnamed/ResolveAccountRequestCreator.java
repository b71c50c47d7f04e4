/*
 * Rebuilds a ResolveAccountRequest from a SafeParcel-encoded Parcel. parseRequest walks the
 * object's tagged fields up to the end offset taken from the header, keeping fields 1 to 4 and
 * skipping any other id. The Parcelable.Creator methods delegate to parseRequest and to the typed
 * array factory.
 */
package unnamed;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.ResolveAccountRequest;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public class ResolveAccountRequestCreator implements Parcelable.Creator {
    public ResolveAccountRequest parseRequest(Parcel source) {
        GoogleSignInAccount googleSignInAccount = null;
        // b is the end offset of this object in the parcel, and it bounds the field loop.
        int b = SafeParcelReader.validateObjectHeader(source);
        int i = 0;
        int i2 = 0;
        Account account = null;

        while (source.dataPosition() < b) {
            int a = SafeParcelReader.readHeader(source);
            switch (SafeParcelReader.getFieldId(a)) {
                case 1:
                    i = SafeParcelReader.readInt(source, a);
                    break;
                case 2:
                    account = SafeParcelReader.createParcelable(source, a, Account.CREATOR);
                    break;
                case 3:
                    i2 = SafeParcelReader.readInt(source, a);
                    break;
                case 4:
                    googleSignInAccount = SafeParcelReader.createParcelable(source, a, GoogleSignInAccount.CREATOR);
                    break;
                default:
                    // Skipping unknown ids lets a parcel carry extra fields without breaking this
                    // reader.
                    SafeParcelReader.skipUnknownField(source, a);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(source, b);
        // Fields never seen keep their defaults, so an empty object yields zeros and a null
        // account and sign-in account.
        return new ResolveAccountRequest(i, account, i2, googleSignInAccount);
    }

    public ResolveAccountRequest[] createArray(int size) {
        return new ResolveAccountRequest[size];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return parseRequest(in);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }
}
