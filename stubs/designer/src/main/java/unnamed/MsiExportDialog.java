// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import java.awt.Frame;

import com.zerog.ui.gui.iStandardDialog;

/** The question whether to go on opening a project that builds MSI installers. */
public class MsiExportDialog extends iStandardDialog {
	public MsiExportDialog(Frame owner, String title, String explanation, String question) {
		super(owner, title, explanation, question);
	}
}
