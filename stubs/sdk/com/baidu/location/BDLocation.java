// Stand-in for the Baidu location SDK (com.baidu.location), which is not in the repository:
// only the members the app calls. A position taken from Android's LocationManager.
package com.baidu.location;

public class BDLocation {

	/** Baidu's result codes: 61 = GPS fix, 161 = network fix. */
	static final int TypeGpsLocation = 61;
	static final int TypeNetWorkLocation = 161;

	private final double latitude;
	private final double longitude;
	private final int locType;
	private final String addrStr;

	BDLocation(double latitude, double longitude, int locType, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.locType = locType;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getLocType() {
		return locType;
	}

	/** No geocoding here: the coordinates as text, or null when no address was asked for. */
	public String getAddrStr() {
		return addrStr;
	}
}
