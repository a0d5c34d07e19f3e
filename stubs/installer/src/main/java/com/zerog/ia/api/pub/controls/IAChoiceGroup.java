// STAND-IN for the installer runtime's choice group control (the runtime is a host program that is not rebuilt).
package com.zerog.ia.api.pub.controls;

import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A column of check boxes; an item listener hears every box.
 */
public class IAChoiceGroup extends JPanel {

	private final List<ItemListener> listeners = new ArrayList<ItemListener>();

	public IAChoiceGroup(int rows, int columns, int type) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}

	public void addItem(String label, boolean selected, Object data) {
		JCheckBox box = new JCheckBox(label, selected);
		box.setBackground(getBackground());
		for (ItemListener l : listeners)
			box.addItemListener(l);
		add(box);
	}

	public void addItemListener(ItemListener listener) {
		listeners.add(listener);
		for (java.awt.Component c : getComponents())
			((JCheckBox) c).addItemListener(listener);
	}

	public void prepare() {
		for (java.awt.Component c : getComponents())
			c.setBackground(getBackground());
		revalidate();
	}
}
