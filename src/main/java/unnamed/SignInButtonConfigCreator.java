/*
 * Rebuilds a SignInButtonConfig from a SafeParcel-encoded Parcel that holds three ints and an
 * array of Scope as fields 1 to 4. parseConfig loops over field headers up to the end offset and
 * skips unknown ids. It then checks that it stopped at that offset and builds the config with the
 * fields in id order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.SignInButtonConfig;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public class SignInButtonConfigCreator implements Parcelable.Creator {
    public SignInButtonConfig parseConfig(Parcel parcel) {
        int b = SafeParcelReader.validateObjectHeader(parcel);
        int i = 0;
        int i2 = 0;
        int i3 = 0;
        Scope[] scopeArr = null;
        while (parcel.dataPosition() < b) {
            int a = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(a)) {
                case 1:
                    i = SafeParcelReader.readInt(parcel, a);
                    break;
                case 2:
                    i2 = SafeParcelReader.readInt(parcel, a);
                    break;
                case 3:
                    i3 = SafeParcelReader.readInt(parcel, a);
                    break;
                case 4:
                    // The Scope array is built element by element with Scope.CREATOR. If field 4
                    // is absent, the array stays null.
                    scopeArr = SafeParcelReader.createTypedArray(parcel, a, Scope.CREATOR);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, a);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, b);
        // An empty object gives 0 for all three ints.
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
