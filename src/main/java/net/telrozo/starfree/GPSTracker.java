/*
 * Keeps the latest device position from the network and GPS location providers and announces each
 * new fix by broadcast. The constructor calls getLocation at once. getLocation registers this
 * object for updates with each enabled provider and seeds the fix from their last known locations,
 * and onLocationChanged replaces that fix later. keep sets currentlocation, latitude and longitude
 * together, so the getters always read the same fix. stopUsingGPS ends the updates.
 */
package net.telrozo.starfree;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Listens to the GPS and network providers. Each fix is kept in currentlocation and announced
 * to the main view (locationchange) and to the map (locationonmapchange).
 */
public class GPSTracker implements LocationListener {

	// At most one update a minute, and only after 10 m of movement.
	private static final long MIN_TIME_BW_UPDATES = 60000;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;

	private final Context mContext;
	private LocationManager locationManager;
	/**
	 * Set only in getLocation, so it reflects the providers as they were at the last call, not
	 * whether a fix exists yet.
	 */
	private boolean canGetLocation;
	private double latitude;
	private double longitude;

	public Location currentlocation;

	public GPSTracker(Context context) {
		mContext = context;
		getLocation();
	}

	public Location getLocation() {
		locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// True when either provider is on; with only the network on it is still true.
		canGetLocation = isGPSEnabled || isNetworkEnabled;
		if (isNetworkEnabled) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
			// getLastKnownLocation can return null before any fix; keep then leaves the previous
			// value in place.
			keep(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		}
		// The GPS fix is the finer one, so it is taken last and wins.
		if (isGPSEnabled) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
			keep(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		}
		// Null on the first call when neither enabled provider had a last known location.
		return currentlocation;
	}

	private void keep(Location location) {
		if (location != null) {
			currentlocation = location;
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
	}

	/**
	 * Unregisters this listener from both providers in one call, after which onLocationChanged no
	 * longer runs.
	 */
	public void stopUsingGPS() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	public boolean canGetLocation() {
		return canGetLocation;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public void onLocationChanged(Location location) {
		keep(location);
		// The intents carry no extras, so a receiver has to read the fix from this object.
		mContext.sendBroadcast(new Intent("net.telrozo.starfree.broadcast.action.locationchange"));
		mContext.sendBroadcast(new Intent("net.telrozo.starfree.broadcast.action.locationonmapchange"));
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
