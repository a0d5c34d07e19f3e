/*
 * Maps theme files back into the project's InstallFrameConfigurator. doUnmarshal finds the theme
 * file beside a contents folder, read parses it, and updateTableValues copies each present section
 * into the configurator. importIAThemeConfig checks a chosen file by parsing it, copies it and its
 * sibling contents folder under IA_THEMES_LOCATION, records the location in the caller's map, and
 * lists and selects the name.
 */
package com.zerog.ia.designer.jaxb.schema;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

import com.zerog.ia.designer.jaxb.IAThemeConfigurationType;
import com.zerog.ia.designer.jaxb.ObjectFactory;
import com.zerog.ia.installer.InstallFrameConfigurator;
import com.zerog.ia.installer.Installer;
import com.zerog.ia.installer.util.ZGPathManager;

import unnamed.DesignerComboBox;

/**
 * Reads themes into the project's frame settings, and imports theme files into the themes folder.
 */
public class Unmarshal_IAThemeConfig {

	/**
	 * Computed once when the class loads, from the $IA_HOME$ substitution at that moment.
	 */
	public static final String IA_THEMES_LOCATION = ZGPathManager.getInstance().getSubstitutedFilePath("$IA_HOME$") + File.separator
			+ "themes";
	public static final String DEFAULT_THEME_LOCATION = IA_THEMES_LOCATION + File.separator + "defaultTheme" + File.separator
			+ "defaultTheme" + Marshal_IAThemeConfig.CONTENTS_SUFFIX + File.separator;

	static IAThemeConfigurationType read(File themeFile) throws JAXBException {
		// The declared-type unmarshal is needed because the type has no root-element annotation,
		// and the element name in the file is not checked.
		JAXBElement<IAThemeConfigurationType> root = JAXBContext.newInstance(ObjectFactory.class).createUnmarshaller()
				.unmarshal(new StreamSource(themeFile), IAThemeConfigurationType.class);
		return root.getValue();
	}

	/** The theme file beside a theme's contents folder. */
	private static File themeFile(String contentsDir) {
		// contentsDir must have a parent folder, and the theme name comes from that parent. For
		// example, /t/dark/dark_contents/ gives /t/dark/dark.ia_theme.
		File contents = new File(contentsDir);
		String name = contents.getParentFile().getName();
		return new File(contents.getParentFile(), name + Marshal_IAThemeConfig.THEME_SUFFIX);
	}

	/** Reads the theme whose contents folder is given into the project's frame settings. */
	public static void doUnmarshal(String contentsDir, Installer installer) {
		try {
			updateTableValues(contentsDir, installer, read(themeFile(contentsDir)));
		} catch (JAXBException e) {
			System.err.println("Error: cannot read the theme at " + contentsDir + ": " + e);
		}
	}

	/** Sets the project's frame settings from the theme; an image the theme names by file name is in its contents folder. */
	public static void updateTableValues(String contentsDir, Installer installer, IAThemeConfigurationType theme) {
		InstallFrameConfigurator ifc = installer.getInstallFrameConfigurator();
		// A section missing from the theme leaves the matching configurator settings unchanged.
		if (theme.getInnerinstallerconfig() != null) {
			ifc.setInnerBackgroundColor(theme.getInnerinstallerconfig().getBackgroundcolorsettings().getColorsettings().getColor());
			ifc.setInnerFontName(theme.getInnerinstallerconfig().getFontsettings().getName());
			ifc.setInnerFontSize(theme.getInnerinstallerconfig().getFontsettings().getSize());
			ifc.setProgressBarColor(theme.getInnerinstallerconfig().getProgressBarConfig().getProgressBarColorSettings().getColor());
		}
		if (theme.getOuterinstallerconfig() != null) {
			String image = theme.getOuterinstallerconfig().getBackgroundimagesettings().getFilePath();
			// A file name found in the contents folder becomes its full path there: "bg.png" gives
			// /t/dark/dark_contents/bg.png. A path not found there is kept as written.
			if (contentsDir != null && image != null && new File(contentsDir, image).isFile())
				image = new File(contentsDir, image).getPath();
			// No path becomes "", the value addDataOfIFC treats as no image.
			ifc.setOuterBackgroundImage(image == null ? "" : image);
			ifc.setInstallerWidth(theme.getOuterinstallerconfig().getInstallerSize().getWidth());
			ifc.setInstallerHeight(theme.getOuterinstallerconfig().getInstallerSize().getHeight());
			ifc.setDisplayFramelessWindow(theme.getOuterinstallerconfig().getFrameLessWindow().isUseFrameLess());
		}
		if (theme.getInstallerstepsconfig() != null) {
			ifc.setShowInstallerSteps(Boolean.parseBoolean(theme.getInstallerstepsconfig().getShowInstallerSteps()));
			ifc.setStepsBackgroundColor(theme.getInstallerstepsconfig().getInstallerStepsPanel().getBackgroundcolorsettings().getColor());
		}
	}

	/**
	 * Imports a theme file: it becomes the theme of its file name in the themes folder (with the contents folder
	 * beside it, if there is one), is listed, and is selected.
	 */
	public static void importIAThemeConfig(DesignerComboBox combo, Map themeLocations, String filePath, Installer installer) {
		File source = new File(filePath);
		// The name is lower-cased and the suffix length cut from the end without checking the
		// extension, so Dark.IA_THEME gives dark.
		String name = source.getName().toLowerCase();
		name = name.substring(0, name.length() - Marshal_IAThemeConfig.THEME_SUFFIX.length());
		try {
			// The file is parsed only so that an unreadable theme is rejected before anything on
			// disk is removed. The result is discarded.
			read(source);
			File themeDir = new File(IA_THEMES_LOCATION, name);
			File contents = new File(themeDir, name + Marshal_IAThemeConfig.CONTENTS_SUFFIX);
			File themeFile = new File(themeDir, name + Marshal_IAThemeConfig.THEME_SUFFIX);
			// a file that already is that theme stays as it is
			if (!themeFile.getCanonicalFile().equals(source.getCanonicalFile())) {
				// An existing theme of this name is removed whole, so no files from its old
				// contents folder survive.
				Marshal_IAThemeConfig.deleteFileOrDirectory(themeDir);
				contents.mkdirs();
				Files.copy(source.toPath(), themeFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				// The sibling contents folder is found from the original file name, not the
				// lower-cased one. If it is missing, listFiles gives null and nothing is copied.
				// Subfolders are skipped.
				File[] files = new File(source.getParentFile(), source.getName().substring(0, source.getName().length()
						- Marshal_IAThemeConfig.THEME_SUFFIX.length()) + Marshal_IAThemeConfig.CONTENTS_SUFFIX).listFiles();
				if (files != null)
					for (File f : files)
						if (f.isFile())
							Files.copy(f.toPath(), new File(contents, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// The location is recorded even when the file was already in place, so re-importing an
			// installed theme just lists and selects it.
			themeLocations.put(name, contents.getPath() + File.separator);
			DefaultComboBoxModel model = (DefaultComboBoxModel) combo.getModel();
			if (model.getIndexOf(name) == -1) {
				int index = 0;
				// Inserts before the first entry that sorts after the name, keeping a sorted list
				// sorted. With a and c listed, b goes at index 1.
				while (index < model.getSize() && model.getElementAt(index).toString().compareTo(name) <= 0)
					index++;
				model.insertElementAt(name, index);
			}
			combo.selectItem(name);
		} catch (JAXBException | IOException e) {
			System.err.println("Error: cannot import the theme " + filePath + ": " + e);
		}
	}
}
