// STAND-IN for the installer runtime's custom action base (the runtime is a host program that is not rebuilt).
package com.zerog.ia.api.pub;

/**
 * An action the installer runs. The runtime sets both proxies before it creates an action.
 */
public abstract class CustomCodeAction {

	protected static InstallerProxy installerProxy;
	protected static UninstallerProxy uninstallerProxy;

	public abstract void install(InstallerProxy proxy) throws InstallException;

	public abstract void uninstall(UninstallerProxy proxy) throws InstallException;

	public abstract String getInstallStatusMessage();

	public abstract String getUninstallStatusMessage();
}
