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
        int b = SafeParcelReader.b(source);
        int i = 0;
        int i2 = 0;
        Account account = null;

        while (source.dataPosition() < b) {
            int a = SafeParcelReader.a(source);
            switch (SafeParcelReader.a(a)) {
                case 1:
                    i = SafeParcelReader.d(source, a);
                    break;
                case 2:
                    account = SafeParcelReader.a(source, a, Account.CREATOR);
                    break;
                case 3:
                    i2 = SafeParcelReader.d(source, a);
                    break;
                case 4:
                    googleSignInAccount = SafeParcelReader.a(source, a, GoogleSignInAccount.CREATOR);
                    break;
                default:
                    SafeParcelReader.b(source, a);
                    break;
            }
        }
        SafeParcelReader.p(source, b);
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
