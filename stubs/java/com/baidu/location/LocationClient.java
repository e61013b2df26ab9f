package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Baidu location SDK's LocationClient: hands on to Android's LocationManager (network
 * provider, the battery-saving mode) and reports each fix it gives, with the Geocoder's address when the
 * option asks for one. Coordinates stay as the platform reports them.
 */
public class LocationClient {

	private static final String TAG = "LocationClient";

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private LocationListener platformListener;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		if (platformListener != null) {
			return;
		}
		platformListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				report(location);
			}
		};
		try {
			Location last = manager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// A scan span under 1000 ms makes Baidu's client locate only once, but here the span
			// is the platform's minimum time between updates, so 0 asks for fixes as often as the
			// network provider gives them.
			manager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, option.scanSpan, 0,
					platformListener, Looper.getMainLooper());
			if (last != null) {
				report(last);
			}
		} catch (RuntimeException e) {
			Log.e(TAG, "no location updates", e);
		}
	}

	public void stop() {
		if (platformListener != null) {
			manager().removeUpdates(platformListener);
			platformListener = null;
		}
	}

	private LocationManager manager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private void report(Location location) {
		String addrStr = null, province = null, city = null;
		if (option.isNeedAddress && Geocoder.isPresent()) {
			try {
				List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(),
						location.getLongitude(), 1);
				if (found != null && !found.isEmpty()) {
					Address address = found.get(0);
					addrStr = address.getAddressLine(0);
					province = address.getAdminArea();
					city = address.getLocality();
				}
			} catch (Exception e) {
				Log.e(TAG, "no address", e);
			}
		}
		BDLocation fix = new BDLocation(location.getLatitude(), location.getLongitude(),
				location.getAccuracy(), addrStr, province, city);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(fix);
		}
	}
}
