/*
 * Wraps the Baidu LocationClient. The default option (GPS, address, one fix per start) is applied
 * when the service is built. Listeners are registered on the client, and start/stop are guarded so
 * that repeated calls do nothing. Changing the option stops a running client, so a new fix needs
 * another start().
 */
package com.landavia.westerndoctorservice.BaiduService;

import android.content.Context;

import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 定位服务：应用里只建一个（LandaviaApplication.locationService），各界面注册监听后 start/stop。
 */
public class LocationService {
	private LocationClient client;
	private LocationClientOption defaultOption;

	public LocationService(Context context) {
		client = new LocationClient(context);
		// Until setLocationOption is called, the client uses the default option.
		client.setLocOption(getDefaultLocationClientOption());
	}

	public boolean registerListener(BDLocationListener listener) {
		if (listener == null) {
			// A null listener is refused with false instead of being passed to the client.
			return false;
		}
		client.registerLocationListener(listener);
		return true;
	}

	public void unregisterListener(BDLocationListener listener) {
		if (listener != null) {
			client.unRegisterLocationListener(listener);
		}
	}

	/**
	 * A running client is stopped first; the new option applies from the next start().
	 */
	public boolean setLocationOption(LocationClientOption option) {
		if (option == null) {
			return false;
		}
		// The client is stopped so the new option takes effect on the next start().
		if (client.isStarted()) {
			client.stop();
		}
		client.setLocOption(option);
		return true;
	}

	/** 当前使用的定位参数 */
	public LocationClientOption getOption() {
		return client.getLocOption();
	}

	/** 默认定位参数：打开GPS，要地址，每次 start 定位一次 */
	public LocationClientOption getDefaultLocationClientOption() {
		// Built once and then cached. The same object comes back on every call, so a caller that
		// changes it changes the default.
		if (defaultOption == null) {
			defaultOption = new LocationClientOption();
			defaultOption.setOpenGps(true);
			defaultOption.setIsNeedAddress(true);
			defaultOption.setScanSpan(0);
		}
		return defaultOption;
	}

	public void start() {
		// Calling start() on a client that is already running does nothing, so screens may call it
		// freely.
		if (!client.isStarted()) {
			client.start();
		}
	}

	public void stop() {
		if (client.isStarted()) {
			client.stop();
		}
	}
}
