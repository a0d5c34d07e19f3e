// STAND-IN for the installer runtime's uninstall-time proxy (the runtime is a host program that is not rebuilt).
package com.zerog.ia.api.pub;

/**
 * The uninstaller's proxy: the same variables as the installer's.
 */
public class UninstallerProxy extends InstallerProxy {

	UninstallerProxy(InstallerProxy shared) {
		super(shared);
	}
}
