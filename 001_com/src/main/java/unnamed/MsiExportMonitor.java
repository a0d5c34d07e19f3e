/*
 * Script monitor that reacts to the MSI-build event with a title, explanation and question dialog
 * and records whether the user cancelled.
 */
package unnamed;

import com.zerog.util.IAResourceBundle;

import java.awt.Frame;

/**
 * Asks the user whether to go on opening a project that is configured to build MSI installers.
 */
public class MsiExportMonitor implements ScriptMonitor {
	private Frame parentFrame;
	private boolean cancelled;

	/**
	 * The argument must be a Frame, or the cast throws ClassCastException.
	 */
	public MsiExportMonitor(Object o) {
		parentFrame = (Frame) o;
	}

	public void handleEvent(String check) {
		if (check.equals("MsiBuildEnabled")) {
			MsiExportDialog d = new MsiExportDialog(parentFrame, getResourceText("Title"), getResourceText("Explanation"), getResourceText("Question"));
			d.setCancelButtonVisible(true);
			d.setVisible(true);
			// Button 2 counts as cancel and any other button clears the flag, so the latest dialog
			// decides.
			cancelled = d.getLastButtonPressed() == 2;
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public String getCancelMessage() {
		return "User cancelled the opening of the project because it is configured to build MSI installers with InstallAnywhere .NET.";
	}

	private String getResourceText(String whichString) {
		return IAResourceBundle.getValue("Designer.ScriptMonitor.MsiExport." + whichString);
	}
}
