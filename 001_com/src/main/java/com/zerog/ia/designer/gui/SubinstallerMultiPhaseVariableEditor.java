/*
 * Groups three phase editors as tabs and makes them act as one data editor: preinstall (phase 2),
 * files (phase 1) and postinstall (phase 3). setInstaller gives each tab the installer's full
 * advertised-variable list, and each tab keeps only the atoms of its own phase. Reading, rollback
 * and veto are passed to the tabs in tab order, and the data read back are joined into one vector.
 */
package com.zerog.ia.designer.gui;

import com.zerog.ia.installer.Installer;
import com.zerog.util.IAResourceBundle;

import java.util.Vector;

import unnamed.DataEditor;
import unnamed.TabbedPanel;

public class SubinstallerMultiPhaseVariableEditor extends TabbedPanel
		   implements DataEditor {

    public Installer installer;

    // Preinstall, files, postinstall variables
    public SubinstallerPhaseVariableEditor preinstallEditor =
	new SubinstallerPhaseVariableEditor(2,
					    true,
					    true,
					    false,
					    true);
    /**
     * As with preinstall, containsStdStreams is false here, so no tab builds the std-out and
     * std-err row; the tabs differ only in phase number.
     */
    public SubinstallerPhaseVariableEditor filesEditor =
	new SubinstallerPhaseVariableEditor(1,
					    true,
					    true,
					    false,
					    true);
    public SubinstallerPhaseVariableEditor postInstallEditor =
	new SubinstallerPhaseVariableEditor(3,
					    true,
					    true,
					    false,
					    true);

    public SubinstallerMultiPhaseVariableEditor() {
	buildTabs();
    }

    private void buildTabs() {
        addTab(IAResourceBundle.getValue("Designer.Customizer.DesignerGUI.preinstall"),
               preinstallEditor);
        addTab(IAResourceBundle.getValue("Designer.Customizer.DesignerGUI.files"),
               filesEditor);
	    addTab(IAResourceBundle.getValue("Designer.Customizer.DesignerGUI.postInstall"),
               postInstallEditor);
    }

    public void setInstaller(Installer installer) {
	this.installer = installer;
	// Loading needs a non-null installer, because loadVariables calls getAdvertisedVariables on
	// it.
	loadVariables();
    }

    private void loadVariables() {
	preinstallEditor.setDataAsVector(installer.getAdvertisedVariables());
	filesEditor.setDataAsVector(installer.getAdvertisedVariables());
	postInstallEditor.setDataAsVector(installer.getAdvertisedVariables());
    }

    /**
     * The result lists preinstall atoms first, then files atoms, then postinstall atoms.
     */
    public Vector getDataAsVector() {
	Vector result = new Vector();
	result.addAll(preinstallEditor.getDataAsVector());
	result.addAll(filesEditor.getDataAsVector());
	result.addAll(postInstallEditor.getDataAsVector());
	return result;
    }

    public void rollbackData() {
	preinstallEditor.rollbackData();
	filesEditor.rollbackData();
	postInstallEditor.rollbackData();
    }

    public boolean veto() {
	// The OR short-circuits, so once one tab vetoes, the later tabs are not asked.
	return (preinstallEditor.veto() ||
		filesEditor.veto() ||
		postInstallEditor.veto());
    }
    
}
