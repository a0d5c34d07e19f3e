/*
 * Exercises the theme-settings dialog and the MSI export check as the designer shows them. Each
 * theme test starts from an emptied themes folder that then holds one saved theme, blue, which
 * uses the Serif inner font. It opens the settings dialog for a fresh project and finds widgets by
 * walking the component tree and matching button text. Clicks that open a modal dialog are queued
 * with invokeLater while the test thread polls for the dialog, since invokeAndWait would block
 * until the modal closed. An empty invokeAndWait afterwards lets queued event work finish before
 * the checks.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.zerog.ia.designer.jaxb.schema.Marshal_IAThemeConfig;
import com.zerog.ia.designer.jaxb.schema.Unmarshal_IAThemeConfig;
import com.zerog.ia.designer.util.InstallPanelsDialog;
import com.zerog.ia.installer.Installer;

import designer.DesignerExample;

/**
 * Jobs D1 and D2: the theme-settings screen and the project-open check, as the design application runs them.
 */
public class DesignerPiecesTest {

	/**
	 * Setup deletes this folder, so each test sees only the themes it saves itself.
	 */
	private static final File THEMES = new File(Unmarshal_IAThemeConfig.IA_THEMES_LOCATION);
	private Installer project;
	private DesignerDialog screen;
	private InstallFrameCustomSettingsPanel panel;

