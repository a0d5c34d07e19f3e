// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/** The preview of an installer panel: the steps on the left, the panel, the navigation buttons. */
public class PreviewFrame extends JFrame implements PreviewWindow {
	private final NavigationPanel navigation = new NavigationPanel();

	public PreviewFrame(String title, JPanel panel, Vector titles, int labelIndex) {
		super(title);
		JList<Object> steps = new JList<Object>(titles);
		if (labelIndex < titles.size())
			steps.setSelectedIndex(labelIndex);
		JPanel content = new JPanel(new BorderLayout());
		content.add(steps, BorderLayout.WEST);
		content.add(panel == null ? new JLabel(title) : panel, BorderLayout.CENTER);
		content.add(navigation, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
	}

	public NavigationPanel getNavigationPanel() {
		return navigation;
	}
}
