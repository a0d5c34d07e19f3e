// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package com.zerog.ia.installer.actions;

public class UninstallIntroAction extends InstallPanelAction {
	public UninstallIntroAction() {
		super("Uninstall Introduction");
	}
}
