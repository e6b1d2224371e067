/*
 * Reads the accelerometer and classifies each reading as portrait or landscape. The listener is
 * called only when that class changes. Readings arrive only between registerListener and
 * unregisterListener. sensorStatus starts as PORTRAIT, so the first callback comes only when
 * landscape is detected.
 */
package com.landavia.westerndoctorservice.swipeView;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 重力感应器
 */
public class GravitySensor implements SensorEventListener {

	private SensorManager sensorManager;
	private Sensor sensor;
	private onGravitySensorListener listener;
	/**
	 * The last reported orientation, compared against each new reading.
	 */
	private GravitySensorStatus sensorStatus = GravitySensorStatus.PORTRAIT;

	public static interface onGravitySensorListener {
		void onChangeDone(GravitySensorStatus status);
	}

	public GravitySensor(Context mContext) {
		init(mContext);
	}

	private void init(Context mContext) {
		sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void unregisterListener() {
		sensorManager.unregisterListener(this);
	}
	
	public void registerListener() {
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Absolute values ignore sign, so tilting to either side gives the same result.
		float x = Math.abs(event.values[0]);
		float y = Math.abs(event.values[1]);
		float z = Math.abs(event.values[2]);
		GravitySensorStatus status = checkStatus(x, y, z);
		// Without a listener, sensorStatus is not updated either.
		if (!isNullListener() && !sensorStatus.equals(status)) {
			sensorStatus = status;
			listener.onChangeDone(sensorStatus);
		}
	}

	private GravitySensorStatus checkStatus(float x, float y, float z) {
		GravitySensorStatus status = sensorStatus;
		// When y < 5 and z > 5, the device lies roughly flat and the previous status is kept.
		// Otherwise x >= 5 means landscape. For example, x 9.5, y 1, z 1 gives LANDSCAPE, and x 1,
		// y 1, z 9.7 leaves the status unchanged.
		if (!(y < 5 && z > 5)) {
			if (x >= 5) {
				status = GravitySensorStatus.LANDSCAPE;
			} else {
				status = GravitySensorStatus.PORTRAIT;
			}
		}
		return status;
	}

	private boolean isNullListener() {
		return listener == null;
	}

	public void setListener(onGravitySensorListener listener) {
		this.listener = listener;
	}

	public static enum GravitySensorStatus {
		PORTRAIT(1), LANDSCAPE(2);
		private int intValue;

		private GravitySensorStatus(int intValue) {
			this.intValue = intValue;
		}

		/**
		 * This overload compares intValue, and the call at the change check uses it because the
		 * argument's static type is GravitySensorStatus.
		 */
		public boolean equals(GravitySensorStatus object) {
			return intValue == object.intValue;
		}

	}

}
