/*
 * Stand-in for Play services' SignInButtonConfig: size, colour scheme and scopes of a sign-in button, parcelled in
 * the safe-parcel layout unnamed.SignInButtonConfigCreator reads.
 */
package com.google.android.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import unnamed.SignInButtonConfigCreator;

public class SignInButtonConfig implements Parcelable {
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<SignInButtonConfig> CREATOR = new SignInButtonConfigCreator();

    private final int versionCode;
    private final int buttonSize;
    private final int colorScheme;
    private final Scope[] scopes;

    public SignInButtonConfig(int versionCode, int buttonSize, int colorScheme, Scope[] scopes) {
        this.versionCode = versionCode;
        this.buttonSize = buttonSize;
        this.colorScheme = colorScheme;
        this.scopes = scopes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, versionCode);
        SafeParcelWriter.writeInt(dest, 2, buttonSize);
        SafeParcelWriter.writeInt(dest, 3, colorScheme);
        SafeParcelWriter.writeTypedArray(dest, 4, scopes, flags);
        SafeParcelWriter.finishObjectHeader(dest, start);
    }
}
