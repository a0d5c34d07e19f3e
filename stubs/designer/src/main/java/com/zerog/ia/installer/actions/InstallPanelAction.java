// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package com.zerog.ia.installer.actions;

import unnamed.InstallPanel;

/** An action that shows an installer panel, under the step label it belongs to. */
public class InstallPanelAction {
	private final String visualName;
	private String installPhase = "";
	private int labelIndex;

	public InstallPanelAction(String visualName) {
		this.visualName = visualName;
	}

	public String getVisualName() { return visualName; }
	public String getVisualNameSelf() { return visualName; }
	public String getInstallPhase() { return installPhase; }
	public void setInstallPhase(String phase) { installPhase = phase; }
	public String getPreviewErrorMsg() { return "This panel has no preview."; }
	public Integer getLabelIndex() { return labelIndex; }
	public void setLabelIndex(int index) { labelIndex = index; }

	public InstallPanel getInstallPanel() {
		return new InstallPanel(visualName);
	}

	public InstallPanel getCustomCodeInstallPanel(InstallPanelAction action) {
		return new InstallPanel(action.getVisualName());
	}
}
