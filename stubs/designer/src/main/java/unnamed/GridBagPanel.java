// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/** A panel laid out by grid cells. */
public class GridBagPanel extends JPanel {
	public GridBagPanel() {
		super(new GridBagLayout());
	}

	public void add(Component c, int x, int y, int width, int height, int fill, Insets insets, int anchor, double weightX, double weightY) {
		add(c, new GridBagConstraints(x, y, width, height, weightX, weightY, anchor, fill, insets, 0, 0));
	}
}
