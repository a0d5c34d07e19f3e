package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * A <code>PropertySheetPanel</code> is a <code>PropertySheetObject</code>
 * which wraps a custom <code>JPanel</code> in addition to the label and name.
 * 
 */
public final class PropertySheetPanel extends PropertySheetObject
{

    private JPanel panel;

    /**
     * Creates a new instance of <code>PropertySheetPanel</code>.  This
     * object stores instances of <code>name</code>, <code>label</code> and a
     * <code>JPanel</code>.
     *
     * @param name Name of this panel field
     * @param label The display label for the panel
     * @param panel The custom panel to show
     */
    public PropertySheetPanel (String name, String label, JPanel panel){
        super(name, label, null);
        this.panel = panel;
    }

    public Component getTableCellRendererComponent(JTable table,
				 Object value,
				 boolean isSelected,
				 boolean hasFocus, 
				 int row, 
				 int vColIndex){
		// the row is known once the sheet has placed this entry
		if((super.row % 2) == 0){
            panel.setBackground(Color.lightGray);
        } 
        if(vColIndex == 1 && row == super.row) return panel;
		return null;
	}

	public Component getTableCellEditorComponent(JTable table,
				 Object value,
				 boolean isSelected, 
				 int row,
				 int column){
        if(column == 1 && row == super.row) return panel;
		return null;
	}

    @Override
    public JPanel getComponent(){
        return panel;
    }

    @Override
    public void setValue2(Object o) {
        throw new RuntimeException("setValue() should not be called on a custom panel object inside a property sheet");
    }

    @Override
    public Object getValue2() {
        throw new RuntimeException("getValue() should not be called on a custom panel object inside a property sheet");
    }

}
