// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package com.zerog.ia.installer;

public class MaintModeConfiguration {
	private boolean maintModeSupportEnabled;

	public boolean isMaintModeSupportEnabled() { return maintModeSupportEnabled; }
}
