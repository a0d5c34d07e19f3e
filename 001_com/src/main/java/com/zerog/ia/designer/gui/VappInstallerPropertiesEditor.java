/*
 * Key/value table editor for ProductInformationProperty entries, with the table scrolling above a
 * row of add and remove buttons. Its factory supplies a new ProductInformationProperty for each
 * added row. The buttons are enabled only while the editor is both enabled and editable, and each
 * setter updates its own flag and then re-applies that combined rule.
 */
package com.zerog.ia.designer.gui;

import com.flexera.ia.vapp.datastructures.ProductInformationProperty;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JPanel;

import unnamed.InstanceFactory;
import unnamed.KeyValueEntry;

public class VappInstallerPropertiesEditor extends KeyValueEditor {
    /**
     * Both flags start true, so the buttons keep the superclass's initial state until either
     * setter is called.
     */
    private boolean enabled = true, editable = true;

    public VappInstallerPropertiesEditor() {
        super(ProductInformationProperty.class, true);

        setUpFactory();
    }

    @Override
    public void layoutComponents() {
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(super.addButton);
        buttonPanel.add(removeButton);

        add(scrollPane, 0, 0, 1, 1, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), GridBagConstraints.NORTHWEST, 1.0, 1.0);
        // The button row has weight 0.0, so it keeps its preferred height while the scroll pane,
        // weighted 1.0, takes all extra space.
        add(buttonPanel, 0, 1, 1, 1, GridBagConstraints.BOTH, new Insets(10, 5, 0, 5), GridBagConstraints.EAST, 0.0, 0.0);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        super.addButton.setEnabled(this.enabled && editable);
        super.removeButton.setEnabled(this.enabled && editable);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;

        super.addButton.setEnabled(this.enabled && this.editable);
        super.removeButton.setEnabled(this.enabled && this.editable);
    }

    private void setUpFactory() {
        getTableModel().setFactory(new InstanceFactory() {
            public KeyValueEntry createInstance() {
                try {
                    return new ProductInformationProperty();
                }
                catch (Exception e) {
                    // On failure the stack trace goes to standard output and null is returned as
                    // the new entry.
                    e.printStackTrace(System.out);
                }

                return null;
            }
        });
    }

    public void normalize() {
        // Needs a parent, so calling this before the editor is added to a container throws
        // NullPointerException.
        setBackground(this.getParent().getBackground());
    }

    public void setDataAsVector(Vector vector) {
        super.setDataAsVector(vector);
    }
}
