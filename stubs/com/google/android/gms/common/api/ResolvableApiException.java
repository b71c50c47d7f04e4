/*
 * Stand-in for Play services' ResolvableApiException: a failed call whose Status carries a resolution.
 */
package com.google.android.gms.common.api;

/**
 * No getResolution or startResolutionForResult here, unlike Play services.
 */
public class ResolvableApiException extends ApiException {

    public ResolvableApiException(Status status) {
        super(status);
    }
}
