package unnamed;

import java.awt.Component;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;

/**
 * Abstract class which serves as a base class for all the objects inside a
 * property sheet.
 * 
 */
public abstract class PropertySheetObject implements PropertySheetElement
{	
	private ArrayList<PropertySheetElement> children;
	
	/**
	 * The name of the object.
	 */
	public String name;
	/**
	 * The user-viewable name for the object.
	 */
	public String label;
	/**
	 * The row of the object.
	 */
	public int row;	
	/**
	 * A list of <code>EventListener</code>s associated with the object.
	 */
	public Vector listeners; 
    /**
     * A UI element for this object
     */
    public abstract JComponent getComponent();

	private boolean expanded = false;
    /**
     * Creates a new instance of <code>PropertySheetObject</code>.  The
     * object possesses the passed <code>name</code>, <code>label</code> and
     * <code>EventListener</code>.
     *
     * @param name Name of the object
     * @param label Label of the object
     * @param l  <code>EventListener</code> associated with the object
     */
    public PropertySheetObject(String name, String label, EventListener l){
        this.name = name;
        this.label = label;
        this.listeners = new Vector();
        addInitialListener(l);
		this.children = new ArrayList<PropertySheetElement>();
    }

    /**
     * Returns the name of the object.
     */
    public String getName(){
        return name;
    }
    /**
     * Returns the user-displayable label for the object.
     */
    public String getLabel(){
        return label;
    }

	/**
	* Needed to implement TableCellRenderer
	*/
	public java.awt.Component getTableCellRendererComponent(JTable table,
				 java.lang.Object value,
				 boolean isSelected,
				 boolean hasFocus, 
				 int rowIndex, 
				 int vColIndex){
		if(value instanceof java.awt.Component) return (java.awt.Component)value;
		return null;
	}

	/**
	* Needed to implement TableCellEditor
	*/
	public Component getTableCellEditorComponent(JTable table,
				 Object value,
				 boolean isSelected, 
				 int row,
				 int column){

		if(value instanceof java.awt.Component) return (java.awt.Component)value;
		return null;
	}

	public void addCellEditorListener(CellEditorListener l){
	}
	public void cancelCellEditing(){ }
	public Object getCellEditorValue(){ return ""; }
	public boolean isCellEditable(EventObject anEvent){ return true;} 
	public void removeCellEditorListener(CellEditorListener l){ }
	public boolean shouldSelectCell(EventObject anEvent){ return true; }
	public boolean stopCellEditing(){ return true; }

    /**
     * Adds the given listener to the listener list unless it is null.
     * @param l the listener to add
     */
    private void addInitialListener(EventListener l){
        if (l != null){
            listeners.add( l );
        }
    }

    public abstract void setValue2(Object o);    
    public abstract Object getValue2();    

    public String toString(){
        return getLabel();
    }    

	public void addChild(PropertySheetElement child){
		children.add(child);
	}
	
	public Object[] getChildren(){
		return children.toArray();
	}

	public boolean hasChildren(){
		if(children != null){
			return !children.isEmpty();
		} else {
			return false;
		}
	}

}
