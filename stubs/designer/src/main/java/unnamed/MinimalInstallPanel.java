// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

/** The panel of a minimal-UI installer. */
public class MinimalInstallPanel extends InstallPanel {
	public MinimalInstallPanel(String name) {
		super(name);
	}
}
