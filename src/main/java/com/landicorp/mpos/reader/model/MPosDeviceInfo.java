/*
 * A plain mutable record with public fields and no logic; any field the filling code does not set
 * stays null.
 */
package com.landicorp.mpos.reader.model;

/**
 * 设备信息，字段由设备信息应答的各标签填入
 */
public class MPosDeviceInfo {
	public String deviceSN;
	public String clientSN;
	public String pinpadSN;
	public String hardwareSN;
	public String ksn;
	public String hardwareVer;
	public String bootSoftVer;
	public String ctrlSoftVer;
	public String userSoftVer;
	public String filesysSoftVer;
	public String electPercent;
	public byte[] emvParamVersion;
	public byte[] publicKeyVersion;
	/**
	 * Boxed, so an absent manufacturer code stays null instead of reading as 0.
	 */
	public Byte manufacturerCode;
	public MPosCapability capability;
}
