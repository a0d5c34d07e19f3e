// STAND-IN for the installer runtime's custom-error log (the runtime is a host program that is not rebuilt).
package com.zerog.ia.api.pub;

import java.io.PrintStream;

/**
 * Collects a description, a remedy, messages and errors, and writes them to the install log on log().
 */
public class CustomError {

	private final PrintStream log;
	private String description = "";
	private String remedy = "";
	private final StringBuilder entries = new StringBuilder();

	CustomError(PrintStream log) {
		this.log = log;
	}

	public void setLogDescription(String text) {
		description = text;
	}

	public void setRemedialText(String text) {
		remedy = text;
	}

	public void appendMessage(String text) {
		entries.append("  ").append(text).append(System.lineSeparator());
	}

	public void appendError(String text, int severity) {
		entries.append("  error ").append(severity).append(": ").append(text).append(System.lineSeparator());
	}

	public void log() {
		if (description.isEmpty() && remedy.isEmpty() && entries.length() == 0)
			return;
		log.println("[log] " + description + (remedy.isEmpty() ? "" : " (" + remedy + ")"));
		log.print(entries);
		description = "";
		remedy = "";
		entries.setLength(0);
	}
}
