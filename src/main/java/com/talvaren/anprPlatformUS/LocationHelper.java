package com.talvaren.anprPlatformUS;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

/**
 * Keeps the provider's last known fix fresh so callers can poll for a recent location.
 */
class LocationHelper {
	private int locationUpdateTimeout = 5000;
	private LocationManager locationMgr;
	private LocationListener locationListener;
	protected String providerName;

	/**
	 * Creates the location helper.
	 * @param locationMgr the location manager to use to determine location updates
	 * @param criteria the criteria to use to determine location updates
	 * @param locUpdate the maximum age in milliseconds of a last known location that is still accepted
	 */
	public LocationHelper(LocationManager locationMgr, Criteria criteria, int locUpdate) {
		this.locationMgr = locationMgr;
		locationListener = new LocationListenerImpl();
		locationUpdateTimeout = locUpdate;

		// Only enabled providers are considered; null means no listening until getCurrentLocation
		// finds one.
		providerName = locationMgr.getBestProvider(criteria, true);

		// start listening for location updates immediately
		if (providerName != null) listenForLocation(providerName);
	}

	public Location getCurrentLocation(Criteria criteria) {
		Location loc = null;
		try {
			if (providerName == null) providerName = locationMgr.getBestProvider(criteria, true);

			if (providerName != null) {
				loc = locationMgr.getLastKnownLocation(providerName);
			}

			// a missing or stale location triggers a new request and is not returned
			if (loc == null || (loc.getTime() < System.currentTimeMillis() - locationUpdateTimeout)) {
				listenForLocation(providerName);
				loc = null;
			}
		} catch (Exception e) {
			// Any failure, such as missing location permission, returns null.
			loc = null;
		}
		return loc;
	}

	private void listenForLocation(String providerName) {
		// Zero time and distance ask for every update; the listener ignores them, they only
		// refresh the last known location.
		if (providerName != null) locationMgr.requestLocationUpdates(providerName, 0L, 0.0F, locationListener);
	}

	void endListenForLocation(Location loc) {
		locationMgr.removeUpdates(locationListener);
	}

	/**
	 * Stops location updates when the provider goes out of service or is disabled.
	 */
	private class LocationListenerImpl implements LocationListener {
		public void onLocationChanged(Location loc) {}

		public void onProviderDisabled(String provider) {
			endListenForLocation(null);
		}

		public void onProviderEnabled(String provider) {}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Only OUT_OF_SERVICE stops updates; other statuses keep listening.
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				endListenForLocation(null);
			}
		}
	}
}
