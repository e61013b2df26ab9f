/*
 * Holds a device's name, identifier and channel, Bluetooth or audio, set once in the constructor;
 * only the identifier and the channel can be read back.
 */
package com.landicorp.robert.comm.api;

/**
 * 要打开的设备：名称、标识（蓝牙为 MAC 地址）、通信方式
 */
public class DeviceInfo {
	/** 通信方式 */
	public enum DevChannel {
		BLUETOOTH, AUDIO
	}

	private String name;
	private String identifier;
	private DevChannel devChannel;

	public DeviceInfo(String name, String identifier, DevChannel devChannel) {
		this.name = name;
		this.identifier = identifier;
		this.devChannel = devChannel;
	}

	public String getIdentifier() {
		return identifier;
	}

	public DevChannel getDevChannel() {
		return devChannel;
	}
}
