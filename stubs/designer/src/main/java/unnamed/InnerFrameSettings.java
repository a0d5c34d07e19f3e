// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import java.awt.Container;

import com.zerog.ia.installer.Installer;

/** The inner frame's settings: background color, font, progress bar color. */
public class InnerFrameSettings extends FrameSettings {
	public InnerFrameSettings(Installer installer, Container parent, InstallFrameCustomSettingsPanel panel) {
		super(installer, panel);
		row("innerframe.backgroundColor", "Background color", ifc::getInnerBackgroundColor, ifc::setInnerBackgroundColor);
		row("innerframe.fontName", "Font", ifc::getInnerFontName, ifc::setInnerFontName);
		row("innerframe.fontSize", "Font size", ifc::getInnerFontSize, v -> ifc.setInnerFontSize(Integer.parseInt(v.trim())));
		row("innerframe.progressBarColor", "Progress bar color", ifc::getProgressBarColor, ifc::setProgressBarColor);
	}
}
