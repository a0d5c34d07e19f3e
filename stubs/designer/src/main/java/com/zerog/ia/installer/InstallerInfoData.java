// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package com.zerog.ia.installer;

public class InstallerInfoData {
	private final String installerTitle;

	InstallerInfoData(String installerTitle) {
		this.installerTitle = installerTitle;
	}

	public String getInstallerTitle() { return installerTitle; }
}
