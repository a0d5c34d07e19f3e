/*
 * Edits a Vector-valued cell through a button labelled with the element count. Clicking the button
 * lets the supplied VectorChooserEditorDialog work on the vector, then stores the vector back in
 * the model and removes the editor. getTableCellEditorComponent must run first, because it sets
 * the vector, table, row and column that the button handler reads.
 */
package com.zerog.ia.designer.gui;

import com.zerog.util.IAResourceBundle;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

import unnamed.PushButton;

public class TableCellEditorVectorChooser
   implements TableCellEditor, ActionListener
{
   /**
    * When the cell held a Vector, this is that same object, not a copy.
    */
   private Vector values;
   private PushButton button;
   private JTable table;
   private int row;
   private int column;
   private VectorChooserEditorDialog dialog;
   private String title;

   public TableCellEditorVectorChooser(VectorChooserEditorDialog dialog, String title)
   {
      this.dialog = dialog;
      this.title = title;
   }

   public void addCellEditorListener(CellEditorListener il)
   {}

   public void cancelCellEditing()
   {}

   public Object getCellEditorValue()
   {
      return values;
   }

   public boolean isCellEditable(EventObject v)
   {
      return true;
   }

   public void removeCellEditorListener(CellEditorListener il)
   {}

   public boolean shouldSelectCell(EventObject v)
   {
      return true;
   }

   public boolean stopCellEditing()
   {
      return true;
   }

   public void actionPerformed(ActionEvent actionevent)
   {
      if (actionevent.getSource() == button)
      {
	dialog.setup(values);
	// No result is read from the dialog, so whatever it leaves in values is what setValueAt then
	// stores.
	dialog.executeDialog(table, title);
	
	table.getModel().setValueAt(values, row, column);
	table.removeEditor();
      }
   }

   public void setUpAButtonAndListener()
   {
      button = new PushButton(getButtonText());
      button.addActionListener(this);
   }

   public String getButtonText()
   {
      // For a three-element vector the label is "3 " followed by the localized word. values starts
      // null, so this must not be called before getTableCellEditorComponent.
      return values.size() + " " + IAResourceBundle.getValue("Designer.Gui.TableCellEditorVectorChooser.elements");
   }

   public Component getTableCellEditorComponent(JTable jtable, Object value, boolean isSelected, int row, int column)
   {
      // Anything that is not a Vector, null included, is replaced by an empty vector, so the
      // button shows a count of 0.
      if((value != null) && (value instanceof Vector))
         values = (Vector) value;
      else
         values = new Vector();
      
      table = jtable;
      this.row = row;
      this.column = column;
      setUpAButtonAndListener();
      return button;
   }
}
