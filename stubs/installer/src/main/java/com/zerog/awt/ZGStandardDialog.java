// STAND-IN for the installer runtime's message dialog (the runtime is a host program that is not rebuilt).
package com.zerog.awt;

import java.awt.BorderLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A message with one button; the last button pressed is 1 once it is clicked.
 */
public class ZGStandardDialog extends JDialog {

	private final JButton button = new JButton();
	private int lastButtonPressed;

	public ZGStandardDialog(String message, String detail) {
		getContentPane().add(new JLabel(message), BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(button);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		button.addActionListener(e -> {
			lastButtonPressed = 1;
			setVisible(false);
		});
		pack();
	}

	public void setDefaultButtonLabel(String label) {
		button.setText(label);
		pack();
	}

	public int getLastButtonPressed() {
		return lastButtonPressed;
	}
}
