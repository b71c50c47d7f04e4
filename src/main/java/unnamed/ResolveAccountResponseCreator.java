/*
 * Rebuilds a ResolveAccountResponse from a SafeParcel-encoded Parcel: an int, a binder, a
 * ConnectionResult and two booleans stored as fields 1 to 5. parseResponse reads field headers
 * until the object's end offset, routes each by id and passes the collected values to the
 * constructor in field order. createFromParcel and newArray delegate to parseResponse and
 * createArray.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.ResolveAccountResponse;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public class ResolveAccountResponseCreator implements Parcelable.Creator {
    public ResolveAccountResponse parseResponse(Parcel parcel) {
        int b = SafeParcelReader.validateObjectHeader(parcel);
        int i = 0;
        IBinder iBinder = null;
        ConnectionResult connectionResult = null;
        boolean z = false;
        boolean z2 = false;
        // Each pass reads one field header and then the value it describes, so dataPosition
        // advances until it reaches b.
        while (parcel.dataPosition() < b) {
            int a = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(a)) {
                case 1:
                    i = SafeParcelReader.readInt(parcel, a);
                    break;
                case 2:
                    iBinder = SafeParcelReader.readIBinder(parcel, a);
                    break;
                case 3:
                    connectionResult = SafeParcelReader.createParcelable(parcel, a, ConnectionResult.CREATOR);
                    break;
                case 4:
                    z = SafeParcelReader.readBoolean(parcel, a);
                    break;
                case 5:
                    z2 = SafeParcelReader.readBoolean(parcel, a);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, a);
                    break;
            }
        }
        // Confirms that the reader stopped at the end offset b taken from the header.
        SafeParcelReader.ensureAtEnd(parcel, b);
        // Missing fields stay 0, null or false.
        return new ResolveAccountResponse(i, iBinder, connectionResult, z, z2);
    }

    public ResolveAccountResponse[] createArray(int i) {
        return new ResolveAccountResponse[i];
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return parseResponse(in);
    }

    @Override
    public Object[] newArray(int size) {
        return createArray(size);
    }
}
