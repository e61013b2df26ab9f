/*
 * Holds the inputs for loading a key; the two indices are boxed Byte, so null means never set, and
 * keyID cannot be reset to null once set because its setter takes a primitive.
 */
package com.landicorp.mpos.reader.model;

/**
 * 载入密钥的参数：主密钥索引、密钥号、密钥密文（含校验值）
 */
public class LoadKeyParameter {
	private byte[] key;
	private Byte keyID;
	private Byte masterKeyIndex;

	public byte[] getKey() {
		return key;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public Byte getKeyID() {
		return keyID;
	}

	public void setKeyID(byte keyID) {
		this.keyID = keyID;
	}

	public Byte getMasterKeyIndex() {
		return masterKeyIndex;
	}

	public void setMasterKeyIndex(Byte masterKeyIndex) {
		this.masterKeyIndex = masterKeyIndex;
	}
}
