/*
 * Swing dialog that collects one proxy configuration and installs it. It stacks three panels: app
 * server host and port, web server choice with either an Apache config directory or an IIS site
 * plus a bitness checkbox, and OK/Cancel. The web server panel must be built before
 * addActionListeners runs, because the listeners attach to webServerCombo, which is created there.
 * On OK the inputs are copied into wsInfo, the installer matching the chosen server is run, and on
 * success the entry is passed back to the parent frame. Every OK or Cancel closes the dialog.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

public class WSProxyAddConfigDialog extends JDialog
{
	/**
	 * Prefills the port field; the user may change it.
	 */
	private static final String DEFAULT_CONNECT_PORT="8577";
	private static final String WEBSERVER_PANEL_TITLE = WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.ws_panel_title" );
	private static final String WEB_SERVER_PROMPT = WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.ws_prompt" );
	
	private static final String WEBSERVER_LABEL = WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.ws_name" );
	private static final String IIS_PROMPT = WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.ws_choose_iis" );
	private static final String WEBSITE_LABEL = WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.ws_iis" );

	private static final String WEBSERVER_DIR_LABEL = WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.ws_config_dir" );

	private static final String CHOOSE_DIR_BUTTON = "...";
	private static final String AP_WEBSITE_LABEL = WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.ws_apache_site" );


	private static final String W64_LABEL = WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.ws_32" );

	private static final String CONNECTIONPOOL_LABEL=WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.ws_pool" );

	private static final String OK_BUTTON = WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.ws_ok" );
	private static final String CANCEL_BUTTON = WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.ws_cancel" );

	private static final String APPSERVER_HOST_LABEL = WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.ws_host" );

	private static final String CONNECT_PORT_LABEL = WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.ws_port" );

	/**
	 * Parent frame; supplies existing configurations for filtering IIS sites and receives the new
	 * entry after a successful install.
	 */
	private WSProxyConfigurationFrame frameInstance;
	
	private TitledBorder webServerBorder;

	/**
	 * The single configuration object this dialog fills; it also reports the supported servers and
	 * the platform used for layout.
	 */
	private WSProxyInfo wsInfo;

	// Configuration
	// ==================

	// Web Server configuration inputs
	private JComboBox webServerCombo;
	private JLabel webServerLbl = new JLabel(WEBSERVER_LABEL);
	private JLabel webSiteLbl = new JLabel(WEBSITE_LABEL);
	private JLabel webServerDirLbl = new JLabel(WEBSERVER_DIR_LABEL);
	private JTextField webServerDirFld = new JTextField(25);
	private JButton chooseDirButton = new JButton(CHOOSE_DIR_BUTTON);
	private JLabel apacheSiteLbl = new JLabel(AP_WEBSITE_LABEL);
	/**
	 * Stays null when IIS is not supported, so every use of it is null-checked.
	 */
	private JComboBox webSiteCombo;

	/**
	 * Shown only on 64-bit platforms (see getWebServerPanel); checking it selects 32-bit mode.
	 */
	private JCheckBox w64CheckBox = new JCheckBox(W64_LABEL);
	
	// Application Server Configuration inputs
	private JLabel appServerHostLbl = new JLabel(APPSERVER_HOST_LABEL);
	private JTextField appServerHostFld = new JTextField("localhost", 20);
	private JLabel portLbl = new JLabel(CONNECT_PORT_LABEL);
	private JTextField portFld = new JTextField(DEFAULT_CONNECT_PORT, 10);

	//
	// Dialog window
	//
	private JPanel webServerPanel;
	
	// Buttons
	private JButton okButton = new JButton(OK_BUTTON);
	private JButton cancelButton = new JButton(CANCEL_BUTTON);
	private JPanel buttonsPanel;

	
	// CF App server section on the top.
	private JPanel appServerPanel;
	
	/**
	 * Shared directory chooser that opens at the filesystem root.
	 */
	private JFileChooser chooser = new JFileChooser("/");
	
	// ==================================================================================
	//
	// DIALOG CONSTRUCTION
	//
	// ==================================================================================
	/**
	 *	WSProxy Add Configuration child dialog
	 * @param frame
	 */
	public WSProxyAddConfigDialog(WSProxyConfigurationFrame frame) {

		wsInfo= new WSProxyInfo();
		
		//to take the reference
		frameInstance = frame;

		// Layout the dialog box section by section
		Container contentPane = getContentPane();
		GridBagLayout rootGrid = new GridBagLayout();
		contentPane.setLayout(rootGrid);
		GridBagConstraints rootCons = new GridBagConstraints();
		rootCons.fill = GridBagConstraints.BOTH;
		rootCons.ipady = 10;
		rootCons.ipadx = 0;

		// Panels go in rows 1 to 3, all stretched with fill BOTH and right-anchored.
		appServerPanel = getAppServerPanel();
		rootCons.gridy = 1;
		rootCons.anchor = GridBagConstraints.EAST;
		rootGrid.setConstraints(appServerPanel, rootCons);
		contentPane.add(appServerPanel);

		webServerPanel = getWebServerPanel();
		rootCons.gridy = 2;
		rootGrid.setConstraints(webServerPanel, rootCons);
		contentPane.add(webServerPanel);

		buttonsPanel = getButtonsPanel();
		rootCons.gridy = 3;
		rootGrid.setConstraints(buttonsPanel, rootCons);
		contentPane.add(buttonsPanel);
		

		// pack sizes the dialog to the panels' preferred sizes before the listeners are attached.
		pack();
		addActionListeners();
	}
	
	private void addActionListeners(){

		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				WSProxyAddConfigDialog.this.dispose();
			}
		});
		
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {

				String webserver = wsInfo.getSelectedWebServer(webServerCombo.getSelectedItem());
				String dir = null;
				// For IIS the target is the selected site name, or null when the site combo is
				// disabled; any other server uses the typed directory.
				if(webserver.equals("IIS"))
				{
					dir = webSiteCombo.isEnabled() ? (String)webSiteCombo.getSelectedItem() : null;
				}
				else
				{
					dir = webServerDirFld.getText();
				}
				String host = appServerHostFld.getText();
				String port = portFld.getText();
								
			
				// A null dir, e.g. IIS with the combo disabled after "None" was added, skips
				// installation entirely and the dialog just closes.
				if (webserver != null && dir != null && host != null && port != null)
				{					
						try {
																				
							wsInfo.setWebserver(webserver);
							wsInfo.setHost(host);
							wsInfo.setServerConnectport(port);
							wsInfo.setWebServerDirectory(dir);

							ProxyInstaller installer = null;
							// Any server code other than "IIS" is handled by the Apache installer.
							if(!webserver.equals("IIS"))
								installer = ApacheProxyInstaller.getInstance();
							else
								installer = IISProxyInstaller.getInstance();
							// A false result is turned into an exception carrying the generic
							// failure text, so both failure paths share the error display below.
							if (!installer.installProxy(wsInfo)) {
								throw new Exception(WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.failed_config" ));
							} else {
								//Add entry in configuration holder and list.
								frameInstance.addConfigEntry(wsInfo); 
								
							}
						} catch (Exception e) {
							String msg = WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.failed_config" );
							// The exception's own message replaces the generic text when it is
							// non-empty.
							if (e.getMessage() != null && !e.getMessage().equals(""))
								msg = e.getMessage();
							
							// With a non-null frame dialog the error appears as an always-on-top
							// popup; otherwise it is printed to standard output as
							// "label:message".
							if(WSProxyConfigurationFrame.dialog != null)
							{
								JOptionPane optionPane = new JOptionPane(msg, JOptionPane.ERROR_MESSAGE);
						        JDialog dialog = optionPane.createDialog(WSProxyConfigurationFrame.message_bundle.getString( "WSProxyConfigurationFrame.error_label" ));
						        dialog.setAlwaysOnTop(true);
						        dialog.setVisible(true);
							}
							else
							{
								System.out.println(WSProxyConfigurationFrame.message_bundle.getString( "WSProxyConfigurationFrame.error_label" )+ ":"+ msg);
							}
						}
				}
				// Runs after success, after failure and after a skipped install alike.
				WSProxyAddConfigDialog.this.dispose();
			}			
		});
		

		w64CheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The label comes from the ws_32 key: checked sets "bitness32", unchecked
				// "bitness64". The value changes only when the box is toggled.
				if(w64CheckBox.isSelected()) {wsInfo.setBitness("bitness32");}
				else
					wsInfo.setBitness("bitness64");
			}
		});
		
		// Switching servers enables the directory field and chooser for non-IIS choices, and the
		// site combo and bitness box for IIS. Tooltips and wsInfo's server are not updated here.
		webServerCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				String wsCode = wsInfo.getSelectedWebServer(webServerCombo.getSelectedItem());
				boolean isIIS  = false;
				if (wsCode.equals("IIS"))
				{ 
						isIIS = true;
				}
				else isIIS = false;
				
				webServerDirLbl.setEnabled(!isIIS);
				setTextEnable(webServerDirFld, !isIIS);
				chooseDirButton.setEnabled(!isIIS);

				
				webSiteLbl.setEnabled(isIIS);
				if(webSiteCombo != null)//IIS is supported
					webSiteCombo.setEnabled(isIIS);
				w64CheckBox.setEnabled(isIIS);								
			}
		});
		
		chooseDirButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Directories only; the extra isDirectory check keeps anything else out of the
				// text field.
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setDialogTitle(WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.dialog_title" ));
				int returnVal = chooser.showDialog(webServerPanel,WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.select" ));
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					File file = chooser.getSelectedFile();
					if(file.isDirectory())
						webServerDirFld.setText(file.getAbsolutePath());
				}
			}
		});
	}

	// =========================================================================
	// This panel has the application server host and port.
	// =========================================================================
	private JPanel getAppServerPanel() {
		// Two rows: right-aligned labels in column 1 and left-aligned fields in column 2, with
		// 10-pixel insets.
		JPanel appServerPanel = new JPanel();
		SetTitledBorder(appServerPanel, WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.cf_label" ));
		appServerHostLbl.setToolTipText(WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.host_prompt" ));
		appServerPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = new Insets(10, 10, 10, 10);
		appServerPanel.add(appServerHostLbl, gbc);
		gbc.gridx = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(10, 0, 10, 10);
		appServerPanel.add(appServerHostFld, gbc);
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = new Insets(10, 10, 10, 10);
		appServerPanel.add(portLbl, gbc);
		gbc.gridx = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(10, 0, 10, 10);
		appServerPanel.add(portFld, gbc);
		return appServerPanel;
	}

	private JPanel getButtonsPanel() {
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);
		return buttonsPanel;
	}
	
	static Color getLightColor() {
		// A new Color object on each call, used for both the border line and the title text.
		return new Color(80, 100, 90);
	}

	static TitledBorder SetTitledBorder(JPanel panel, String title) {
		Border empty = new LineBorder(getLightColor());
		// The title is padded with three spaces on each side and drawn in bold, two points larger
		// than the panel's font.
		TitledBorder titled = new TitledBorder(empty, "   " + title + "   ",
				TitledBorder.LEFT, TitledBorder.TOP);
		titled.setTitleColor(getLightColor());
		Font f = panel.getFont();
		Font titleFont = f.deriveFont(Font.BOLD, f.getSize() + 2);
		titled.setTitleFont(titleFont);
		panel.setBorder(titled);
		return titled;
	}
	
	/***
	 * If Text component is read only then set the background
	 * inactive/whitish.
	 * @param comp
	 * @param enable
	 */
	static void setTextEnable(Component comp, boolean enable) {
		// Text components turn the system control grey when disabled and white when enabled; other
		// components only change their enabled state.
		comp.setEnabled(enable);
		if ((comp instanceof JTextComponent) && (!enable))
			comp.setBackground(SystemColor.control);
		else
			if(comp instanceof JTextComponent)
				comp.setBackground(Color.white);
	}
	
	//=============================================================================================
	//Web-server panel
	//=============================================================================================
	private void setWebServer() throws Exception {
		// Records the selected server code in wsInfo and sets tooltips for the IIS or Apache
		// inputs, then enables the matching controls.
		String wsCode = wsInfo.getSelectedWebServer(webServerCombo.getSelectedItem());
		
		wsInfo.setWebserver(wsCode);
		
		webServerLbl.setToolTipText(WEB_SERVER_PROMPT);
		boolean isIIS  = false;
		boolean isApache = false;
		if (wsCode.equals("IIS"))
		{ 
				webSiteLbl.setToolTipText(IIS_PROMPT);
				isIIS = true ;
		}
		else if (wsCode.equals("Apache")) //Apache
		{ 
				webServerDirLbl.setToolTipText(WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.apache_conf_label" ));
				webServerDirFld.setToolTipText(WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.apache_conf_label" ));
				chooseDirButton.setToolTipText(WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.apache_conf_label" ));
				apacheSiteLbl.setToolTipText(WSProxyConfigurationFrame.message_bundle.getString( "WSProxyAddConfigDialog.apache_conf_label" ));
				isApache = true;
		}
	
		webServerDirLbl.setEnabled(!isIIS);
		setTextEnable(webServerDirFld, !isIIS);
		chooseDirButton.setEnabled(!isIIS);
		
		// During construction this runs before webSiteCombo is created, so only the directory
		// inputs are set on that first call.
		if(webSiteCombo != null)//IIS is supported
		{
			webSiteLbl.setEnabled(isIIS);
			webSiteCombo.setEnabled(isIIS);
			w64CheckBox.setEnabled(isIIS);
		}
		
	}
	private boolean isConfiguredSites(ArrayList<WSProxyInfo> configuredSites,String siteName)//case insensitive
	{
		for(int i=0; i < configuredSites.size();i++)
		{
			// Matches a site against each stored directory ignoring case: "Default Web Site"
			// matches "default web site".
			if(configuredSites.get(i).getWebServerDir().equalsIgnoreCase(siteName))
				return true;
		}
		
		return false;
	}
	
	private JPanel getWebServerPanel() {
		JPanel webServerPanel = new JPanel(true);
		
		webServerBorder = SetTitledBorder(webServerPanel,WEBSERVER_PANEL_TITLE);
		webServerBorder.setTitleColor(getLightColor());
		webServerPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		
		// The combo lists wsInfo's supported servers, and the first one is preselected before
		// setWebServer reads it.
		webServerCombo = new JComboBox(wsInfo.getSupportedWebServers());
		if (webServerCombo.getItemCount() > 0) 
		{
			webServerCombo.setSelectedIndex(0);			
		} 
				
		// Any exception from setWebServer is ignored, and layout goes on.
		try{
			setWebServer();
		}		
		catch(Exception e){}
		
		if(wsInfo.isSupportedWebServer("IIS"))
		{
			webSiteCombo = new JComboBox();
			try{				
				ArrayList<IISWebsite> sites = IISSiteManager.getWebSites();
				// "All" is offered only when there is at least one site and IISSiteManager reports
				// that not all sites are configured.
				if(sites.size() > 0 && (!IISSiteManager.isAllSiteConfigured()))
				{
					webSiteCombo.addItem("All");
				}
				ArrayList<WSProxyInfo> configuredSites = frameInstance.getConfigurations();
				//Filter the already configured entries from the combo box.  
				for(int i=0; i < sites.size();i++)
				{
					if(!isConfiguredSites(configuredSites,sites.get(i).getSiteName()))
						webSiteCombo.addItem(sites.get(i).getSiteName());
				}
			}			
			catch(Exception e)
			{
				// A lookup failure disables the combo but keeps any items already added.
				webSiteCombo.setEnabled(false);
			}
			
			if (webSiteCombo.getItemCount() > 0) 
			{
				webSiteCombo.setSelectedIndex(0);
			} 
			else
			{
				// With nothing to offer, a disabled "None" placeholder is shown, which leads OK to
				// skip installation for IIS.
				webSiteCombo.addItem("None");
				webSiteCombo.setEnabled(false);
			}
		}
		// Row 1 holds the server label and combo, and row 2 the directory label, field and the
		// "..." chooser in column 3.
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.insets = new Insets(10, 10, 10, 10);
		webServerPanel.add(webServerLbl, gbc);
		gbc.gridx = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(10, 0, 10, 0);
		webServerPanel.add(webServerCombo, gbc);
		
		gbc.gridx = 1;
		gbc.gridy = 2;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = new Insets(0, 10, 10, 10);
		webServerPanel.add(webServerDirLbl, gbc);
		gbc.gridx = 2;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 10, 0);
		webServerPanel.add(webServerDirFld, gbc);
		chooseDirButton.setMargin(new Insets(0, 0, 0, 0));
		gbc.gridx = 3;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(0, 5, 10, 10);
		webServerPanel.add(chooseDirButton, gbc);

		if(webSiteCombo != null)//if IIS is supported
		{
			gbc.gridx = 1;
			// Rows are counted relatively, so the site row is 3 and the checkbox row is 3 or 4
			// depending on IIS support.
			gbc.gridy = gbc.gridy + 1;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.insets = new Insets(0, 10, 10, 10);
			webServerPanel.add(webSiteLbl, gbc);
			gbc.gridx = 2;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.insets = new Insets(0, 0, 10, 0);
			webServerPanel.add(webSiteCombo, gbc);
		}
		// The bitness checkbox is laid out only for the intel-win64 and sparc-solaris64 platforms,
		// spanning two columns.
		if (wsInfo.getPlatform().equals("intel-win64") 
					|| wsInfo.getPlatform().equals("sparc-solaris64")) {
			gbc.gridx = 1;
			gbc.gridy = gbc.gridy + 1;
			gbc.gridwidth = 2;
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.insets = new Insets(0, 10, 10, 10);
			webServerPanel.add(w64CheckBox, gbc);
			
		}
		gbc.gridx = 2;
		gbc.gridy = gbc.gridy + 1;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.insets = new Insets(0, 10, 10, 10);

		return webServerPanel;
	}	
}
