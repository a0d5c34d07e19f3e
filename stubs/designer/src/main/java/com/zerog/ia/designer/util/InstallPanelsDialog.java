// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package com.zerog.ia.designer.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import com.zerog.ia.designer.jaxb.IAThemeConfigurationType;
import com.zerog.ia.installer.InstallFrameConfigurator;
import com.zerog.ia.installer.Installer;

import unnamed.DesignerDialog;
import unnamed.InstallPanel;
import unnamed.MinimalInstallPanel;
import unnamed.PreviewFrame;
import unnamed.PreviewWindow;

/** The panel previews, and the theme being edited but not saved yet. */
public class InstallPanelsDialog {
	public static String unsavedThemeName = "unsavedTheme";
	public static Map<String, IAThemeConfigurationType> unsavedThemeConfigs = new HashMap<String, IAThemeConfigurationType>();
	public static boolean previewActive;

	public static PreviewWindow createPanelPreview(Installer installer, DesignerDialog owner, String title, InstallFrameConfigurator ifc,
			InstallPanel panel, String panelImagePath, Vector titles, int labelIndex, String installerTitle, Object selected) {
		return new PreviewFrame(installerTitle + " - " + title, panel, titles, labelIndex);
	}

	public static PreviewWindow createMinimalUIPreview(Installer installer, DesignerDialog owner, String title, InstallFrameConfigurator ifc,
			MinimalInstallPanel panel, String panelImagePath, Vector titles, int labelIndex, boolean minimal, String installerTitle,
			Object selected) {
		return new PreviewFrame(installerTitle + " - " + title, panel, new Vector(), 0);
	}
}
