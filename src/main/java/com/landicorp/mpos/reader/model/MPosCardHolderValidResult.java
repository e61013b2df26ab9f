/*
 * Reports how the cardholder was verified and whether it succeeded, as up to two one-byte TLVs.
 */
package com.landicorp.mpos.reader.model;

import com.landicorp.mpos.util.BERTLV;

import java.util.ArrayList;
import java.util.List;

/**
 * 持卡人验证结果：FF6C 验证方式（与 EMV 过程应答的编码相同），FF6D 验证结果
 */
public class MPosCardHolderValidResult {
	private CardHolderValidationStep step;
	private MPosEMVProcessResult.CardHolderAuthentication way;

	public void setStep(CardHolderValidationStep step) {
		this.step = step;
	}

	public void setWay(MPosEMVProcessResult.CardHolderAuthentication way) {
		this.way = way;
	}

	public List<BERTLV> toTLVs() {
		List<BERTLV> list = new ArrayList<BERTLV>();
		// Each tag is added only if its field is set, so an empty object gives an empty list; e.g.
		// ONLINE_PIN_AUTH with COMPLETE gives FF6C 01 and FF6D 00.
		if (way != null) {
			list.add(new BERTLV("FF6C", new byte[] { way.value() }));
		}
		if (step != null) {
			list.add(new BERTLV("FF6D", new byte[] { step.value() }));
		}
		return list;
	}
}
