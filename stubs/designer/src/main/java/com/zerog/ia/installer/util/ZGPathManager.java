// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package com.zerog.ia.installer.util;

import java.io.File;

/** Access paths: "$IA_HOME$" stands for the design application's home, the system property ia.home. */
public class ZGPathManager {
	private static final ZGPathManager INSTANCE = new ZGPathManager();
	private static final String IA_HOME = "$IA_HOME$";

	public static ZGPathManager getInstance() {
		return INSTANCE;
	}

	private String home() {
		return new File(System.getProperty("ia.home", System.getProperty("user.dir"))).getAbsolutePath();
	}

	public String getSubstitutedFilePath(String path) {
		return path == null ? null : path.replace(IA_HOME, home());
	}

	public String createPathBasedOnAccessPath(String path) {
		return path != null && path.startsWith(home()) ? IA_HOME + path.substring(home().length()) : path;
	}
}
