// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import javax.swing.JTable;

/** A property table; selecting a row tells the selection listeners. */
public class PropertyTable extends JTable {
	public PropertyTable(PropertyTableModel model) {
		super(model);
	}

	public void addSelectionListener(PropertySelectionListener listener) {
		getSelectionModel().addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting() && getSelectedRow() >= 0)
				listener.selectionChanged(((PropertyTableModel) getModel()).group.rows.get(getSelectedRow()));
		});
	}
}
