/*
 * Shows one checkbox per instance named in the comma-separated $INSTANCE_LIST$, seeding it from
 * $UPDABLE_INSTANCES$ when empty, and keeps that variable equal to the checked instances. setupUI
 * builds the boxes and registers this panel as their listener, and itemStateChanged edits the
 * stored list and toggles Next. setupUI must run first, since it stores the proxy and GUI handle
 * the listener uses.
 */
package com.adobe.ia.panel;

import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;
import com.zerog.ia.api.pub.controls.IAChoiceGroup;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/************************************************************************
// Display a list of instances for the user to confirm during installation.  Create a variable that
// contains just the instances selected to be used during installation.
*************************************************************************/

public class ServerInstanceSelectPanel extends BasePanel implements ItemListener {
	FlowLayout gb;
	GridBagConstraints c;

	Panel bottompanel = null;

	CustomCodePanelProxy panelProxy = null;

	JCheckBox cfInstanceChkBx = null;

	String panelMessage = "Instances.PanelMessage";
	String panelTitle = "Instances.PanelTitle";
	String installed = "Instances.AlreadyInstalled";
	String messageTitle = "WindowTitle.Message";
	GUIAccess gui = null;
	boolean addtoList = false;
	// Instance Name
	private String sInstanceLabel = "Instances.LabelMessage";
	private JLabel lblInstance = null;

	public ServerInstanceSelectPanel() {
	}

	@Override
	public boolean setupUI(CustomCodePanelProxy panelProxy) {
		this.panelProxy = panelProxy;
		String updatableInstances = this.panelProxy.substitute("$UPDABLE_INSTANCES$");
		String instFromPrewindow = this.panelProxy.substitute("$INSTANCE_LIST$");
		// Seeding only an empty list keeps a selection made earlier, so returning to this panel
		// lists only the instances still chosen.
		if(instFromPrewindow.isEmpty()){
			this.panelProxy.setVariable("$INSTANCE_LIST$", updatableInstances);
		}
		gui = (GUIAccess) panelProxy.getService(GUIAccess.class);

		// These fields must be set before super.setupUI, which reads them when it builds the
		// prompt and title on its first call.
		DefaultHeight = 100;
		GeneralPrompt = panelMessage;
		GeneralTitle = panelTitle;
		super.setupUI(panelProxy);

		gb = new FlowLayout();
		c = new GridBagConstraints();
		Insets labinset = new Insets(10, 5, 10, 5);
		c.weighty = 0;
		
		bottompanel = new Panel(gb);
		bottompanel.setBackground(Color.white);
		bottompanel.setVisible(true);
		
		bottompanel.setLayout(new FlowLayout());
		add("Center", bottompanel);
		
		String instances = this.panelProxy.substitute("$INSTANCE_LIST$");
		// StringTokenizer skips empty tokens, so an empty list yields no checkboxes and a,,b
		// yields two.
		StringTokenizer tokeInst = new StringTokenizer(instances, ",");

		final IAChoiceGroup choiceGroup = new IAChoiceGroup(0, 0, 1);
		choiceGroup.setBackground(Color.white);

		// one preselected checkbox per instance
		while (tokeInst.hasMoreTokens()) {
			String inst = tokeInst.nextToken();
			choiceGroup.addItem(inst, true, null);
		}
		choiceGroup.addItemListener(this);
		bottompanel.add(choiceGroup);

		JScrollPane vertScroller = new JScrollPane(choiceGroup, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		vertScroller.setBorder(null);
		vertScroller.getViewport().setBackground(Color.white);
		add(vertScroller);
		choiceGroup.prepare();
		bottompanel.validate();
		return true;
	}

	@Override
	public void itemStateChanged(ItemEvent event) {
		JCheckBox changeInst = (JCheckBox) event.getItem();
		String instName = changeInst.getText();
		String updateList = "";
		String newList = "";

		// The update starts from the stored list, not from the checkbox states, so the list must
		// stay in step with the boxes.
		updateList = panelProxy.substitute("$INSTANCE_LIST$");

		StringTokenizer instTokens = new StringTokenizer(updateList,",");
		ArrayList<String> instList = new ArrayList<String>();
		
		while(instTokens.hasMoreElements()){
			String instance = (String) instTokens.nextElement();
			instList.add(instance);
		}
	
		// Unchecking removes the first equal entry and checking appends at the end, so order can
		// change: with a,b,c, unchecking then rechecking a gives b,c,a.
		if (changeInst.isSelected() != true) {
			instList.remove(instName);
		} else if (changeInst.isSelected() == true) {
			instList.add(instName);
		}
		
		Iterator<String> iterator = instList.iterator();
		// Joins with commas and no leading or trailing comma, so [b, c] gives b,c.
		while (iterator.hasNext()) {
			String inst = iterator.next();
			if(newList.isEmpty()){
				newList = inst;
				continue;
			}
			newList = newList + "," +inst;
		}
		// Next stays enabled only while at least one instance is selected.
		if (!newList.isEmpty()) {
			gui.setNextButtonEnabled(true);
		}
		if (newList.isEmpty()) {
			gui.setNextButtonEnabled(false);
		}
		
		panelProxy.setVariable("$INSTANCE_LIST$", newList);
	}
}
