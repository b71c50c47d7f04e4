/*
 * Reads a Scope back from a safe-parcel stream. Field 1 is the version and field 2 is the scope
 * string. Other ids are skipped, and reading stops at the end position taken from the object
 * header.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ScopeCreator implements Parcelable.Creator {
    public ScopeCreator()
    {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // end is an absolute data position, and fields are read only while the parcel's position
        // is below it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        String scopeUri = null;

        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    scopeUri = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        // Confirms that the read position landed exactly on end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // If a field is missing, the Scope gets version 0 or a null string.
        return new Scope(version, scopeUri);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Scope[size];
    }
}
