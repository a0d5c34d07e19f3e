// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package com.zerog.ia.installer.actions;

import unnamed.MinimalInstallPanel;

public class MinimalUIAction extends InstallPanelAction {
	public MinimalUIAction() {
		super("Minimal UI");
	}

	@Override
	public MinimalInstallPanel getInstallPanel() {
		return new MinimalInstallPanel(getVisualName());
	}
}
