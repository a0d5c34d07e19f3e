/*
 * Edits the subinstaller variables of one phase in two tables: input variables (type 0) and output
 * variables (type 1). When the phase is 1 and containsStdStreams is set, it also shows check boxes
 * and fields that name the variables for std out (type 3) and std err (type 2). setDataAsVector
 * keeps the atoms of this phase, and each table then keeps only its own type. getDataAsVector
 * joins the table rows and rebuilds the std-stream atoms from the fields. Table edits, check box
 * clicks and focus leaving a std-stream field are all passed on to registered ActionListeners
 * through fireActionEvent.
 */
package com.zerog.ia.designer.gui;

import com.zerog.ia.installer.util.CustomizerInputSubinstallerVariableAtomView;
import com.zerog.ia.installer.util.CustomizerOutputSubinstallerVariableAtomView;
import com.zerog.ia.installer.util.DistributionInputSubinstallerVariableAtomView;
import com.zerog.ia.installer.util.DistributionOutputSubinstallerVariableAtomView;
import com.zerog.ia.installer.util.SubInstallerVariableAtom;
import com.zerog.util.IAResourceBundle;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import unnamed.CheckBox;
import unnamed.DataEditor;
import unnamed.EditorData;
import unnamed.GridBagPanel;
import unnamed.InputField;
import unnamed.TextLabel;
import unnamed.VectorEditorData;

