package com.adobe.ia.panel;

import com.adobe.utils.ZeroGFontMatrix;
import com.zerog.awt.ZGStandardDialog;
import com.zerog.ia.api.pub.CustomCodePanel;
import com.zerog.ia.api.pub.CustomCodePanelProxy;
import com.zerog.ia.api.pub.GUIAccess;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Base class for a custom code panel with a scrollable prompt area at the top.
 * Subclasses set the prompt and title resources and add their own components.
 */
public class BasePanel extends CustomCodePanel
{
	// field to be set in the designer (or subclass)
	String GeneralPrompt = "General.Base.Prompt";
	String GeneralTitle = "General.Base.Title";
	int DefaultHeight = 100;
	GUIAccess gui = null;
	
	// the title for the panel (only valid after setupUI() is called.
	String sTitle = "";

	// Called to guarantee that we only do the setup once.
	boolean doneInit = false;
	
	// the scrollpane and label constructed from the GeneralPrompt
	float[] hsbvals;
	JTextArea topLabel = null;
	JScrollPane topScroller = null;
	
	/**
	 * Get a resource by name, or if absent, return defalt passed in.
	 */
	public String getValue(String ALookup, String defaultValue)
	{
		String translation = customCodePanelProxy.getValue(ALookup);
		if(translation == null || translation.equals(""))
			translation = defaultValue;
		return(translation);
	}


	/**
	 * Set up the UI; the panel itself is only built the first time.
	 */
	@Override
	public boolean setupUI(CustomCodePanelProxy panelProxy)
	{
		if(!doneInit)
		{
			// next stays disabled until something is chosen
			gui = (GUIAccess) panelProxy.getService(GUIAccess.class);
			gui.setNextButtonEnabled(false);
			
			// determine if this is a lauguage that likes to do word-wrap
			String loc = (String)panelProxy.getVariable("$INSTALLER_LOCALE$");
			boolean DoWordWrap = !loc.equalsIgnoreCase("ja") && !loc.equalsIgnoreCase("ko");
			
			// set up the panel and and top prompt area - to be filled in by the subclass
			doneInit = true;
			setLayout(new BorderLayout());
			sTitle = customCodePanelProxy.getValue(GeneralTitle);
			if(sTitle == null || sTitle.equals(""))
				sTitle = "Custom Panel";
			String prompt = panelProxy.substitute(panelProxy.getValue(GeneralPrompt));
			
			hsbvals = Color.RGBtoHSB(103,101,98,null); // shadow color
			EmptyBorder emptyB = new EmptyBorder(1,1,0,0);
			LineBorder lineB  = new LineBorder(Color.getHSBColor(hsbvals[0],hsbvals[1],hsbvals[2]));
			CompoundBorder compoundBorder = new CompoundBorder(emptyB,lineB);

			// define the top label (part of panel, not scrolled)
			topLabel = new JTextArea(prompt);
			topLabel.setBackground(Color.white);
			topLabel.setFont(ZeroGFontMatrix.regularFont);
			topLabel.setLineWrap(true);
			topLabel.setWrapStyleWord(DoWordWrap);
			topLabel.setEditable(false);
			topLabel.setEnabled(false); 
			topLabel.setDisabledTextColor(Color.black);

			// define the scroller
			topScroller = new JScrollPane(topLabel,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			topScroller.setBackground(Color.white);
			topScroller.setBorder(new CompoundBorder(compoundBorder,new EmptyBorder(4,3,4,4)));
			topScroller.setBorder(new CompoundBorder(compoundBorder,null));
			topScroller.setPreferredSize(new Dimension(370, DefaultHeight));

			 add("North",topScroller);
		}
		 
		 return(true);
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Overrides.  
	///////////////////////////////////////////////////////////////////////////////////////////////
	// default common componenet placement - override to bend
	public void placeComponent(Component aComponent,int y,GridBagLayout gb,GridBagConstraints c,Panel panel,int width)
	{
	}
		
	// default common componenet placement - override to bend
	public void placeComponent(Component aComponent,int y,FlowLayout gb,GridBagConstraints c,Panel panel,int width,Insets ins)
	{
		panel.add(aComponent);
	}

	public void placeComponent(Component aComponent,int y,GridBagLayout gl, GridBagConstraints c, Panel panel)
	{
		placeComponent(aComponent,y,gl,c,panel,1);
	}

	///////////////////////////////////////////////////////////////////////////
	// useful methods for getting components
	///////////////////////////////////////////////////////////////////////////

	/**
	 to make a checkbox
	 */
	public JCheckBox getCheckBox(String sResource,String sDefault,boolean defaultState){
		String sPrompt = customCodePanelProxy.getValue(sResource);
		if(sPrompt == null || sPrompt.equals(""))
			sPrompt = sDefault;
		JCheckBox tmpReturn = new JCheckBox(sPrompt,defaultState);
		tmpReturn.setBackground(Color.white);
		tmpReturn.setFont(ZeroGFontMatrix.regularFont);
		return(tmpReturn);
	}
	
	/**
	 To make a radio button
	 */
	public JRadioButton getRadioButton(String sResource,String sDefault,boolean defaultState,ButtonGroup bg) {
		String sPrompt = customCodePanelProxy.getValue(sResource);
		if(sPrompt == null || sPrompt.equals(""))
			sPrompt = sDefault;
		JRadioButton tmpReturn = new JRadioButton(sPrompt,defaultState);
		tmpReturn.setBackground(Color.white);
		tmpReturn.setFont(ZeroGFontMatrix.regularFont);
		if(bg!=null)
			bg.add(tmpReturn);
		return(tmpReturn);
	}

	/**
	Get a sigle line JTextArea constructed to our standards
	*/
	protected JTextArea getTextArea(String aString, int aWidth,Font aFont) 
	{
		String loc = (String)customCodePanelProxy.getVariable("$INSTALLER_LOCALE$");
		boolean DoWordWrap = !loc.equalsIgnoreCase("ja") && !loc.equalsIgnoreCase("ko");
		JTextArea result = new JTextArea(aString, 1, aWidth);
		result.setLineWrap(true);
		result.setWrapStyleWord(DoWordWrap);
		result.setFont(aFont);
		result.setEditable(false);
		return result;
	}
	
  /**
   * Shows a modal dialog with the given title and message.  The button on the dialog is set to display "OK".
   */
  public void getOkWindow(String title, String message)
  {
	  ZGStandardDialog  zgDialog = new ZGStandardDialog(message,"");
	  zgDialog.setTitle(title);
	  zgDialog.setDefaultButtonLabel("OK");
	  zgDialog.setModal(true);
	  zgDialog.show();
	  int sel = zgDialog.getLastButtonPressed();
	  if(sel == 1)
	  {
		  zgDialog.dispose();		  
	  }
  }	

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Monitor if the user hit next.  
	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean okToContinue()
	{
		return(true);
	}
		
	@Override
	public String getTitle()
	{
		return(sTitle);
	}

}
