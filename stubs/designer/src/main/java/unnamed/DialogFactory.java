// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import java.awt.Frame;

import com.zerog.ui.gui.iStandardDialog;

/** Makes the design application's standard dialogs. */
public class DialogFactory {
	public static iStandardDialog createStandardDialog(Frame owner, String title, String header, String message, int type) {
		return new iStandardDialog(owner, title, header, message);
	}
}
