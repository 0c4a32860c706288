package pelvarix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Keeps the device's location for ad requests. While running it listens to the network provider
 * (coarse or fine permission) and to GPS (fine permission) with the update interval and distance
 * set by the configuration; without a location permission it never asks for a location.
 */
public final class LocationProvider implements LocationListener {

    /** Minimum time between updates, in seconds. */
    private static volatile long updateInterval = 300;

    /** Minimum distance between updates, in metres. */
    private static volatile float updateDistance = 600;

    private static LocationProvider instance;

    private final Context context;

    private final LocationManager locationManager;

    private Location location;

    private LocationProvider(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Returns the running provider, starting location updates on first use after a stop. */
    public static synchronized LocationProvider getInstance(Context context) {
        if (instance == null) {
            instance = new LocationProvider(context);
            instance.start();
        }
        return instance;
    }

    public static void setUpdateInterval(long seconds) {
        updateInterval = seconds;
    }

    public static void setUpdateDistance(float metres) {
        updateDistance = metres;
    }

    @SuppressLint("MissingPermission")
    private synchronized void start() {
        if (locationManager == null) {
            return;
        }
        boolean fine = NetworkInfo2.hasFineLocationPermission(context);
        boolean coarse = NetworkInfo2.hasCoarseLocationPermission(context);
        if (!fine && !coarse) {
            Logger.debug("LocationProvider", "no location permission, location is not used");
            return;
        }
        requestUpdates(LocationManager.NETWORK_PROVIDER);
        if (fine) {
            requestUpdates(LocationManager.GPS_PROVIDER);
        }
    }

    @SuppressLint("MissingPermission")
    private void requestUpdates(String provider) {
        try {
            if (!locationManager.isProviderEnabled(provider)) {
                return;
            }
            updateLocation(locationManager.getLastKnownLocation(provider));
            locationManager.requestLocationUpdates(provider, updateInterval * 1000, updateDistance,
                    this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            Logger.debug("LocationProvider", "cannot use provider " + provider, e);
        }
    }

    /** Keeps the newer of the known and the given location. */
    private synchronized void updateLocation(Location newLocation) {
        if (newLocation != null && (location == null || newLocation.getTime() >= location.getTime())) {
            location = newLocation;
        }
    }

    /** The latest known location, or null when there is none (or no permission). */
    public synchronized Location getLocation() {
        return location;
    }

    /** Stops location updates; the next getInstance starts them again. */
    public void stop() {
        synchronized (LocationProvider.class) {
            if (instance == this) {
                instance = null;
            }
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        updateLocation(newLocation);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
