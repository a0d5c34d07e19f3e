// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import javax.swing.table.AbstractTableModel;

/** A property group as a table: the labels, and the values, which can be edited; it tells its view when they change. */
public class PropertyTableModel extends AbstractTableModel {
	final PropertyGroup group;

	public PropertyTableModel(PropertyGroup group) {
		this.group = group;
		group.listeners.add(() -> fireTableRowsUpdated(0, getRowCount() - 1));
	}

	public int getRowCount() { return group.rows.size(); }
	public int getColumnCount() { return 2; }

	public Object getValueAt(int row, int column) {
		PropertyRow r = group.rows.get(row);
		return column == 0 ? r.getLabel() : r.getValue();
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return column == 1;
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		group.rows.get(row).setValue(String.valueOf(value));
		fireTableCellUpdated(row, column);
	}

	@Override
	public String getColumnName(int column) {
		return column == 0 ? "Property" : "Value";
	}
}
