// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import java.awt.Frame;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

public class DesignerDialog extends JDialog {
	public DesignerDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
	}

	/** Escape closes the dialog. */
	public void setCloseOnEscape(boolean close) {
		if (close)
			getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
					JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
}
