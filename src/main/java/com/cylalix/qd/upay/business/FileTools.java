package com.cylalix.qd.upay.business;

import com.cylalix.privador.sdpmanager.impls.ReadIcon;

public class FileTools {

	/** The cache file name of an icon URL: its folder's name, "_", its file name. */
	public static String getFileName(String url) {
		return ReadIcon.getFileName(url);
	}
}
