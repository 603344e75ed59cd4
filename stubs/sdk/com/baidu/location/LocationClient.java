// Stand-in for the Baidu location SDK (com.baidu.location), which is not in the repository:
// only the members the app calls. Reports the device's last known position from Android's LocationManager.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private volatile LocationClientOption option = new LocationClientOption();
	private volatile boolean started;

	/** Reports the position on the main thread, then again every scan span while started. */
	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = currentLocation();
			for (BDLocationListener listener : listeners) {
				listener.onReceiveLocation(location);
			}
			if (started && option.getScanSpan() >= 1000) {
				mainHandler.postDelayed(this, option.getScanSpan());
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		mainHandler.post(report);
	}

	public void stop() {
		started = false;
		mainHandler.removeCallbacks(report);
	}

	/** The newest last known position of the gps and network providers, or null. */
	private BDLocation currentLocation() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location best = null;
		for (String provider : PROVIDERS) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				// no location permission: no position
			} catch (IllegalArgumentException e) {
				// provider not on this device
			}
		}
		if (best == null) {
			return null;
		}
		int type = LocationManager.GPS_PROVIDER.equals(best.getProvider())
				? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
		String addr = option.isNeedAddress() ? best.getLatitude() + "," + best.getLongitude() : null;
		return new BDLocation(best.getLatitude(), best.getLongitude(), type, addr);
	}
}
