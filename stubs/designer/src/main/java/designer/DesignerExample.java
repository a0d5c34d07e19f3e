// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt:
// it does the application's part for the theme-settings screen and the project-open check, and no more.
package designer;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.zerog.ia.designer.jaxb.schema.Marshal_IAThemeConfig;
import com.zerog.ia.designer.jaxb.schema.Unmarshal_IAThemeConfig;
import com.zerog.ia.installer.Installer;
import com.zerog.ia.installer.actions.InstallFinishAction;
import com.zerog.ia.installer.actions.InstallPanelAction;
import com.zerog.ia.installer.actions.IntroAction;
import com.zerog.ia.installer.actions.LicenseAgrAction;
import com.zerog.ia.installer.actions.UninstallCompleteAction;
import com.zerog.ia.installer.actions.UninstallIntroAction;

import unnamed.DesignerDialog;
import unnamed.HelpSystemManager;
import unnamed.InstallFrameCustomSettingsPanel;
import unnamed.MsiExportMonitor;

/**
 * <pre>DesignerExample themes   opens the theme-settings screen over an example project
 * DesignerExample msi      fires "MsiBuildEnabled" at the project-open check and prints its answer</pre>
 * The themes are kept under the system property ia.home (default: the current folder), in themes/.
 */
public class DesignerExample {

	/** An example project: install and uninstall panels in each phase, each under the step label it belongs to. */
	public static Installer project() {
		Installer installer = new Installer("Example Installer");
		installer.getPreInstallActions().add(step(new IntroAction(), 0));
		installer.getPreInstallActions().add(step(new LicenseAgrAction(), 1));
		installer.getPreInstallActions().add(step(new InstallPanelAction("Choose Install Folder"), 2));
		installer.getPostInstallActions().add(step(new InstallFinishAction(), 3));
		installer.getPreUninstallActions().add(step(new UninstallIntroAction(), 0));
		installer.getPostUninstallActions().add(step(new UninstallCompleteAction(), 2));
		return installer;
	}

	private static InstallPanelAction step(InstallPanelAction action, int labelIndex) {
		action.setLabelIndex(labelIndex);
		return action;
	}

	/** Opens the screen in the application's customizer dialog; the default theme is made on first use. */
	public static DesignerDialog openThemeSettings(Installer installer) throws Exception {
		HelpSystemManager.getInstance().initialize();
		if (!new File(Unmarshal_IAThemeConfig.DEFAULT_THEME_LOCATION).isDirectory())
			Marshal_IAThemeConfig.saveIATheme(project(), new String[] { Unmarshal_IAThemeConfig.IA_THEMES_LOCATION, "defaultTheme" });
		JFrame main = new JFrame("Designer");
		DesignerDialog dialog = new DesignerDialog(main, "Customize Installer Frame", false);
		dialog.setContentPane(new InstallFrameCustomSettingsPanel(null, installer, dialog));
		dialog.pack();
		dialog.setVisible(true);
		return dialog;
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 1 && args[0].equals("themes")) {
			SwingUtilities.invokeAndWait(() -> {
				try {
					DesignerDialog dialog = openThemeSettings(project());
					dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
					dialog.addWindowListener(new WindowAdapter() {
						@Override
						public void windowClosed(WindowEvent e) {
							// the example ends with its dialog: its owner and the panel previews go too
							for (Window window : Window.getWindows())
								window.dispose();
						}
					});
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} else if (args.length == 1 && args[0].equals("msi")) {
			JFrame main = new JFrame("Designer");
			MsiExportMonitor monitor = new MsiExportMonitor(main);
			monitor.handleEvent("MsiBuildEnabled");
			System.out.println(monitor.isCancelled() ? "cancelled: " + monitor.getCancelMessage() : "opening the project");
			main.dispose();
		} else {
			System.out.println("usage: DesignerExample themes|msi");
		}
	}
}
