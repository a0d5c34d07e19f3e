// STAND-IN for the installer runtime's panel proxy (the runtime is a host program that is not rebuilt).
package com.zerog.ia.api.pub;

/**
 * The proxy a custom screen gets: the same variables as the installer's.
 */
public class CustomCodePanelProxy extends InstallerProxy {

	CustomCodePanelProxy(InstallerProxy shared) {
		super(shared);
	}
}
