// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import java.awt.Container;

import com.zerog.ia.installer.Installer;

/** The outer frame's settings: background image, size, frameless window. */
public class OuterFrameSettings extends FrameSettings {
	public OuterFrameSettings(Installer installer, Container parent, InstallFrameCustomSettingsPanel panel) {
		super(installer, panel);
		row("outerframe.backgroundImage", "Background image", ifc::getOuterBackgroundImage, ifc::setOuterBackgroundImage);
		row("outerframe.width", "Width", ifc::getInstallerWidth, v -> ifc.setInstallerWidth(Integer.parseInt(v.trim())));
		row("outerframe.height", "Height", ifc::getInstallerHeight, v -> ifc.setInstallerHeight(Integer.parseInt(v.trim())));
		row("outerframe.frameless", "Frameless window", ifc::isDisplayFramelessWindow,
				v -> ifc.setDisplayFramelessWindow(Boolean.parseBoolean(v.trim())));
	}
}
