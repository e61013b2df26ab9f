package com.unionpay.mobile.android.global;

/** Stand-in for the UnionPay plug-in's UiConstants: row height and margin in pixels. */
public class UiConstants {
	public static int ITEM_HEIGHT = 96;
	public static int MARGIN = 16;
}
