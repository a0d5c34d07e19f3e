/*
 * Edits a text cell in a separate dialog. When the table asks for an editor component, it records
 * the cell and opens a dialog holding a text area loaded with the cell's current string, then
 * returns an empty label for the table. The OK listener writes the text area's contents to the
 * model. Both OK and Cancel remove the editor, hide the dialog and fire a structure change on the
 * model, which must be an AbstractTableModel. The text area is created once and reused across
 * edits, while the dialog is rebuilt for each edit.
 */
package com.zerog.ia.designer.gui;

import com.zerog.util.IAResourceBundle;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

import unnamed.Fonts;
import unnamed.WindowUtil;
import unnamed.StandardDialog;
import unnamed.GridBagPanel;
import unnamed.MultiLineTextArea;

public class TextAreaTableCellEditor
   implements TableCellEditor
{

   private static final GridBagConstraints constraints = null;
   public JLabel label;
   public JTable table;
   public int row;
   public int column;
   public Object value = null;
   public MultiLineTextArea textArea;
   public StandardDialog dialog = null;
   
   /**
    * Writes to the row and column recorded by the most recent getTableCellEditorComponent call.
    */
   public ActionListener okListener = new ActionListener()
  {
      public void actionPerformed(ActionEvent e)
      {
         table.getModel().setValueAt(textArea.getText(), row, column);
         table.removeEditor();
         dialog.setVisible(false);
         ((AbstractTableModel)table.getModel()).fireTableStructureChanged();
      }
  };

   public ActionListener cancelListener = new ActionListener()
   {
      public void actionPerformed(ActionEvent e)
      {
         table.removeEditor();
         dialog.setVisible(false);
         ((AbstractTableModel)table.getModel()).fireTableStructureChanged();
      }
  }; 
  
   public TextAreaTableCellEditor()
   {
      textArea = new MultiLineTextArea("",12,36);
      textArea.setFont(Fonts.textFont);
   }

   private static JTable placeholderTable=new JTable();
   
   /**
    * Builds a dialog owned by the frame around compo, with contentPanel wrapped in an
    * OkCancelPanel whose accept and cancel actions call the given listeners. The dialog is packed
    * but not shown, and showDialog recentres it afterwards.
    */
   public static StandardDialog createDialog(
	   Component compo,
	   String title,
	   JComponent contentPanel,
	   ActionListener okActionListener,
	   ActionListener cancelActionListener) {
	   GridBagPanel gp = new GridBagPanel();

	   StandardDialog dlg = new StandardDialog(WindowUtil.getFrame(compo), true);
	   
	   dlg.positionRelativeTo(compo);

	   OkCancelPanel buttonPanel = new OkCancelPanel(contentPanel, title, false);

	   buttonPanel.addDataChangeAcceptedListener(okActionListener);
	   buttonPanel.addCancelListener(cancelActionListener);

	   gp.add(buttonPanel, 0, 0, 1, 1, GridBagConstraints.BOTH, new Insets(5, 0, 5, 5),
         GridBagConstraints.CENTER, 1.0, 1.0);

	  dlg.getContentPane().add(gp);
	  dlg.setTitle(title);
	  dlg.pack();
	  return dlg;
   }

   public void addCellEditorListener(CellEditorListener il)
   {
   }

   public void cancelCellEditing()
   {
      System.err.println("call to cancelCellEditing");
   }

   public Object getCellEditorValue()
   {
      System.err.println("getCellEditorValue() ");
      // After a cancel, this still returns whatever was typed, which may differ from the model's
      // value.
      return textArea.getText();
   }

   public boolean isCellEditable(EventObject v)
   {
      // editing starts only on a double click
      if (v instanceof MouseEvent)
      {
         // A mouse event starts editing only on a double click. Keyboard and other events always
         // start it.
         return ((MouseEvent)v).getClickCount()>=2;
      }
      else
      {
         return true;
      }
   }

   public void removeCellEditorListener(CellEditorListener il)
   {
   }

   public boolean shouldSelectCell(EventObject v)
   {
      return true;
   }

   public boolean stopCellEditing()
   {
      System.err.println("stopCellEditing()");
      // label is created only in getTableCellEditorComponent, so this needs at least one prior
      // call to it.
      label.setVisible(false);
      return true;
   }

   public void showDialog() {
      // A new dialog is built on every call; the one before it is released.
      if (dialog != null) {
         dialog.dispose();
      }
      dialog = createDialog(
         table,
         IAResourceBundle.getValue("Designer.Gui.TextAreaTableCellEditor.modifyText"),
         textArea,
         okListener,
         cancelListener
      );
      // The cell must hold a String or null, otherwise this cast throws ClassCastException.
      String text = (String) table.getModel().getValueAt(row, column);
      textArea.setText(text);
      WindowUtil.centerWindow(dialog);
      dialog.setVisible(true);
   }
   
   public Component getTableCellEditorComponent(JTable table, Object value,
      boolean isSelected, int row, int column)
   {
      this.table = table;
      this.row = row;
      this.column = column;
      // showDialog reads table, row and column, so they are assigned first.
      showDialog();
      label = new JLabel();
      return label;
   }
}
