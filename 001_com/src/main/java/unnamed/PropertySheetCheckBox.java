package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.EventListener;

import javax.swing.JComponent;
import javax.swing.JTable;

/**
 * A <code>PropertySheetCheckBox</code> is a <code>PropertySheetObject</code>
 * which actually wraps a check box in addition to the label, name
 * and listener.
 * 
 */
public final class PropertySheetCheckBox extends PropertySheetObject
{

    private boolean selected;
    private DesignerCheckBox checkBox;
    private String text;

    /**
     * Creates a new instance of <code>PropertySheetCheckBox</code>.  This
     * object stores instances of <code>name</code>, <code>label</code> and a
     * check box.
     *
     * @param name Name of this check box field
     * @param label The display label for the check box
     * @param text The display text for the check box
     * @param selected Default state of this check box
     * @param listener Listener to attach to this check box
     */
    public PropertySheetCheckBox (String name, String label, String text, boolean selected, EventListener listener){
        super(name, label, listener);
        this.selected = selected;
        this.text = text;        
        initComponent();
    }

    private void initComponent() {
        checkBox = new DesignerCheckBox(text);
        checkBox.setSelected(this.selected);
        attachListeners();
    }

	public Component getTableCellRendererComponent(JTable table,
				 Object value,
				 boolean isSelected,
				 boolean hasFocus, 
				 int row, 
				 int vColIndex){
		// the row is known once the sheet has placed this entry
		if((super.row % 2) == 0){
            checkBox.setBackground(Color.lightGray);
        } 
        if(vColIndex == 1 && row == super.row) return checkBox;
		return null;
	}

	public Component getTableCellEditorComponent(JTable table,
				 Object value,
				 boolean isSelected, 
				 int row,
				 int column){
        if(column == 1 && row == super.row) return checkBox;
		return null;
	}

    @Override
    public JComponent getComponent(){
        return checkBox;
    }

    private void setSelectedState (boolean selected) {
        this.selected = selected;
        if (checkBox != null)
            checkBox.setSelected(selected);
    }

    private boolean isChecked() {
        return checkBox.isSelected();
    }

    /**
     * Attaches the <code>EventListener</code> associated with the object to the
     * <code>JComponent</code>.
     **/
    private void attachListeners()
    {
        if (listeners != null && !listeners.isEmpty()){
            for (int i = 0; i < listeners.size(); i++)
            {
                EventListener l = (EventListener) listeners.get(i);
                    if (l instanceof ActionListener){
                    checkBox.addActionListener((ActionListener)l);
                } else if ( l instanceof KeyListener){
                    checkBox.addKeyListener((KeyListener)l);
                } else if ( l instanceof MouseListener){
                    checkBox.addMouseListener((MouseListener)l);
                } else if (l instanceof FocusListener){
                    checkBox.addFocusListener((FocusListener)l);
                }else if (l instanceof ItemListener){
                    checkBox.addItemListener((ItemListener)l);
                }
            }
        }
    }

    @Override
    public void setValue2(Object o) {
        if(o != null){
            setSelectedState( ((Boolean)o).booleanValue() );
        }
    }

    @Override
    public Object getValue2() {
        return Boolean.valueOf( isChecked() );
    }

}
