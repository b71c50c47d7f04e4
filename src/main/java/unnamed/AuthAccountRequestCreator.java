/*
 * Rebuilds an AuthAccountRequest from a safe-parcel stream. It reads tagged fields until the
 * object's end position and then passes them to the constructor. Fields may arrive in any order,
 * and any field that never appears keeps its default: version 0 and null for the rest. The untyped
 * Creator methods delegate to the typed ones.
 */
package unnamed;

import android.accounts.Account;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.AuthAccountRequest;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public class AuthAccountRequestCreator implements Parcelable.Creator {

	public AuthAccountRequest readFromParcel(Parcel parcel) {
        int version = 0;
        IBinder binder = null;
        Scope[] scopes = null;
		// These are boxed Integers, so an absent field 4 or 5 stays null rather than becoming 0.
		Integer index1 = null;
		Integer index2 = null;
        Account account = null;
        // Reads the object header and returns the absolute data position where this object's
        // fields end; the loop below stops there.
        int pos = SafeParcelReader.validateObjectHeader(parcel);

        while(parcel.dataPosition() < pos) {
            int header = SafeParcelReader.readHeader(parcel);
            switch(SafeParcelReader.getFieldId(header)) {
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    binder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                case 3:
                    scopes = SafeParcelReader.createTypedArray(parcel, header, Scope.CREATOR);
                    break;
                case 4:
                    index1 = SafeParcelReader.readIntegerObject(parcel, header);
                    break;
                case 5:
                    index2 = SafeParcelReader.readIntegerObject(parcel, header);
                    break;
                case 6:
                    account = SafeParcelReader.createParcelable(parcel, header, Account.CREATOR);
                    break;
                // Unknown field ids are skipped, so a parcel written with extra fields still
                // reads.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }

        // Checks that reading finished exactly at the end position recorded by the header.
        SafeParcelReader.ensureAtEnd(parcel, pos);
        return new AuthAccountRequest(version, binder, scopes, index1, index2, account);
	}

	@Override
	public Object createFromParcel(Parcel parcel) {
		return readFromParcel(parcel);
	}

	public AuthAccountRequest[] newTypedArray(int i) {
        return new AuthAccountRequest[i];
	}

	@Override
	public Object[] newArray(int i) {
        return this.newTypedArray(i);
	}

}
