/*
 * Collects the host's reply data for the card and emits only the parts that were set, in the order
 * 8A, 91, 71, 72. Values pass through as raw bytes with no length or format checks, and an object
 * with nothing set gives an empty list.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * 主机返回给卡片的数据：8A 授权响应码，91 发卡行认证数据，71/72 发卡行脚本
 */
public class MPosPBOCOnlineData {
	private byte[] authorizationRespCode;
	private byte[] issuerAuthentication;
	private byte[] script71;
	private byte[] script72;

	public void setAuthorizationRespCode(byte[] authorizationRespCode) {
		this.authorizationRespCode = authorizationRespCode;
	}

	public void setIssuerAuthentication(byte[] issuerAuthentication) {
		this.issuerAuthentication = issuerAuthentication;
	}

	public void setScript71(byte[] script71) {
		this.script71 = script71;
	}

	public void setScript72(byte[] script72) {
		this.script72 = script72;
	}

	public List<BERTLV> toTLVs() {
		List<BERTLV> list = new ArrayList<BERTLV>();
		if (authorizationRespCode != null) {
			list.add(new BERTLV("8A", authorizationRespCode));
		}
		if (issuerAuthentication != null) {
			list.add(new BERTLV("91", issuerAuthentication));
		}
		// The two script tags are independent, so either one, both or neither may be sent.
		if (script71 != null) {
			list.add(new BERTLV("71", script71));
		}
		if (script72 != null) {
			list.add(new BERTLV("72", script72));
		}
		return list;
	}
}
