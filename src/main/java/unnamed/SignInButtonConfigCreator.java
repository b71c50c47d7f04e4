package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.SignInButtonConfig;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public class SignInButtonConfigCreator implements Parcelable.Creator {
    public SignInButtonConfig parseConfig(Parcel parcel) {
        int b = SafeParcelReader.b(parcel);
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        Scope[] scopeArr = null;
        while (parcel.dataPosition() < b) {
            int a = SafeParcelReader.a(parcel);
            switch (SafeParcelReader.a(a)) {
                case 1:
                    i = SafeParcelReader.d(parcel, a);
                    break;
                case 2:
                    i2 = SafeParcelReader.d(parcel, a);
                    break;
                case 3:
                    i3 = SafeParcelReader.d(parcel, a);
                    break;
                case 4:
                    scopeArr = SafeParcelReader.b(parcel, a, Scope.CREATOR);
                    break;
                default:
                    SafeParcelReader.b(parcel, a);
                    break;
            }
        }
        SafeParcelReader.p(parcel, b);
        return new SignInButtonConfig(i, i2, i3, scopeArr);
    }

    public SignInButtonConfig[] createArray(int i) {
        return new SignInButtonConfig[i];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return parseConfig(in);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }
}
