/*
 * Builds a theme object tree from the project's InstallFrameConfigurator and writes it with JAXB.
 * saveIATheme stages everything in a <name>.saving folder: addDataOfIFC fills the tree and copies
 * the background image into the staged contents folder, and write marshals the tree there. The
 * staged folder then replaces the theme folder, and the configurator is pointed at it.
 * deleteFileOrDirectory is the recursive removal used here and by Unmarshal_IAThemeConfig's
 * import.
 */
package com.zerog.ia.designer.jaxb.schema;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import com.zerog.ia.designer.jaxb.ColorSettingsType;
import com.zerog.ia.designer.jaxb.FontSettingsType;
import com.zerog.ia.designer.jaxb.IAThemeConfigurationType;
import com.zerog.ia.designer.jaxb.InnerFrameBGColorSettingsType;
import com.zerog.ia.designer.jaxb.InnerInstallerConfigType;
import com.zerog.ia.designer.jaxb.InstallerStepsConfigType;
import com.zerog.ia.designer.jaxb.ObjectFactory;
import com.zerog.ia.designer.jaxb.OuterFrameBGImageSettingsType;
import com.zerog.ia.designer.jaxb.OuterInstallerConfigType;
import com.zerog.ia.designer.jaxb.ProgressBarConfigType;
import com.zerog.ia.installer.InstallFrameConfigurator;
import com.zerog.ia.installer.Installer;

/**
 * Writes the project's frame settings as a theme: the folder &lt;themes&gt;/&lt;name&gt; holds the theme file
 * &lt;name&gt;.ia_theme and the folder &lt;name&gt;_contents with the files the theme names.
 */
public class Marshal_IAThemeConfig {

	/**
	 * Unmarshal_IAThemeConfig shares these suffixes, cutting and re-adding them to map between a
	 * theme name and its files.
	 */
	static final String THEME_SUFFIX = ".ia_theme";
	static final String CONTENTS_SUFFIX = "_contents";

	private static ColorSettingsType color(ObjectFactory factory, String value) {
		ColorSettingsType color = factory.createColorSettingsType();
		color.setColor(value);
		return color;
	}

