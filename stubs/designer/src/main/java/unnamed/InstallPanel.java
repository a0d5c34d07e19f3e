// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import javax.swing.JLabel;
import javax.swing.JPanel;

/** An installer panel, as the preview shows it: its name. */
public class InstallPanel extends JPanel {
	public InstallPanel(String name) {
		add(new JLabel(name));
	}
}
