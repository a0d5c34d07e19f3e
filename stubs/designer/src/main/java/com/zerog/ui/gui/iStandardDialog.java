// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package com.zerog.ui.gui;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** A message with a default button (1) and a cancel button (2); the last one pressed is remembered. */
public class iStandardDialog extends JDialog {
	private final JButton defaultButton = new JButton("OK");
	private final JButton cancelButton = new JButton("Cancel");
	private int lastButtonPressed;

	public iStandardDialog(Frame owner, String title, String header, String message) {
		super(owner, title, true);
		JPanel text = new JPanel(new BorderLayout());
		text.add(new JLabel("<html><b>" + header + "</b></html>"), BorderLayout.NORTH);
		text.add(new JLabel("<html>" + message + "</html>"), BorderLayout.CENTER);
		getContentPane().add(text, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(defaultButton);
		buttons.add(cancelButton);
		cancelButton.setVisible(false);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		defaultButton.addActionListener(e -> close(1));
		cancelButton.addActionListener(e -> close(2));
		pack();
	}

	private void close(int button) {
		lastButtonPressed = button;
		setVisible(false);
	}

	public void setDefaultButtonLabel(String label) { defaultButton.setText(label); pack(); }
	public void setCancelButtonLabel(String label) { cancelButton.setText(label); pack(); }
	public void setCancelButtonVisible(boolean visible) { cancelButton.setVisible(visible); pack(); }
	public int getLastButtonPressed() { return lastButtonPressed; }
}
