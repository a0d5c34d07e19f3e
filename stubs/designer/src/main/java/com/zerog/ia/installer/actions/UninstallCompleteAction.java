// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package com.zerog.ia.installer.actions;

public class UninstallCompleteAction extends InstallPanelAction {
	public UninstallCompleteAction() {
		super("Uninstall Complete");
	}
}
