/*
 * Stand-in for Play services' ValidateAccountRequest: a package's request to check an account for its scopes.
 */
package com.google.android.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class ValidateAccountRequest implements Parcelable {
    public static final Parcelable.Creator<ValidateAccountRequest> CREATOR =
            new Parcelable.Creator<ValidateAccountRequest>() {
                @Override
                public ValidateAccountRequest createFromParcel(Parcel source) {
                    return new ValidateAccountRequest(source.readString(), source.createStringArray());
                }

                @Override
                public ValidateAccountRequest[] newArray(int size) {
                    return new ValidateAccountRequest[size];
                }
            };

    private final String callingPackage;
    private final String[] scopes;

    public ValidateAccountRequest(String callingPackage, String[] scopes) {
        this.callingPackage = callingPackage;
        this.scopes = scopes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callingPackage);
        dest.writeStringArray(scopes);
    }
}
