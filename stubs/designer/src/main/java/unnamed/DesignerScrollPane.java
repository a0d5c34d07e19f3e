// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import java.awt.Component;

import javax.swing.JScrollPane;

/** A scroll pane whose added component is its view. */
public class DesignerScrollPane extends JScrollPane {
	public DesignerScrollPane(int unitIncrement, int blockIncrement) {
		getVerticalScrollBar().setUnitIncrement(unitIncrement);
		getVerticalScrollBar().setBlockIncrement(blockIncrement);
	}

	@Override
	public Component add(Component view) {
		setViewportView(view);
		return view;
	}
}
