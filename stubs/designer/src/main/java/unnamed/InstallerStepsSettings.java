// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import java.awt.Container;

import com.zerog.ia.installer.Installer;

/** The steps panel's settings: shown or not, background color. */
public class InstallerStepsSettings extends FrameSettings {
	public InstallerStepsSettings(Installer installer, Container parent, InstallFrameCustomSettingsPanel panel) {
		super(installer, panel);
		row("steps.show", "Show installer steps", ifc::isShowInstallerSteps, v -> ifc.setShowInstallerSteps(Boolean.parseBoolean(v.trim())));
		row("steps.backgroundColor", "Background color", ifc::getStepsBackgroundColor, ifc::setStepsBackgroundColor);
	}
}
