// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package com.zerog.ia.installer;

import java.util.Vector;

import com.zerog.ia.designer.PropertyChangeManager;
import com.zerog.ia.installer.actions.InstallPanelAction;

/** A project: its install and uninstall actions by phase, its frame configurator and its settings. */
public class Installer {
	private final Vector preInstall = new Vector(), postInstall = new Vector(), preUninstall = new Vector(), postUninstall = new Vector();
	private final InstallFrameConfigurator frameConfigurator = new InstallFrameConfigurator();
	private final MaintModeConfiguration maintModeConfigs = new MaintModeConfiguration();
	private final InstallerInfoData info;
	private final PropertyChangeManager propertyChangeManager = new PropertyChangeManager();

	public Installer(String title) {
		info = new InstallerInfoData(title);
	}

	public Vector getPreInstallActions() { return preInstall; }
	public Vector getPostInstallActions() { return postInstall; }
	public Vector getPreUninstallActions() { return preUninstall; }
	public Vector getPostUninstallActions() { return postUninstall; }
	public InstallFrameConfigurator getInstallFrameConfigurator() { return frameConfigurator; }
	public MaintModeConfiguration getMaintModeConfigs() { return maintModeConfigs; }
	public InstallerInfoData getInstallerInfoData() { return info; }
	public Object getPropertyChangeManager() { return propertyChangeManager; }
	public String getPanelImagePath() { return ""; }
	public String getPanelImageName() { return ""; }
	public String getInstallerIconImagePath() { return null; }
	public String getInstallerIconImageName() { return null; }

	/** The step labels of the install panels, in order. */
	public Vector getOrderedInstallLabels() {
		Vector labels = new Vector();
		for (Vector phase : new Vector[] { preInstall, postInstall })
			for (Object action : phase)
				if (action instanceof InstallPanelAction)
					labels.add(((InstallPanelAction) action).getVisualName());
		return labels;
	}
}
