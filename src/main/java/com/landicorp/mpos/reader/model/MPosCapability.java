/*
 * Turns the capability bytes into three flags read from the low bits of the first byte; null or
 * empty input leaves all three false.
 */
package com.landicorp.mpos.reader.model;

/**
 * 设备能力（FF2F 的值）：第一个字节的位 0x01 磁条，0x02 IC，0x04 非接，与等卡的卡类型位相同
 */
public class MPosCapability {
	public boolean isSupportMagneticCard;
	public boolean isSupportICCard;
	public boolean isSupportRFCard;

	public MPosCapability(byte[] value) {
		if (value != null && value.length > 0) {
			// E.g. a first byte of 0x06 sets IC and contactless but not magnetic stripe.
			isSupportMagneticCard = (value[0] & 0x01) != 0;
			isSupportICCard = (value[0] & 0x02) != 0;
			isSupportRFCard = (value[0] & 0x04) != 0;
		}
	}
}
