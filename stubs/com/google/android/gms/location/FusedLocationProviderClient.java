// Stand-in for Google Play services location (not served here):
// com.google.android.gms.location.FusedLocationProviderClient, handing on to the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /** The platform's last known GPS location, else the network one, else null. */
    public Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null)
            location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        return Tasks.forResult(location);
    }
}
