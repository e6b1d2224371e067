// Stand-in for the Baidu location SDK's LocationClient. It hands on Android's LocationManager: the
// GPS (when the option opens it) and network providers give the fixes, Geocoder the address (when
// the option needs one). Listeners are called on the main thread. When no provider can be used the
// listeners get one BDLocation of type TypeServerError.
package com.baidu.location;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private LocationManager manager;
	private boolean started;

	private final LocationListener systemListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (isOneShot()) {
				stop();
			}
			deliver(location);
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
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public LocationClientOption getLocOption() {
		return option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean requested = false;
		Location last = null;
		String[] providers = option.isOpenGps() ? new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }
				: new String[] { LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			try {
				if (manager == null || !manager.isProviderEnabled(provider)) {
					continue;
				}
				manager.requestLocationUpdates(provider, Math.max(option.getScanSpan(), 0), 0, systemListener, Looper.getMainLooper());
				requested = true;
				Location l = manager.getLastKnownLocation(provider);
				if (l != null && (last == null || l.getTime() > last.getTime())) {
					last = l;
				}
			} catch (SecurityException e) {
			} catch (IllegalArgumentException e) {
			}
		}
		if (!requested) {
			started = false;
			post(new BDLocation());
		} else if (last != null) {
			if (isOneShot()) {
				stop();
			}
			deliver(last);
		}
	}

	public void stop() {
		started = false;
		if (manager != null) {
			manager.removeUpdates(systemListener);
		}
	}

	private boolean isOneShot() {
		return option.getScanSpan() < 1000;
	}

	private void deliver(final Location location) {
		final BDLocation bd = new BDLocation();
		bd.setLocType(LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? BDLocation.TypeGpsLocation
				: BDLocation.TypeNetWorkLocation);
		if (!option.isNeedAddress() || !Geocoder.isPresent()) {
			post(bd);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					List<Address> list = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (list != null && !list.isEmpty()) {
						Address a = list.get(0);
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
							sb.append(a.getAddressLine(i));
						}
						bd.setAddrStr(sb.toString());
					}
				} catch (IOException e) {
				} catch (IllegalArgumentException e) {
				}
				post(bd);
			}
		}.start();
	}

	private void post(final BDLocation location) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener l : listeners) {
					l.onReceiveLocation(location);
				}
			}
		});
	}
}
