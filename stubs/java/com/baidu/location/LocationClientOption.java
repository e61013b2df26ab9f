package com.baidu.location;

/** Stand-in for Baidu location SDK's LocationClientOption: how often a LocationClient reports, and whether with an address. */
public class LocationClientOption {

	public enum LocationMode {
		Battery_Saving
	}

	String coorType;
	boolean isNeedAddress;
	LocationMode locationMode = LocationMode.Battery_Saving;
	int scanSpan;

	public void setCoorType(String coorType) {
		// The coordinate type is stored but never read here, so fixes keep the platform's WGS-84
		// values; in Baidu's SDK, "gcj02" or "bd09ll" converts the coordinates it returns.
		this.coorType = coorType;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	public void setLocationMode(LocationMode mode) {
		this.locationMode = mode;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
