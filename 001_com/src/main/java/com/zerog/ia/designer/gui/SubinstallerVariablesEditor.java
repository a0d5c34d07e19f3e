/*
 * Table editor for the subinstaller variables of one variable type and one phase, built on
 * KeyValueEditor. Its table model rejects rows whose key is null or empty, and treats two rows as
 * duplicates when name, type and phase all match. New rows are created by reflection as
 * SubInstallerVariableAtom, each with a fresh view of the configured class and marked with the
 * current type and phase. setDataAsVector keeps only the atoms of this editor's type and gives
 * each a new view before passing them to the superclass.
 */
package com.zerog.ia.designer.gui;

import com.zerog.ia.installer.util.DistributionInputSubinstallerVariableAtomView;
import com.zerog.ia.installer.util.DistributionOutputSubinstallerVariableAtomView;
import com.zerog.ia.installer.util.SubInstallerVariableAtom;
import com.zerog.ia.installer.util.SubinstallerVariableAtomView;
import com.zerog.ia.installer.util.VariablePropertyDataIP;

import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Iterator;
import java.util.Vector;

import unnamed.BasicPanel;
import unnamed.ElementFactory;
import unnamed.ElementValidator;
import unnamed.TableElement;

public class SubinstallerVariablesEditor extends KeyValueEditor {

    /**
     * Until setVariableType is called, -1 makes setDataAsVector keep only atoms whose type is -1.
     */
    private int variableType = -1;
    private int phase;
    private Class atomClass;
    private Class viewClass;
    private boolean showButtons = true;
    private boolean enabled = true;
    private boolean editable = true;

    public SubinstallerVariablesEditor() {
	// With no arguments the editor shows its buttons and uses the distribution output view.
	this(true, DistributionOutputSubinstallerVariableAtomView.class);
    }

    public SubinstallerVariablesEditor(boolean showButtons, Class viewClass) {
	super(VariablePropertyDataIP.class, false);
	atomClass = SubInstallerVariableAtom.class;
	this.viewClass = viewClass;
	this.showButtons = showButtons;
	layoutComponents();
	configureTableModel();
    }

    @Override
    public void layoutComponents() {
	// The button panel stacks add and remove in two rows with a 5-pixel gap; it is built even when
	// showButtons is false, but then it is never added.
	BasicPanel buttonPanel = new BasicPanel();
	buttonPanel.setLayout(new GridLayout(2, 1, 0, 5));
	buttonPanel.add(addButton);
	buttonPanel.add(removeButton);

	add(scrollPane, 0, 0, 1, 1, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
	    GridBagConstraints.NORTHWEST, 1.0, 1.0);

	if ( showButtons ) {
	    add(buttonPanel,
		1,
		0,
		GridBagConstraints.REMAINDER,
		GridBagConstraints.REMAINDER,
		GridBagConstraints.NONE,
		new Insets(10,5,0,5),
		GridBagConstraints.EAST,
		0.0, 1.0);
	}

    }

    @Override
    public void setEnabled(boolean set) {
	// The buttons are enabled only when both enabled and editable are true. Each setter combines
	// its new value with the stored other flag, so call order does not matter; only the buttons
	// change here.
	enabled = set;
	addButton.setEnabled(set&&editable);
	removeButton.setEnabled(set&&editable);
    }

    public void setEditable(boolean editable) {
    	this.editable = editable;
	    addButton.setEnabled(enabled&&editable);
    	removeButton.setEnabled(enabled&&editable);
    }

    /**
     * Type and phase are read when data are loaded and when a new row is created, so both must be
     * set before either happens.
     */
    public void setVariableType(int type) {
	variableType = type;
    }

    public void setPhase(int phase) {
	this.phase = phase;
    }

    private void configureTableModel() {
        getTableModel().setValidator(
            new ElementValidator() {
                public boolean checksDuplicate() {
                    return true;
                }

                public boolean isDuplicate(TableElement element1, TableElement element2) {
                    SubInstallerVariableAtom v1 = (SubInstallerVariableAtom)element1;
                    SubInstallerVariableAtom v2 = (SubInstallerVariableAtom)element2;
                    // The same name with a different type or phase is not a duplicate, so "PATH"
                    // may appear as both an input and an output of one phase.
                    return ( v1.getName().equals(v2.getName()) &&
                             v1.getType()==v2.getType() &&
                             v1.getPhase()==v2.getPhase() );
                }

                public boolean validates() {
                    return true;
                }

                public boolean isValid(TableElement element) {
                    if ( element==null || element.getKey()==null ||
                         element.getKey().equals("") ) {
                        return false;
                    }
                    return true;
                }
            }
                                      );
        getTableModel().setFactory(
            new ElementFactory() {
            public TableElement createInstance() {
                try {
                    // Any failure, such as a view class that cannot be instantiated, prints the
                    // stack trace to standard output and returns null; an atom class that is not a
                    // SubInstallerVariableAtom also returns null.
                    Object o = atomClass.newInstance();
                    if ( !(o instanceof SubInstallerVariableAtom) ) {
                        return null;
                    }
                    SubInstallerVariableAtom atom = (SubInstallerVariableAtom)o;
                    SubinstallerVariableAtomView view =
                        (SubinstallerVariableAtomView)viewClass.newInstance();
                    // New rows take the editable flag as it stands now; later setEditable calls do
                    // not update views that already exist.
                    view.setEditable(editable);
                    atom.setView(view);
                    atom.setType(variableType);
                    atom.setPhase(phase);
                    return atom;
                }
                catch (Exception e) {
                    e.printStackTrace(System.out);
                    return null;
                }
            }
        }
                                    );
    }

    @Override
    public void normalize() {
        setBackground(getParent().getBackground());
    }

    /**
     * Also used by the phase editor to pick out std-stream atoms; a null vector gives an empty
     * result.
     */
    public static Vector filterOnType(int type, Vector varAtoms) {
        Vector result = new Vector();
        if ( varAtoms!=null ) {
	    Iterator vars = varAtoms.iterator();
	    while ( vars.hasNext() ) {
		SubInstallerVariableAtom currentVar =
		    (SubInstallerVariableAtom)vars.next();
		if ( currentVar.getType()==type ) {
		    result.add(currentVar);
		}
	    }
        }
        return result;
    }

    /**
     * Changes the atoms in place and returns the same vector; each atom gets its own view
     * instance.
     */
    private Vector applyViews(Vector atoms) {
	if ( atoms!=null ) {
	    Iterator it = atoms.iterator();
	    while ( it.hasNext() ) {
		SubInstallerVariableAtom currentAtom =
		    (SubInstallerVariableAtom)it.next();

		try {
		    SubinstallerVariableAtomView view =
			(SubinstallerVariableAtomView)viewClass.newInstance();
		    view.setEditable(editable);
		    currentAtom.setView(view);
		}
                catch (Exception e) {
                    // The fallback view does not receive the editable flag.
                    currentAtom.setView(new DistributionInputSubinstallerVariableAtomView());
                }

	    }
	}
	return atoms;
    }

    @Override
    public void setDataAsVector(Vector atoms) {

	Vector data = filterOnType(variableType, atoms);

	applyViews(data);

	super.setDataAsVector(data);
    }

}
