package com.cylalix.privador.sdpapi;

/**
 * Settings of an SDPApi: the catalogue's name, where it and its icons are cached, whether to use only
 * the cache, the SP, city and merchant the catalogue is asked for, and the servers' base URLs.
 */
public class SdpBuilder {

	String businessName;
	String iconCacheName;
	boolean isOffline;
	boolean isSdcardCache;
	String sp;
	String city;
	String merchantID;
	String businessBaseUrl;
	String checkVerBaseUrl;

	public SdpBuilder setBusinessName(String businessName) {
		this.businessName = businessName;
		return this;
	}

	public SdpBuilder setIconCacheName(String iconCacheName) {
		this.iconCacheName = iconCacheName;
		return this;
	}

	public SdpBuilder setIsOffline(boolean isOffline) {
		this.isOffline = isOffline;
		return this;
	}

	public SdpBuilder setIsSdcardCache(boolean isSdcardCache) {
		this.isSdcardCache = isSdcardCache;
		return this;
	}

	public SdpBuilder setSP(String sp) {
		this.sp = sp;
		return this;
	}

	public SdpBuilder setCity(String city) {
		this.city = city;
		return this;
	}

	public SdpBuilder setMerchantID(String merchantID) {
		this.merchantID = merchantID;
		return this;
	}

	public SdpBuilder setBusinessBaseUrl(String businessBaseUrl) {
		this.businessBaseUrl = businessBaseUrl;
		return this;
	}

	public SdpBuilder setCheckVerBaseUrl(String checkVerBaseUrl) {
		this.checkVerBaseUrl = checkVerBaseUrl;
		return this;
	}
}
