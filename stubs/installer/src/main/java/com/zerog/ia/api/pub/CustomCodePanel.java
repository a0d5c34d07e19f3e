// STAND-IN for the installer runtime's custom screen base (the runtime is a host program that is not rebuilt).
package com.zerog.ia.api.pub;

import javax.swing.JPanel;

/**
 * A screen the installer shows. The runtime sets the proxy before it calls setupUI.
 */
public abstract class CustomCodePanel extends JPanel {

	protected CustomCodePanelProxy customCodePanelProxy;

	public abstract boolean setupUI(CustomCodePanelProxy panelProxy);

	public abstract boolean okToContinue();

	public abstract String getTitle();
}
