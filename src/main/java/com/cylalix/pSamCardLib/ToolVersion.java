/*
 * Holds one build identifier string as a public constant.
 */
package com.cylalix.pSamCardLib;

public class ToolVersion {
	public final static String TOOL_VERSION = "R3781";
}
