/*
 * Mutable holder for the outcome of application selection and, when set, the candidate AIDs
 * offered; aids has only a setter, while result has both getter and setter.
 */
package com.landicorp.mpos.reader.model;

import java.util.List;

/**
 * 应用选择的结果
 */
public class MPosSelectApplicationResult {
	public enum SelectApplication {
		SELECT_COMPLETE, SELECT_MANUAL, IC_CARD_FALLBACK
	}

	private List<MPosCandidateAID> aids;
	private SelectApplication result;

	public void setAids(List<MPosCandidateAID> aids) {
		this.aids = aids;
	}

	public SelectApplication getResult() {
		return result;
	}

	public void setResult(SelectApplication result) {
		this.result = result;
	}
}
