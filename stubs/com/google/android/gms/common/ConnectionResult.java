// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): only the
// SUCCESS code, which the stand-in GoogleApiAvailability always reports.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