	@Before
	public void openScreen() throws Exception {
		Marshal_IAThemeConfig.deleteFileOrDirectory(THEMES);
		// This list is static, so it is cleared to keep one test's unsaved theme out of the next.
		InstallPanelsDialog.unsavedThemeConfigs.clear();
		Installer other = DesignerExample.project();
		// The Serif font marks blue's settings, so a later check can tell that blue was applied to
		// the project.
		other.getInstallFrameConfigurator().setInnerFontName("Serif");
		Marshal_IAThemeConfig.saveIATheme(other, new String[] { THEMES.getPath(), "blue" });
		project = DesignerExample.project();
		SwingUtilities.invokeAndWait(() -> {
			try {
				screen = DesignerExample.openThemeSettings(project);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// The dialog's content pane is the settings panel itself.
		panel = (InstallFrameCustomSettingsPanel) screen.getContentPane();
	}

	@After
	public void close() {
		// Disposing every window, including leftover modals and the frames the MSI test creates,
		// keeps windows from piling up across tests.
		for (Window w : Window.getWindows())
			w.dispose();
	}

	/**
	 * Descends into matches as well, so components of the requested type nested inside one another
	 * are all found.
	 */
	private static <T extends Component> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	private static AbstractButton button(Container c, String text) {
		for (AbstractButton b : find(c, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	/** Waits for the modal dialog a click opened, and hands it on. */
	private static JDialog dialogShowing(Class<? extends JDialog> type) throws Exception {
		// Tries up to 100 times at 50 ms, five seconds in all, and accepts only a showing modal
		// window of the type, so hidden or stale windows are skipped.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing() && ((JDialog) w).isModal())
					return (JDialog) w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog");
	}

	private List<Object> themes() {
		// Reads the combo model directly, so every entry is seen, not just the selected one.
		DefaultComboBoxModel<?> model = (DefaultComboBoxModel<?>) panel.getThemeCombo().getModel();
		List<Object> names = new ArrayList<Object>();
		for (int i = 0; i < model.getSize(); i++)
			names.add(model.getElementAt(i));
		return names;
	}

	@Test
	public void listsTheSavedThemes() {
		// The saved theme and the built-in default are listed in name order, and the default is
		// selected.
		assertEquals(List.of("blue", "defaultTheme"), themes());
		assertEquals("defaultTheme", panel.getThemeCombo().getSelectedString());
		assertTrue(SwingUtilities.isDescendingFrom(InstallFrameCustomSettingsPanel.getUninstallTable(panel), panel));
	}

	@Test
	public void savesTheCurrentSettingsAsANamedTheme() throws Exception {
		File image = new File(THEMES.getParentFile(), "bg.png");
		// A three-byte file is enough, since the theme only has to copy it.
		Files.write(image.toPath(), new byte[] { 1, 2, 3 });
		SwingUtilities.invokeAndWait(() -> {
			InstallFrameCustomSettingsPanel.getInstallerCombo(panel).setSelectedIndex(2);
			// Row 1 of the install table holds the width, and 800 reads back later as the
			// installer width; row 0 takes the background image path.
			InstallFrameCustomSettingsPanel.getInstallTable(panel).getModel().setValueAt("800", 1, 1);
		});
		SwingUtilities.invokeAndWait(() -> InstallFrameCustomSettingsPanel.getInstallTable(panel).getModel().setValueAt(image.getPath(), 0, 1));
		// Any edit switches the combo to the unsaved theme's name.
		assertEquals(InstallPanelsDialog.unsavedThemeName, panel.getThemeCombo().getSelectedString());
		// Uses invokeLater because the click opens a modal dialog that would block invokeAndWait.
		SwingUtilities.invokeLater(() -> button(panel, "Save Theme").doClick());
		JDialog save = dialogShowing(DesignerDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			find(save.getContentPane(), JFormattedTextField.class).get(0).setText("Wide");
			button(save.getContentPane(), "Save").doClick();
		});
		// An empty task waits until the event work queued by Save has run.
		SwingUtilities.invokeAndWait(() -> { });
		// The typed name Wide is stored in lower case, as wide.
		assertEquals(List.of("blue", "defaultTheme", "wide"), themes());
		File theme = new File(THEMES, "wide/wide.ia_theme");
		assertTrue(theme.isFile());
		assertTrue(new File(THEMES, "wide/wide_contents").isDirectory());
		Installer reread = DesignerExample.project();
		Unmarshal_IAThemeConfig.doUnmarshal(THEMES + "/wide/wide_contents/", reread);
		assertEquals(800, reread.getInstallFrameConfigurator().getInstallerWidth());
		File copied = new File(THEMES, "wide/wide_contents/bg.png");
		// The image path now points at the copy in the theme's contents folder, not at bg.png
		// beside the themes folder.
		assertEquals(copied.getPath(), reread.getInstallFrameConfigurator().getOuterBackgroundImage());
		// replaced with its image taken from its own folder, the theme keeps the image
		Marshal_IAThemeConfig.saveIATheme(reread, new String[] { THEMES.getPath(), "wide" });
		assertTrue(copied.isFile());
		Installer replaced = DesignerExample.project();
		Unmarshal_IAThemeConfig.doUnmarshal(THEMES + "/wide/wide_contents/", replaced);
		assertEquals(copied.getPath(), replaced.getInstallFrameConfigurator().getOuterBackgroundImage());
	}

	@Test
	public void deletesATheme() throws Exception {
		SwingUtilities.invokeAndWait(() -> panel.getThemeCombo().selectItem("blue"));
		SwingUtilities.invokeLater(() -> button(panel, "Delete Theme").doClick());
		// Delete asks for confirmation in a standard dialog before the folder is removed.
		JDialog confirm = dialogShowing(com.zerog.ui.gui.iStandardDialog.class);
		SwingUtilities.invokeAndWait(() -> button(confirm.getContentPane(), "Yes").doClick());
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(List.of("defaultTheme"), themes());
		assertFalse(new File(THEMES, "blue").exists());
	}

	@Test
	public void importsAThemeFile() throws Exception {
		File file = new File(THEMES.getParentFile(), "Green.ia_theme");
		// Green.ia_theme is a copy of blue's file placed outside the themes folder, under a
		// capitalised name.
		Files.copy(new File(THEMES, "blue/blue.ia_theme").toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// then the imported file again, from its own place in the themes folder: it stays as it is
		for (File imported : new File[] { file, new File(THEMES, "green/green.ia_theme") }) {
			SwingUtilities.invokeLater(() -> button(panel, "Import...").doClick());
			JDialog chooser = dialogShowing(JDialog.class);
			SwingUtilities.invokeAndWait(() -> {
				JFileChooser fc = find(chooser.getContentPane(), JFileChooser.class).get(0);
				fc.setSelectedFile(imported);
				fc.approveSelection();
			});
			// The theme is applied after the chooser closes, so the test polls up to 50 times at
			// 50 ms for the Serif font to reach the project.
			for (int i = 0; i < 50 && !"Serif".equals(project.getInstallFrameConfigurator().getInnerFontName()); i++)
				Thread.sleep(50);
			SwingUtilities.invokeAndWait(() -> { });
			// The imported theme is listed and stored under the lower-case name green.
			assertEquals(List.of("blue", "defaultTheme", "green"), themes());
			assertEquals("green", panel.getThemeCombo().getSelectedString());
			assertTrue(new File(THEMES, "green/green.ia_theme").isFile());
			assertEquals("Serif", project.getInstallFrameConfigurator().getInnerFontName());
		}
	}

	@Test
	public void msiCheckAsksAndReportsACancel() throws Exception {
		// Each answer gets a new monitor, and only Cancel must mark it cancelled.
		for (String answer : new String[] { "OK", "Cancel" }) {
			MsiExportMonitor monitor = new MsiExportMonitor(new JFrame());
			// The event is raised on a thread of its own, so the test thread stays free to answer
			// the modal question.
			Thread fired = new Thread(() -> monitor.handleEvent("MsiBuildEnabled"));
			fired.start();
			JDialog question = dialogShowing(MsiExportDialog.class);
			SwingUtilities.invokeAndWait(() -> button(question.getContentPane(), answer).doClick());
			// Waits at most five seconds for handleEvent to return after the answer.
			fired.join(5000);
			assertEquals(answer.equals("Cancel"), monitor.isCancelled());
		}
		MsiExportMonitor other = new MsiExportMonitor(new JFrame());
		// Any other event name asks nothing, since this call runs on the test thread without
		// blocking, and it leaves the monitor not cancelled.
		other.handleEvent("SomethingElse");
		assertFalse(other.isCancelled());
	}
}
