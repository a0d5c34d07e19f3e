/*
 * A property sheet entry that shows its panel only in column 1 of the row held in the inherited
 * row field; the panel may be null, as for the header node. It carries no value: setValue2 ignores
 * its argument and getValue2 returns null.
 */
package unnamed;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;

public class PropertySheetNode extends PropertySheetObject
{


	private JPanel panel;

	public PropertySheetNode(String name, String label, JPanel panel){
        super(name, label, null);
		this.panel = panel;
    }


	public Component getTableCellRendererComponent(JTable table,
				 Object value,
				 boolean isSelected,
				 boolean hasFocus, 
				 int row, 
				 int vColIndex){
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
    public JComponent getComponent() {
        return panel;
    }

    @Override
    public void setValue2(Object o){
    }

    @Override
    public Object getValue2(){
        return null;
    }    
}
