// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import javax.swing.JButton;

public class DesignerButton extends JButton {
	public DesignerButton(String text) {
		super(text);
	}
}
