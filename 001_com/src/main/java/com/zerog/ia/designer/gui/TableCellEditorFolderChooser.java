/*
 * Lets a table cell be edited by picking a folder. When editing starts, it records the table, row
 * and column and returns a new button. Clicking the button opens a folder dialog, writes the
 * chosen path straight into the table model, removes the editor and fires a structure change. The
 * listener add and remove methods are empty, so the value reaches the model only through the
 * direct setValueAt call.
 */
package com.zerog.ia.designer.gui;

import com.zerog.util.IAResourceBundle;
import com.zerog.util.ZGUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

import unnamed.WindowUtil;
import unnamed.PushButton;

public class TableCellEditorFolderChooser
   implements TableCellEditor, ActionListener
{
   public String selectedFolder = null;
   public PushButton button;
   public JTable table;
   public int row;
   public int column;

   public void addCellEditorListener(CellEditorListener il)
   {}

   public void cancelCellEditing()
   {}

   public Object getCellEditorValue()
   {
      // selectedFolder is shared by every cell this editor serves, so it holds whatever the dialog
      // returned most recently, or null before the first pick.
      if (getSelectedFolder() != null)
      {
	 return getSelectedFolder();
      }
      else
      {
	 return null;
      }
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

   private String getSelectedFolder()
   {
      return selectedFolder;
   }

   public void actionPerformed(ActionEvent actionevent)
   {
      if (actionevent.getSource() == button)
      {	
         // The dialog is owned by the frame that contains the table and starts in the directory
         // given by ZGUtil.getFileDialogStartingDir.
         selectedFolder = DFolderSelectDialog.getSelectedFolder(WindowUtil.getFrame(table),
					ZGUtil.getFileDialogStartingDir(),
					IAResourceBundle.getValue("Designer.Gui.TableCellEditorFolderChooser.chooseFolder"));

	 // A null result leaves the cell's model value as it was.
	 if(selectedFolder != null)
        { 
           table.getModel().setValueAt(selectedFolder, row, column);
        }
	// The editor is removed whether or not a folder was chosen. The cast requires the model to
	// extend AbstractTableModel.
	table.removeEditor();
	((AbstractTableModel) table.getModel()).fireTableStructureChanged();
      }
   }

   /**
    * A new button is built on each call, so each editing session gets its own button with this
    * editor as its listener.
    */
   public void setUpAButtonAndListener()
   {
      button = new PushButton(IAResourceBundle.getValue("Designer.Gui.TableCellEditorFolderChooser.chooseFolder"));
      button.addActionListener(this);
   }

   public Component getTableCellEditorComponent(JTable jtable, Object value, boolean isSelected, int row, int column)
   {
      table = jtable;
      this.row = row;
      this.column = column;
      setUpAButtonAndListener();
      return button;
   }
}
