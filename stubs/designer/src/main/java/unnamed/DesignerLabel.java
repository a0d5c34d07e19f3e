// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import javax.swing.JLabel;

public class DesignerLabel extends JLabel {
	public DesignerLabel(String text) {
		super(text);
	}
}
