// Stand-in for the Baidu location SDK's LocationClientOption: how LocationClient asks Android's
// LocationManager for fixes.
package com.baidu.location;

public class LocationClientOption {
	private int scanSpan;
	private boolean openGps;
	private boolean needAddress;

	/** Milliseconds between fixes; below 1000 one fix is delivered per start. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public int getScanSpan() {
		return scanSpan;
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public boolean isOpenGps() {
		return openGps;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public boolean isNeedAddress() {
		return needAddress;
	}
}
