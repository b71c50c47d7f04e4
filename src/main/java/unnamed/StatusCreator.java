/*
 * Reads a Status from a safe-parcel stream. Field 1 maps to the status code, 2 to the message, 3
 * to an optional PendingIntent and 1000 to the version code. Unknown ids are skipped, and reading
 * stops at the end position from the object header. Absent fields keep 0 or null.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StatusCreator implements Parcelable.Creator {
    public StatusCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int statusCode = 0;
        int versionCode = 0;
        String message = null;
        PendingIntent pendingIntent = null;

        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    statusCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    message = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    pendingIntent = SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
                    break;
                // The default branch ends with break, so placing it before case 1000 does not let
                // unknown fields fall through into reading a version code.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
                case 1000:
                    versionCode = SafeParcelReader.readInt(parcel, header);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);
        // The version code read from field 1000 is the constructor's first argument, ahead of the
        // status code from field 1.
        return new Status(versionCode, statusCode, message, pendingIntent);
    }

    @Override
    public final Object[] newArray(int size) {
        return new Status[size];
    }
}
