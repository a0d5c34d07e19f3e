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
   public Component getTableCellRendererComponent(JTable table, Object obj, boolean flag, boolean flag1, int i, int j)
   {
      Vector vector = null;
      // Null or non-Vector values show a count of 0, matching the editor's button text.
      if((obj != null) && (obj instanceof Vector))
      {
         vector = (Vector) obj;
      }
      else
      {
         vector = new Vector();
      }
	
      return new TextLabel(vector.size() + " " + IAResourceBundle.getValue("Designer.Gui.TableCellEditorVectorChooser.elements"));
   }
}
