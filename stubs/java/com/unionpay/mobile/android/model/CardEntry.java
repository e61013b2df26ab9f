package com.unionpay.mobile.android.model;

/** Stand-in for the UnionPay plug-in's CardEntry: a card row, its type (0 = shown with an icon) and title. */
public class CardEntry {

	private final int type;
	private final String title;

	public CardEntry(int type, String title) {
		this.type = type;
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}
}
