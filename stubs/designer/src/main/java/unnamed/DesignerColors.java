// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import java.awt.Color;

public class DesignerColors {
	public static Color getErrorColor() {
		return Color.RED;
	}
}
