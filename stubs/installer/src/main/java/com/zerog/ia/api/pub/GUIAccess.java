// STAND-IN for the installer runtime's window service (the runtime is a host program that is not rebuilt).
package com.zerog.ia.api.pub;

/**
 * The installer window's buttons, as far as custom code sets them.
 */
public interface GUIAccess {

	void setNextButtonEnabled(boolean enabled);
}
