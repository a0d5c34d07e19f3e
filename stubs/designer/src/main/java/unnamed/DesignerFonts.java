// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import java.awt.Font;

public class DesignerFonts {
	public static final Font LABEL_FONT = new Font("Dialog", Font.PLAIN, 12);
	public static final Font DIALOG_FONT = new Font("Dialog", Font.PLAIN, 12);
}
