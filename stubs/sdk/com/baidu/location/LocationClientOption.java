// Stand-in for the Baidu location SDK (com.baidu.location), which is not in the repository:
// only the members the app calls. The request options of a LocationClient.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	private int scanSpan;
	private boolean isNeedAddress;

	/** Accepted; the stand-in always asks Android for its best last known position. */
	public void setLocationMode(LocationMode mode) {
	}

	/** Accepted; the stand-in reports Android's coordinates unconverted. */
	public void setCoorType(String coorType) {
	}

	/** Milliseconds between reports; below 1000 reports once. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	/** Accepted; the stand-in reports no direction. */
	public void setNeedDeviceDirect(boolean needDeviceDirect) {
	}

	int getScanSpan() {
		return scanSpan;
	}

	boolean isNeedAddress() {
		return isNeedAddress;
	}
}