	/**
	 * Fills the theme from the project's frame settings. With a contents folder, the background image is copied
	 * there and the theme names it by its file name.
	 */
	public static void addDataOfIFC(Installer installer, String contentsDir, ObjectFactory factory, IAThemeConfigurationType theme) {
		InstallFrameConfigurator ifc = installer.getInstallFrameConfigurator();
		InnerInstallerConfigType inner = factory.createInnerInstallerConfigType();
		InnerFrameBGColorSettingsType background = factory.createInnerFrameBGColorSettingsType();
		// The flag is set to true regardless of the configurator, so a written theme always asks
		// for the inner background color.
		background.setUseBackgroundColor(true);
		background.setColorsettings(color(factory, ifc.getInnerBackgroundColor()));
		inner.setBackgroundcolorsettings(background);
		FontSettingsType font = factory.createFontSettingsType();
		font.setName(ifc.getInnerFontName());
		font.setSize(ifc.getInnerFontSize());
		inner.setFontsettings(font);
		ProgressBarConfigType progress = factory.createProgressBarConfigType();
		progress.setProgressBarColorSettings(color(factory, ifc.getProgressBarColor()));
		inner.setProgressBarConfig(progress);
		theme.setInnerinstallerconfig(inner);

		OuterInstallerConfigType outer = factory.createOuterInstallerConfigType();
		OuterFrameBGImageSettingsType image = factory.createOuterFrameBGImageSettingsType();
		// The path must not be null, since length() and new File use it. An empty string means no
		// image.
		String imagePath = ifc.getOuterBackgroundImage();
		image.setUseBackgroundImage(imagePath.length() > 0);
		image.setFilePath(imagePath);
		File imageFile = new File(imagePath);
		// The image is copied only when a contents folder is given and the path is an existing
		// regular file. Otherwise the theme keeps the path as given: an empty path stays empty,
		// with useBackgroundImage false.
		if (contentsDir != null && imageFile.isFile()) {
			try {
				Files.copy(imageFile.toPath(), new File(contentsDir, imageFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				// The path is set only after the copy succeeds, so after an IOException the theme
				// still holds the full original path.
				image.setFilePath(imageFile.getName());
			} catch (IOException e) {
				System.err.println("Error: " + e.getMessage());
			}
		}
		outer.setBackgroundimagesettings(image);
		OuterInstallerConfigType.InstallerSize size = factory.createOuterInstallerConfigTypeInstallerSize();
		size.setWidth(ifc.getInstallerWidth());
		size.setHeight(ifc.getInstallerHeight());
		outer.setInstallerSize(size);
		OuterInstallerConfigType.FrameLessWindow frameless = factory.createOuterInstallerConfigTypeFrameLessWindow();
		frameless.setUseFrameLess(ifc.isDisplayFramelessWindow());
		outer.setFrameLessWindow(frameless);
		theme.setOuterinstallerconfig(outer);

		InstallerStepsConfigType steps = factory.createInstallerStepsConfigType();
		// The flag is stored as the text "true" or "false", which updateTableValues turns back
		// with Boolean.parseBoolean.
		steps.setShowInstallerSteps(String.valueOf(ifc.isShowInstallerSteps()));
		InstallerStepsConfigType.InstallerStepsPanel panel = factory.createInstallerStepsConfigTypeInstallerStepsPanel();
		InstallerStepsConfigType.InstallerStepsPanel.Backgroundcolorsettings stepsColor = factory
				.createInstallerStepsConfigTypeInstallerStepsPanelBackgroundcolorsettings();
		stepsColor.setUseBackgroundColor(true);
		stepsColor.setColor(ifc.getStepsBackgroundColor());
		panel.setBackgroundcolorsettings(stepsColor);
		steps.setInstallerStepsPanel(panel);
		theme.setInstallerstepsconfig(steps);
	}

	/**
	 * Saves the project's frame settings as the theme named path[1] in the folder path[0], and makes it the
	 * project's current theme. The theme is written beside the old one first, so that a replaced theme keeps
	 * the files it takes from its old folder.
	 */
	public static void saveIATheme(Installer installer, String[] path) throws JAXBException {
		// path needs at least two entries, the themes folder and the name. For example, { "/t",
		// "dark" } gives /t/dark, staged as /t/dark.saving.
		File themeDir = new File(path[0], path[1]);
		File saving = new File(path[0], path[1] + ".saving");
		// Clears any staging folder left by an earlier save, so its files don't end up in this
		// theme.
		deleteFileOrDirectory(saving);
		new File(saving, path[1] + CONTENTS_SUFFIX).mkdirs();
		ObjectFactory factory = new ObjectFactory();
		IAThemeConfigurationType theme = factory.createIAThemeConfigurationType();
		addDataOfIFC(installer, new File(saving, path[1] + CONTENTS_SUFFIX).getPath(), factory, theme);
		write(theme, new File(saving, path[1] + THEME_SUFFIX));
		// The old folder goes only after the new theme file is written. A JAXBException from write
		// leaves the old theme in place.
		deleteFileOrDirectory(themeDir);
		saving.renameTo(themeDir);
		// After the rename the contents folder sits under themeDir, so the location is built from
		// themeDir rather than the staging path.
		File contents = new File(themeDir, path[1] + CONTENTS_SUFFIX);
		installer.getInstallFrameConfigurator().setIaCurrentThemeName(path[1]);
		// The location ends with a separator, the same form as DEFAULT_THEME_LOCATION and the
		// paths importIAThemeConfig records.
		installer.getInstallFrameConfigurator().setIaCurrentThemeLocation(contents.getPath() + File.separator);
	}

	static void write(IAThemeConfigurationType theme, File file) throws JAXBException {
		Marshaller marshaller = JAXBContext.newInstance(ObjectFactory.class).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		// The tree is wrapped in the factory's root element because IAThemeConfigurationType has
		// no @XmlRootElement.
		marshaller.marshal(new ObjectFactory().createIathemeconfiguaration(theme), file);
	}

	/** Deletes the file, or the folder with all it holds. */
	public static void deleteFileOrDirectory(File file) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		// Children go first because File.delete fails on a non-empty folder.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteFileOrDirectory(child);
		file.delete();
	}
}