public class SubinstallerPhaseVariableEditor extends GridBagPanel
    implements ActionListener,
               DataEditor,
               TableModelListener,
               FocusListener {

    // View components for the phase
    private SubinstallerVariablesEditor inputEditor;
    private SubinstallerVariablesEditor outputEditor;
    private int phase;
    private TextLabel inputLabel;
    private TextLabel outputLabel;
    private CheckBox stdXCheck;
    private InputField xField;
    private CheckBox stdOutCheck;
    private InputField stdOutField;

    /**
     * Holds the requested enabled state, because updateEnabledState works out the children's
     * states again from this flag and the check boxes whenever data or selections change.
     */
    private boolean enabled = true;

    private boolean containsButtons;
    private boolean containsDistributionVariables;
    private boolean containsStdStreams;
    private boolean containsEditableVariables;

    private Vector actionListeners = new Vector();

    public SubinstallerPhaseVariableEditor(int phase,
                                           boolean containsButtons,
                                           boolean containsDistributionVariables,
                                           boolean containsStdStreams,
                                           boolean containsEditableVariables) {
        this.containsButtons = containsButtons;
        this.containsDistributionVariables = containsDistributionVariables;
        this.containsStdStreams = containsStdStreams;
        this.containsEditableVariables = containsEditableVariables;
        this.phase = phase;
        // initComponents must run before layoutComponents, which adds the components it creates.
        // The std-stream controls exist only when phase is 1 and containsStdStreams is true, and
        // are null otherwise, so every method that touches them tests the same condition or checks
        // for null.
        initComponents();
        layoutComponents();
        if ( phase==1 && containsStdStreams ) {
            addListeners();
        }
    }

    private void layoutComponents() {
        int row = 0;
        // Rows run top to bottom: input label, input table, output label, output table, then the
        // optional std-stream row. The two tables are given BOTH and equal 0.5 weights so they
        // share spare height.
        add(inputLabel, 
            0, row, 0, 1, GridBagConstraints.NONE, new Insets(5, 5, 2, 5),
            GridBagConstraints.WEST, 1.0, 0.0);
        row++;
        add(inputEditor, 
            0, row, 0, 1, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5),
            GridBagConstraints.WEST, 1.0, 0.5);
        row++;
        add(outputLabel, 
            0, row, 0, 1, GridBagConstraints.NONE, new Insets(5, 5, 2, 5),
            GridBagConstraints.WEST, 1.0, 0.0);
        row++;
        add(outputEditor, 
            0, row, 0, 1, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5),
            GridBagConstraints.WEST, 1.0, 0.5);
        row++;

        // The std-stream row puts the std-out check box and field in columns 0 and 1, and the
        // std-err check box and xField in columns 2 and 3.
        if ( phase==1 && containsStdStreams ) {
            add(stdOutCheck, 0,row, 1,1, GridBagConstraints.NONE,
                new Insets(5,5,5,5), GridBagConstraints.WEST, 0.0, 0.0);
            add(stdOutField, 1,row, 1,1, GridBagConstraints.HORIZONTAL,
                new Insets(5,5,5,5), GridBagConstraints.WEST, 0.5, 0.0);
            add(stdXCheck, 2, row, 1,1, GridBagConstraints.NONE,
                new Insets(5,5,5,5), GridBagConstraints.WEST, 0.0, 0.0);
            add(xField, 3,row, 1,1, GridBagConstraints.HORIZONTAL,
                new Insets(5,5,5,5), GridBagConstraints.WEST, 0.5, 0.0);
        }
    }

    public void initComponents() {
        // containsDistributionVariables picks the view class each table attaches to its rows; the
        // input table keeps only type-0 atoms and the output table only type-1 atoms.
        inputEditor =
            new SubinstallerVariablesEditor(containsButtons,
                                            containsDistributionVariables ?
                                            DistributionInputSubinstallerVariableAtomView.class :
                                            CustomizerInputSubinstallerVariableAtomView.class);
        inputEditor.setVariableType(0);
        inputEditor.setPhase(phase);
        inputEditor.setEditable(containsEditableVariables);
        // Registering as table listener routes row edits to tableChanged and from there to the
        // action listeners.
        inputEditor.addTableModelListener(this);
        outputEditor =
            new SubinstallerVariablesEditor(containsButtons,
                                            containsDistributionVariables ?
                                            DistributionOutputSubinstallerVariableAtomView.class :
                                            CustomizerOutputSubinstallerVariableAtomView.class);
        outputEditor.setVariableType(1);
        outputEditor.setPhase(phase);
        outputEditor.setEditable(containsEditableVariables);
        outputEditor.addTableModelListener(this);        

        inputLabel =
            new TextLabel(IAResourceBundle.getValue("Designer.Customizer.ADynamicMM.inputVariables"));
        outputLabel =
            new TextLabel(IAResourceBundle.getValue("Designer.Customizer.ADynamicMM.outputVariables"));
        if ( phase==1 && containsStdStreams ) {
            stdXCheck =
                new CheckBox(IAResourceBundle.getValue("Designer.Customizer.ADynamicMM.sendStdErrTo"));
            stdOutCheck =
                new CheckBox(IAResourceBundle.getValue("Designer.Customizer.ADynamicMM.sendStdOutTo"));
            xField =
                new InputField();
            stdOutField =
                new InputField();
        }
    }

    public boolean veto() {
        return  inputEditor.veto() || 
            outputEditor.veto();
    }

    /**
     * Only the input table gets a selection; the output table is left as it is.
     */
    public void setSomeRowSelected() {
        inputEditor.setSomeRowSelected();
    }

    private Vector filterOnPhase(int phase, Vector varAtoms) {
        Vector result = new Vector();
        // A null list yields an empty vector, and any element that is not a
        // SubInstallerVariableAtom throws ClassCastException.
        if ( varAtoms!=null ) {
            Iterator vars = varAtoms.iterator();
            while ( vars.hasNext() ) {
                SubInstallerVariableAtom currentVar =
                    (SubInstallerVariableAtom)vars.next();
                if ( currentVar.getPhase()==phase ) {
                    result.add(currentVar);
                }
            }
        }
        return result;
    }

    public void setDataAsVector(Vector varAtoms) {
        Vector vec = filterOnPhase(phase, varAtoms);

        // Both tables receive the same phase-filtered vector, and each then drops the atoms that
        // are not of its own type.
        inputEditor.setDataAsVector(vec);
        outputEditor.setDataAsVector(vec);

        // Clears the fields first so that a name from an earlier load does not stay when the new
        // data have no atom for that stream.
        if ( stdOutField!=null && xField!=null ) {
            stdOutField.setText("");
            xField.setText("");
        }

        if ( phase==1 && containsStdStreams ) {
            Vector stdOut =
                SubinstallerVariablesEditor.filterOnType(3,
                                                         vec);
            // Only the first atom of each type is shown, and the check box is selected exactly
            // when such an atom exists. For example, a phase-1 vector with one type-3 atom named
            // LOG and no type-2 atom leaves stdOutField showing LOG and checked, and xField empty
            // and unchecked.
            if ( !stdOut.isEmpty() ) {
                SubInstallerVariableAtom atom =
                    (SubInstallerVariableAtom)stdOut.elementAt(0);
                stdOutField.setText(atom.getName());
            }
            stdOutCheck.setSelected(!stdOut.isEmpty());

    	    Vector err =
                SubinstallerVariablesEditor.filterOnType(2,
                                                         vec);
            if ( !err.isEmpty() ) {
                SubInstallerVariableAtom atom =
                    (SubInstallerVariableAtom)err.elementAt(0);
                xField.setText(atom.getName());
            }
            stdXCheck.setSelected(!err.isEmpty());
        }

        updateEnabledState();
    }

    private void updateEnabledState() {
        // While enabled, each std-stream field can be edited only while its check box is selected;
        // disabling turns off every direct child.
        if ( enabled ) {
            setChildrenEnabled(true);
            if ( phase==1 && containsStdStreams ) {
                xField.setEditable(stdXCheck.isSelected());
                stdOutField.setEditable(stdOutCheck.isSelected());
            }
        }
        else {
            setChildrenEnabled(false);
        }
    }

    private void setChildrenEnabled(boolean on) {
        // Only direct children are touched; for the tables, their own setEnabled overrides decide
        // what changes inside them.
        Component[] comps = getComponents();
        for ( int i=0; i<comps.length; i++ ) {
            comps[i].setEnabled(on);
        }
    }

    public Vector getDataAsVector() {
        // Order is input rows, output rows, then std err, then std out. A std-stream atom is built
        // fresh from its field text whenever its check box is selected, even if the text is empty.
        Vector result = new Vector();
        if ( inputEditor!=null && outputEditor!=null ) {
            result.addAll(inputEditor.getDataAsVector());
            result.addAll(outputEditor.getDataAsVector());
            if ( phase==1 && containsStdStreams ) {
                if ( stdXCheck.isSelected() ) {
                    result.add(new SubInstallerVariableAtom(xField.getText(), null,
                                                            2,
                                                            "Std err", phase, true));
                }
                if ( stdOutCheck.isSelected() ) {
                    result.add(new SubInstallerVariableAtom(stdOutField.getText(), null,
                                                            3,
                                                            "Std out", phase, true));
                }
            }
        }
        return result;
    }

    public EditorData getData() {
        return new VectorEditorData(getDataAsVector());
    }

    /**
     * Only the two tables are rolled back; the std-stream check boxes and fields keep their
     * current values until the next setDataAsVector.
     */
    public void rollbackData() {
        inputEditor.rollbackData();
        outputEditor.rollbackData();
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Listeners are told first, then field editability is refreshed to match the new check box
        // state.
        if ( source==stdXCheck || source==stdOutCheck ) {
            fireActionEvent();
            updateEnabledState();
        }
    }

    /**
     * Typing in a field raises no event here, so focus loss is used to report field edits.
     */
    private void addListeners() {
        stdOutCheck.addActionListener(this);
        stdXCheck.addActionListener(this);
	xField.addFocusListener(this);
	stdOutField.addFocusListener(this);
    }

    @Override
    public void normalize() {
        // Needs a parent, so calling it before the panel is added to a container throws
        // NullPointerException.
        setBackground(getParent().getBackground());
        inputEditor.normalize();
        outputEditor.normalize();
    }

    @Override
    public void setEnabled(boolean set) {
        enabled = set;
        updateEnabledState();
    }

    public boolean getEnabled() {
	return enabled;
    }

    public void tableChanged(TableModelEvent e) {
        // Any change in either table's model counts as an edit of this phase.
        fireActionEvent();
    }

    public void addActionListener(ActionListener listener) {
        actionListeners.add(listener);
    }

    private void fireActionEvent() {
        // Each listener gets its own new event with this panel as source, id 0 and command
        // "command", in the order the listeners were added.
        Iterator it = actionListeners.iterator();
        while ( it.hasNext() ) {
            ((ActionListener)it.next())
                .actionPerformed(new ActionEvent(this,
                                                 0,
                                                 "command"));
        }
    }

    public void focusGained(FocusEvent e) {
    }

    public void focusLost(FocusEvent e) {
	// Only the two std-stream fields fire here; focus events from other sources are ignored.
	if ( e.getSource()==xField || e.getSource()==stdOutField ) {
	    fireActionEvent();
	}
    }

}
