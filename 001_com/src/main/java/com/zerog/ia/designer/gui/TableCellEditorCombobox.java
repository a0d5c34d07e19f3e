/*
 * Table cell editor showing a combo box of ProductPropertyType display strings, or of
 * ProductPropertyUserConfigurable strings when built with userConfigurable true. Each call to
 * getTableCellEditorComponent builds a new combo box, preselects the cell's value and tracks the
 * selection in value, which getCellEditorValue returns. The listener methods do nothing and
 * stopCellEditing always returns true, so this editor sends no editing events.
 */
package com.zerog.ia.designer.gui;

import com.flexera.ia.vapp.datastructures.enums.ProductPropertyType;
import com.flexera.ia.vapp.datastructures.enums.ProductPropertyUserConfigurable;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.EventObject;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.TableCellEditor;

public class TableCellEditorCombobox implements TableCellEditor 
{
	private JComboBox comboBox;
	private JTable table;
	private int row;
	private int column;
	private String value;
	private boolean userConfigurable = false;
	
	public TableCellEditorCombobox()
	{
		
	}
	
	public TableCellEditorCombobox(boolean userConfigurable)
	{
		this.userConfigurable = userConfigurable;
	}
	
	public void addCellEditorListener(CellEditorListener l) {	
	}

	public void cancelCellEditing() {
	}

	/**
	 * Returns the last tracked selection, or null when nothing is selected.
	 */
	public Object getCellEditorValue() {
		if(getValue() != null)
		{
			return getValue();
		}
		else return null;
	}
	
	private String getValue() {
		return value;
	}

	public boolean isCellEditable(EventObject anEvent) {
		return true;
	}

	public void removeCellEditorListener(CellEditorListener l) {
	}

	public boolean shouldSelectCell(EventObject anEvent) {
		return true;
	}

	public boolean stopCellEditing() {
		return true;
	}

	public void setUpComponent(Object data){
		comboBox = new JComboBox ();
		
		// An enum value is preselected by its toString and null preselects the default, uint8 or
		// NO. Any other data leave the new combo box empty, so value ends up null.
		if(!userConfigurable)
		{
		    if(data instanceof ProductPropertyType) 
		    {
				comboBox.setModel( new DefaultComboBoxModel(ProductPropertyType.enumsToStringArray()));
				comboBox.setSelectedItem(data.toString());
		    }		
		   
		    if(data == null)
		    {
				comboBox.setModel(new DefaultComboBoxModel(ProductPropertyType.enumsToStringArray()));
				comboBox.setSelectedItem(ProductPropertyType.uint8.getDisplayString());
		    }	
		  
		    comboBox.addItemListener( new ItemListener() {
	               public void itemStateChanged( ItemEvent e)
	               {
			    // Runs on both deselect and select events and always reads the current selection;
			    // an empty string falls back to the uint8 display string.
			    String selectedItem = comboBox.getSelectedItem().toString();
				if ( selectedItem !=null && !selectedItem.equalsIgnoreCase(""))
				{
				    value = selectedItem;		   
				} 
				else
				{            	   
				    value = ProductPropertyType.uint8.getDisplayString();
				}             
			    }
		    });
		}
		else
		{
			if(data instanceof ProductPropertyUserConfigurable) 
		    {
				comboBox.setModel( new DefaultComboBoxModel(ProductPropertyUserConfigurable.enumsToStringArray()));
				comboBox.setSelectedItem(data.toString());
		    }		
		   
		    if(data == null)
		    {
				comboBox.setModel(new DefaultComboBoxModel(ProductPropertyUserConfigurable.enumsToStringArray()));
				comboBox.setSelectedItem(ProductPropertyUserConfigurable.NO.getDisplayString());
		    }	
		  
		    comboBox.addItemListener( new ItemListener() {
	               public void itemStateChanged( ItemEvent e)
	               {
			    String selectedItem = comboBox.getSelectedItem().toString();
				if ( selectedItem !=null && !selectedItem.equalsIgnoreCase(""))
				{
				    value = selectedItem;		   
				} 
				else
				{            	   
				    // As in the other branch, an empty selection falls back to the NO display
				    // string.
				    value =  ProductPropertyUserConfigurable.NO.getDisplayString();
				}             
			    }
		    });
			
		}
		// Seeds value with the preselected item so that a cell the user never changes still
		// returns it.
		value = (String) comboBox.getSelectedItem();
		    
	}
	
	public Component getTableCellEditorComponent(JTable table, 
			 Object  value, 
			 boolean isSelected, 
			 int row, 
			 int column) 
	{
	
		this.table = table;
		this.row = row;
		this.column = column;
		
		// A fresh combo box and listener are created on each call and replace the previous ones.
		setUpComponent(value);		
		
		return comboBox;
		
	}
}
