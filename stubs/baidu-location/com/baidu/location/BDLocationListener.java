// Stand-in for the Baidu location SDK's BDLocationListener. See LocationClient.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
