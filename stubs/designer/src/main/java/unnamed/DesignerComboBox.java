// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/** A combo box that selects items by value; adding an item selects nothing. */
public class DesignerComboBox extends JComboBox<Object> {
	public DesignerComboBox() {
		super(new DefaultComboBoxModel<Object>() {
			@Override
			public void addElement(Object item) {
				insertElementAt(item, getSize());
			}
		});
	}

	/** Selects the item if the list has it. */
	public void selectItem(Object item) {
		if (((DefaultComboBoxModel<Object>) getModel()).getIndexOf(item) != -1)
			setSelectedItem(item);
	}

	public String getSelectedString() {
		return getSelectedItem() == null ? null : getSelectedItem().toString();
	}
}
