/*
 * Renders a Vector-valued cell as a label with its element count, followed by the same localized
 * word the vector editor's button uses. Null and non-Vector values show a count of 0.
 */
package com.zerog.ia.designer.gui;

import com.zerog.util.IAResourceBundle;

import java.awt.Component;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import unnamed.TextLabel;

public class TableCellRendererVectorChooser
   implements TableCellRenderer
{
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
   {
      Vector vector = null;
      if((value != null) && (value instanceof Vector))
      {
         vector = (Vector) value;
      }
      else
      {
         vector = new Vector();
      }
	
      return new TextLabel(vector.size() + " " + IAResourceBundle.getValue("Designer.Gui.TableCellEditorVectorChooser.elements"));
   }
}
