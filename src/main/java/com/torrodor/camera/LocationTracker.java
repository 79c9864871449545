/*
 * Keeps the latest location from either the GPS or the network provider while tracking is on.
 * setTracking(true) asks LocationManager for the best provider under a Criteria and registers only
 * the matching ProviderListener. That listener copies each fix not at (0, 0) into its own Location
 * and marks it valid. setTracking(false) removes both listeners and drops their fixes, and
 * getLocation reads the listener fields, GPS first.
 */
package com.torrodor.camera;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public final class LocationTracker {
    // minimum time between location updates in milliseconds
    private final long minTimeMs = 30000L;
    // minimum distance in meters from last location to trigger callback
    private final float minDistanceMeters = 10.0F;
    /**
     * Index 0 is registered for "gps" and index 1 for "network"; getLocation relies on this order
     * for its preference.
     */
    ProviderListener[] listeners = {new ProviderListener("gps"), new ProviderListener("network")};
    private LocationManager locationManager;
    private boolean active;
    private Context context;
    private LocationCallback callback;

    public LocationTracker(Context ctx, LocationCallback location) {
        this.context = ctx;
        this.callback = location;
    }

    /**
     * Returns null when tracking is off or no listener holds a fix. The returned object is the
     * listener's own Location, which later fixes overwrite in place.
     */
    public final Location getLocation() {
        if (!active) {
            return null;
        }
        for (int i = 0; i < this.listeners.length; i++) {
            ProviderListener listener = this.listeners[i];
            Location returnLocation = listener.hasFix ? listener.lastLocation : null;
            if (returnLocation != null) {
                return returnLocation;
            }
        }
        return null;
    }

    /**
     * Passing the current state does nothing, so a second setTracking(true) does not register
     * twice.
     */
    public final void setTracking(boolean enable) {
        if (this.active != enable) {
            this.active = enable;
            if (this.active) {
                String provider = null;
                if (this.locationManager == null) {
                    this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
                }
                if (this.locationManager != null) {
                    LocationManager locationManager = this.locationManager;
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(2);
                    criteria.setAltitudeRequired(false);
                    criteria.setBearingRequired(false);
                    criteria.setCostAllowed(true);
                    criteria.setPowerRequirement(1);
                    // With enabledOnly false the result may name a disabled provider. If it is
                    // neither "gps" nor "network", including null, nothing is registered yet
                    // active stays true.
                    provider = locationManager.getBestProvider(criteria, false);
                    if ("gps".equals(provider)) {
                        try {
                            this.locationManager.requestLocationUpdates("gps", this.minTimeMs, this.minDistanceMeters, this.listeners[0]);
                        } catch (SecurityException ex) {
                            // Without location permission this returns with tracking turned off
                            // and no listener registered.
                            this.active = false;
                            return;
                        } catch (IllegalArgumentException ex2) {
                            // Here the method returns with active still true and nothing
                            // registered.
                            new StringBuilder("provider does not exist ").append(ex2.getMessage());
                            return;
                        }
                    } else if ("network".equals(provider)) {
                        try {
                            this.locationManager.requestLocationUpdates("network", this.minTimeMs, this.minDistanceMeters, this.listeners[1]);
                        } catch (SecurityException ex) {
                            this.active = false;
                            return;
                        } catch (IllegalArgumentException ex2) {
                            new StringBuilder("provider does not exist ").append(ex2.getMessage());
                            return;
                        }
                    }
                }
                return;
            }
            stopUpdates();
        }
    }

    /**
     * Removes both listeners, whichever one was registered. Each removal has its own catch so one
     * failure does not skip the other. hasFix is reset here so a later session starts without
     * a fix.
     */
    private void stopUpdates() {
        if (this.locationManager != null) {
            int i = 0;
            while (i < this.listeners.length) {
                this.listeners[i].hasFix = false;
                try {
                    this.locationManager.removeUpdates(this.listeners[i]);
                } catch (Exception ex) {
                    // ignore and continue with the next listener
                }
                i++;
            }
        }
    }

    public interface LocationCallback {
    }

    /**
     * One per provider. lastLocation is created once and updated with set(), so getLocation always
     * hands out the same object for a provider.
     */
    private final class ProviderListener implements LocationListener {
        String provider;
        boolean hasFix = false;
        Location lastLocation;

        public ProviderListener(String name) {
            this.provider = name;
            this.lastLocation = new Location(this.provider);
        }

        @Override
        public final void onLocationChanged(Location loc) {
            // A fix at exactly latitude 0 and longitude 0 is ignored, and the previous fix stays
            // in place.
            if (loc.getLatitude() == 0.0d && loc.getLongitude() == 0.0d) {
                return;
            }
            if (!(LocationTracker.this.callback == null || !LocationTracker.this.active || "gps".equals(this.provider))) {
            }
            this.lastLocation.set(loc);
            this.hasFix = true;
        }

        @Override
        public final void onProviderDisabled(String provider) {
            // Disabling the provider drops the fix; enabling it does nothing until a new location
            // arrives.
            this.hasFix = false;
        }

        @Override
        public final void onProviderEnabled(String provider) {
        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
            // Status codes 0 and 1 both clear the fix; other statuses keep it.
            if (status == 0 || status == 1) {
                this.hasFix = false;
                if (LocationTracker.this.callback != null) {
                    if (LocationTracker.this.active && !"gps".equals(provider)) {
                    }
                }
            }
        }
    }
}
