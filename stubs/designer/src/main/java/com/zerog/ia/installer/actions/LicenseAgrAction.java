// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package com.zerog.ia.installer.actions;

public class LicenseAgrAction extends InstallPanelAction {
	public LicenseAgrAction() {
		super("License Agreement");
	}
}
