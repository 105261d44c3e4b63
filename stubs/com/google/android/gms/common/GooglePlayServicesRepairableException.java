// Stand-in for Google Play services' GooglePlayServicesRepairableException (Play services can't be
// had in this build).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
