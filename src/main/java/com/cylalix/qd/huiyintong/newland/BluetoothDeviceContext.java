/*
 * Holds one scanned Bluetooth device's display name and address. ifAddressExist checks addr
 * against this object's own list, which starts empty, and throws NullPointerException when addr is
 * null.
 */
package com.cylalix.qd.huiyintong.newland;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙设备上下文
 *
 */
public class BluetoothDeviceContext {
	/**
	 * 设备名称
	 */
	public String name = "";
	/**
	 * 设备地址
	 */
	public String address = "";
	
	private List<BluetoothDeviceContext> discoveredDevices = new ArrayList<BluetoothDeviceContext>();
	
	public BluetoothDeviceContext(String name, String address) {
		this.name = name;
		this.address = address;
	}
	
	public boolean ifAddressExist(String addr) {
		for (BluetoothDeviceContext devcie : discoveredDevices) {
			if (addr.equals(devcie.address)) {
				return true;
			}
		}
		return false;
	}
}
