// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import java.awt.Frame;

import com.zerog.ui.gui.iStandardDialog;

/** A message for the user. */
public class MessageDialog extends iStandardDialog {
	public MessageDialog(Frame owner, String title, String header, String message) {
		super(owner, title, header, message);
	}
}
