package com.cylalix.psamlib;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
