// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import javax.swing.JButton;
import javax.swing.JPanel;

/** The installer's Previous, Next and Cancel buttons. */
public class NavigationPanel extends JPanel {
	public static String doneLabel = "Done";
	private final JButton previous = new DesignerButton("Previous");
	private final JButton next = new DesignerButton("Next");
	private final JButton cancel = new DesignerButton("Cancel");

	public NavigationPanel() {
		add(cancel);
		add(previous);
		add(next);
	}

	public JButton getPreviousButton() { return previous; }
	public JButton getNextButton() { return next; }
	public JButton getCancelButton() { return cancel; }

	/** Uninstall mode names Next "Uninstall". */
	public void setInstallMode(boolean install) {
		if (!install && next.getText().equals("Next"))
			next.setText("Uninstall");
	}
}
