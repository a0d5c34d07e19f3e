// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package com.zerog.util;

/** The platform the design application runs on. */
public class ZGUtil {
	private static final String OS = System.getProperty("os.name").toLowerCase();
	public static final boolean WIN32 = OS.startsWith("windows");
	public static final boolean MACOSX = OS.startsWith("mac os x");
	public static final boolean MACOS = OS.startsWith("mac") && !MACOSX;
}
