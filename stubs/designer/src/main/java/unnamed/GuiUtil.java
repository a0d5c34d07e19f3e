// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/** Window and image helpers. */
public class GuiUtil {
	public static Frame getFrame(Component c) {
		Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
		while (w != null && !(w instanceof Frame))
			w = w.getOwner();
		return (Frame) w;
	}

	public static void centerWindow(Window w) {
		w.setLocationRelativeTo(null);
	}

	/** An image from the class path; missing art is a blank placeholder. */
	public static Image loadImage(String resource) {
		URL url = GuiUtil.class.getClassLoader().getResource(resource);
		return url == null ? new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB) : Toolkit.getDefaultToolkit().getImage(url);
	}

	public static Image loadScaledImage(String file, Component observer, int width, int height) {
		return new ImageIcon(file).getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH);
	}
}
