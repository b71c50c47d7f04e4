/*
 * Stand-in for Play services' GetServiceRequest: which Play services API (by service id) a package asks the
 * service broker for, with its extras.
 */
package com.google.android.gms.common.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class GetServiceRequest implements Parcelable {
    public static final Parcelable.Creator<GetServiceRequest> CREATOR = new Parcelable.Creator<GetServiceRequest>() {
        @Override
        public GetServiceRequest createFromParcel(Parcel source) {
            return new GetServiceRequest(source.readInt(), source.readString(),
                    source.readBundle(GetServiceRequest.class.getClassLoader()));
        }

        @Override
        public GetServiceRequest[] newArray(int size) {
            return new GetServiceRequest[size];
        }
    };

    private final int serviceId;
    private final String callingPackage;
    private final Bundle extras;

    public GetServiceRequest(int serviceId, String callingPackage, Bundle extras) {
        this.serviceId = serviceId;
        this.callingPackage = callingPackage;
        this.extras = extras;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Plain fields only; the real request safe-parcels scopes, account and a binder too.
        dest.writeInt(serviceId);
        dest.writeString(callingPackage);
        dest.writeBundle(extras);
    }
}
