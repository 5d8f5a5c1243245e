/*
 * Reads a position once, when it is built with a context. It checks which providers are enabled,
 * registers itself for updates and copies the last known fix into latitude and longitude. Its
 * update callbacks are empty, so those fields are not refreshed after construction. onBind returns
 * null, so the object is used directly rather than as a bound service.
 */
package app.data;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class LocationTracker extends Service implements LocationListener {

    /**
     * Supplied by the caller and used for the location service lookup in place of the service's
     * own context.
     */
    public final Context context;

    public boolean gpsEnabled = false;
    public boolean networkEnabled = false;
    /**
     * True once at least one provider is enabled, even if no last known fix exists. It is set back
     * to false when any step throws.
     */
    public boolean locationAvailable = false;

    public Location lastLocation;

    /**
     * Both stay 0.0 when neither provider had a last known location.
     */
    public double latitude;
    public double longitude;

    //The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

    //The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60;

    public LocationManager locationManager;

    public LocationTracker(Context context)
    {
        this.context = context;

        try {
            locationManager = (LocationManager) this.context
                    .getSystemService(LOCATION_SERVICE);

            // getting GPS status
            gpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            networkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers disabled, nothing is registered and locationAvailable stays
            // false.
            if (!gpsEnabled && !networkEnabled) {

            } else {
                this.locationAvailable = true;
                // The network provider is tried first, and a fix from it stops the GPS branch
                // below from running.
                if (networkEnabled) {

                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                    Log.d("Network", "Network");
                    if (locationManager != null) {
                        lastLocation = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (lastLocation != null) {
                            latitude = lastLocation.getLatitude();
                            longitude = lastLocation.getLongitude();
                        }
                    }
                }

                if (gpsEnabled) {
                    // GPS updates are registered only when the network step left no last known
                    // location.
                    if (lastLocation == null) {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                        Log.d("GPS Enabled", "GPS Enabled");
                        if (locationManager != null) {
                            lastLocation = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (lastLocation != null) {
                                latitude = lastLocation.getLatitude();
                                longitude = lastLocation.getLongitude();
                            }
                        }
                    }

                }
            }

        } catch (Exception e) {
            // Catches failures such as a SecurityException raised when updates are requested
            // without location permission.
            this.locationAvailable = false;
            e.printStackTrace();
        }

    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
    @Override
    public void onLocationChanged(Location location) {

    }
    @Override
    public void onProviderDisabled(String provider) {

    }
    @Override
    public void onProviderEnabled(String provider) {

    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
