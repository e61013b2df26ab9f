/*
 * Maps each validation outcome to the one byte that MPosCardHolderValidResult writes under FF6D.
 */
package com.landicorp.mpos.reader.model;

/**
 * 持卡人验证的结果
 */
public enum CardHolderValidationStep {
	COMPLETE((byte) 0x00), FAILED((byte) 0x01);

	private final byte value;

	CardHolderValidationStep(byte value) {
		this.value = value;
	}

	public byte value() {
		return value;
	}
}
