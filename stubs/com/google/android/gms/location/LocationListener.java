// Stand-in for Google Play services' fused LocationListener (Play services can't be had in this
// build).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
