/*
 * Stand-in for Play services' GoogleCertificatesQuery: which package's signing certificate is to be checked
 * against Google's.
 */
package com.google.android.gms.common;

import android.os.Parcel;
import android.os.Parcelable;

public final class GoogleCertificatesQuery implements Parcelable {
    public static final Parcelable.Creator<GoogleCertificatesQuery> CREATOR =
            new Parcelable.Creator<GoogleCertificatesQuery>() {
                @Override
                public GoogleCertificatesQuery createFromParcel(Parcel source) {
                    return new GoogleCertificatesQuery(source.readString(), source.readInt() != 0);
                }

                @Override
                public GoogleCertificatesQuery[] newArray(int size) {
                    return new GoogleCertificatesQuery[size];
                }
            };

    private final String callingPackage;
    private final boolean allowTestKeys;

    public GoogleCertificatesQuery(String callingPackage, boolean allowTestKeys) {
        this.callingPackage = callingPackage;
        this.allowTestKeys = allowTestKeys;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(callingPackage);
        dest.writeInt(allowTestKeys ? 1 : 0);
    }
}
