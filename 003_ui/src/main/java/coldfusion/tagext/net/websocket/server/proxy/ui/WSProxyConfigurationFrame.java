/*
 * Provides a proxy-configuration tool that runs as a Swing window when started without arguments
 * and as a command-line utility otherwise. Both paths load saved entries into the shared static
 * configs list through populateConfigs, which reads them from the WSProxyConfigParser singleton.
 * Installs and removals go through a ProxyInstaller singleton chosen by web-server type. After a
 * successful install or removal, the parser's entries are updated and persisted with
 * writePropertyFile. In the window, listModel rows and configElements are kept index-aligned, so
 * row i describes the same WSProxyInfo as configElements entry i.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Window that lists configured proxies and offers add, remove and close buttons; it also holds the
 * static command-line entry point and its helpers.
 */
public class WSProxyConfigurationFrame extends JFrame {

	private static final String TITLE = "WebSocket Proxy Configuration";
	private final JPanel contentPanel = new JPanel();

	/**
	 * Holds one display string per entry, in the same order as configElements, so a list index can
	 * be used on both.
	 */
	private DefaultListModel listModel = new DefaultListModel();
	private DefaultListSelectionModel listSelectionModel = new DefaultListSelectionModel();

	private JList proxyList = new JList(listModel);
	private JButton addButton;
	private JButton close;
	private JButton removeButton;
	/**
	 * Set only by main on the no-argument path; the close button and the removal confirmation both
	 * use it.
	 */
	static WSProxyConfigurationFrame dialog;
	/**
	 * Holds the WSProxyInfo objects behind the list rows, added and removed together with
	 * listModel rows.
	 */
	private ArrayList configElements = new ArrayList();

    /**
     * Parser singleton assigned by populateConfigs; the remove handler relies on it, and
     * getConfigList calls populateConfigs before any button can be pressed.
     */
    private static WSProxyConfigParser propEditor ;

    static ResourceBundle message_bundle = ResourceBundle.getBundle("coldfusion.tagext.net.websocket.server.proxy.ui.Messages");
    

	/**
	 * Port applied when no port option is given on the command line.
	 */
	private static String DEFAULT_PROXY_PORT = "8577";
	/**
	 * Snapshot of saved entries, rebuilt by each populateConfigs call; isSiteConfigured,
	 * getProxyConfiguration and handleRemoveAllConfig read it, so it must be populated first.
	 */
	static ArrayList<WSProxyInfo> configs;
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// No arguments opens the window; any argument takes the command-line path, which reports
		// results by printing to standard output.
		try {
			   if(args.length == 0) {
			dialog = new WSProxyConfigurationFrame();
            dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
			dialog.setTitle(TITLE);
			} else {
				WSProxyInfo proxyInfo = null;
				ProxyInstaller installer = null;
				try {
					proxyInfo = parseCmdLineArgs(args);
					// A null result means the usage text was already printed, so nothing else
					// runs.
					if(proxyInfo == null) return;
				} catch(Exception e) {
					System.out.println(message_bundle.getString("WSProxyConfigurationFrame.parse_error") + e.getLocalizedMessage());
					return;
				}

				// Loads configs before the duplicate check, the lookup and remove-all, which all
				// read it.
				populateConfigs();
				WSProxyConfigParser configParser = WSProxyConfigParser.getInstance();

				// Remove-all needs no web server or directory, and it writes the property file
				// itself.
				if(proxyInfo.isRemoveAll()) {
					handleRemoveAllConfig(configParser);
					return;
				}
			    // The match ignores case, and any value that does not match uses the other
			    // installer.
			    if(proxyInfo.getWebServer().equalsIgnoreCase("IIS"))
					installer = IISProxyInstaller.getInstance();
				else
					installer = ApacheProxyInstaller.getInstance();
                if(!proxyInfo.isRemove()) {
					// Refuses to install a second proxy for a directory or site that is already
					// saved; the names are compared ignoring case.
					if(isSiteConfigured(proxyInfo)) {
						if(proxyInfo.getWebServer() == "IIS")
						    System.out.println(message_bundle.getString("WSProxyConfigurationFrame.site_error1"));
						else
							System.out.println(message_bundle.getString("WSProxyConfigurationFrame.site_error2"));
						return;
					}
					// A false return becomes an exception caught below, so the property file is
					// left unwritten when installation fails.
					if(installer.installProxy(proxyInfo)){
						if(proxyInfo.getWebServer().equalsIgnoreCase("Apache") )
							System.out.println(message_bundle.getString("WSProxyConfigurationFrame.config_apache_succ"));
						else
							System.out.println(message_bundle.getString("WSProxyConfigurationFrame.config_succ"));
					} else
						throw new Exception(message_bundle.getString("WSProxyConfigurationFrame.config_error"));
				} else {
					// Swaps the parsed info for the saved entry whose directory appears between
					// commas in the parsed info's string form, so the removal uses the stored
					// settings.
					proxyInfo = getProxyConfiguration(proxyInfo.toString());
					if(proxyInfo == null) {
						System.out.println(message_bundle.getString("WSProxyConfigurationFrame.no_config"));
						return;
					}
					// The saved entry is dropped only after the installer reports a successful
					// removal.
					if(!installer.removeProxy(proxyInfo))
						throw new Exception(message_bundle.getString("WSProxyConfigurationFrame.remove_error"));
					configParser.removeElement(proxyInfo);
					if(proxyInfo.getWebServer().equalsIgnoreCase("Apache"))
						System.out.println(message_bundle.getString("WSProxyConfigurationFrame.remove_apache_succ"));
					else
						System.out.println(message_bundle.getString("WSProxyConfigurationFrame.remove_succ"));
				}
				// Reached only after a successful install or single removal; both change the
				// parser's entries, which are persisted here.
				configParser.writePropertyFile();
			}
		} catch (Exception e) {
			// A HeadlessException, thrown when the window cannot be shown, ends the run with no
			// message; any other failure prints its reason.
			if(!e.getClass().getName().equals("java.awt.HeadlessException"))
			System.out.println(message_bundle.getString("WSProxyConfigurationFrame.config_error_reason") + e.getLocalizedMessage());
		}
	}
	/**
	 * Iterates over a copy of configs so the loop does not depend on the shared list. An empty
	 * list throws before anything is written. An entry whose removal fails stays in the parser,
	 * and the summary message is printed anyway.
	 */
	private static void handleRemoveAllConfig(WSProxyConfigParser configParser) throws Exception, IOException {
		ArrayList<WSProxyInfo> tmpConfigs=new ArrayList<WSProxyInfo>(configs);
		if(tmpConfigs.size() == 0)
			throw new Exception(message_bundle.getString("WSProxyConfigurationFrame.no_proxy_config"));
		for(int i =0; i<tmpConfigs.size(); i++) {
			WSProxyInfo tmpProxyInfo = tmpConfigs.get(i);
			ProxyInstaller installer = null;
			if(tmpProxyInfo.getWebServer().equalsIgnoreCase("IIS"))
				installer = IISProxyInstaller.getInstance();
			else
				installer = ApacheProxyInstaller.getInstance();

			if(installer.removeProxy(tmpProxyInfo))
				configParser.removeElement(tmpProxyInfo);
		}
		configParser.writePropertyFile();
		System.out.println(message_bundle.getString("WSProxyConfigurationFrame.remove_all_proxy"));
	}

	/**
	 * Linear search ignoring case; only the directory or site is compared, so host and port make
	 * no difference.
	 */
	static boolean isSiteConfigured(WSProxyInfo proxyInfo) {
		for(int i = 0; i < configs.size() ; i++) {
			if(configs.get(i).getWebServerDir().equalsIgnoreCase(proxyInfo.getWebServerDir())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Substring test with commas on both sides, so a saved directory "conf" matches only when
	 * ",conf," occurs in ws, not "confx". Returns the first match in configs order, or null.
	 */
	private static WSProxyInfo getProxyConfiguration(String ws) {
		for(int i = 0; i < configs.size();i++) {
			if(ws.contains("," + configs.get(i).getWebServerDir() + ",")) {
				return configs.get(i);
			}
		}
		return null;
	}

	/**
	 * Reads options case-insensitively, with or without a leading dash. Flags take no value, and
	 * every other option consumes the next argument. Example: "-WS apache -DIR x" stores ws=Apache
	 * and dir=x; if -removeall is present the result carries only that flag.
	 */
	private static WSProxyInfo parseCmdLineArgs(String[] args) throws Exception {
		boolean isRemove = false;
		boolean isRemoveAll = false;
		boolean isWS32 = false;

		// Allowed keys; any other token in a key position, such as a stray value, throws an
		// invalid-option error.
		List pArgs = new ArrayList();
		pArgs.add("host");
		pArgs.add("-host");
		pArgs.add("port");
		pArgs.add("-port");
		pArgs.add("ws");
		pArgs.add("-ws");
		pArgs.add("dir");
		pArgs.add("-dir");
		pArgs.add("site");
		pArgs.add("-site");
		pArgs.add("connectionpoolsize");
		pArgs.add("-connectionpoolsize");
		pArgs.add("r");
		pArgs.add("-r");
		pArgs.add("remove");
		pArgs.add("-remove");
		pArgs.add("removeall");
		pArgs.add("-removeall");
		pArgs.add("ws32");
		pArgs.add("-ws32");
		pArgs.add("usage");
		pArgs.add("-usage");

		Properties p = new Properties();

		for(int i=0; i<args.length; i++) {
			String key = args[i].toLowerCase();
			if(key == null)
				break;
			if(pArgs.contains(key) == false) {
				throw new Exception(message_bundle.getString("WSProxyConfigurationFrame.invalid_option"));
			}
			// Usage prints and returns null immediately, ignoring any options before or after it.
			if(key.equalsIgnoreCase("-usage")||key.equalsIgnoreCase("usage")) {
				String usageMsg="\nUsage: \nTo use GUI:\n       java -jar {CF-Home}/cfusion/lib/wsproxyconfig.jar\nTo use command line to specify options:\n        java -jar {CF-Home}/cfusion/lib/wsproxyconfig.jar [options]\n" +
						"\nOptions\n"+
						"To configure websocket proxy module:\n" +
						"        -ws <IIS|Apache> -dir <path> | -site <site> \n" +
						"        [-host <hostname>] (default=localhost)\n" +
						"        [-port <port number>] (default=8577)\n" +
						"        [-connectionpoolsize <number of connections in connection pool>] connection pool size (default=10)\n\n" +
						"To remove websocket proxy module:\n" +
						"        -r|-remove -ws <IIS|Apache> -dir <path> | -site <site>\n" +
						"        -removeall \n\n" +
						"To get this usage: \n" +
						"        -usage\n\n" +
						"Descriptions\n" +
						"        -ws <IIS|Apache>        Web Server\n" +
						"        -dir <path>             Apache conf directory\n" +
						"        -site <site>            IIS web site name\n" +
						"        -host <hostname>        ColdFusion server address\n" +
						"        -port <port number>     Port on which ColdFusion listening for Websocket connection\n" +
						"        -connectionpoolsize" +
						"      <connection pool size>  Mumber of connections in connection pool\n" +
						"        -ws32                   Used to configure 32 bit webserver on 64 bit windows";
				System.out.println(usageMsg);
				return null;
			}
			if(key.equalsIgnoreCase("-r")||key.equalsIgnoreCase("r")||key.equalsIgnoreCase("-remove")||key.equalsIgnoreCase("remove")){
				isRemove = true;
				continue;
			}
			if(key.equalsIgnoreCase("-removeall")||key.equalsIgnoreCase("removeall")){
				isRemoveAll = true;
				continue;
			}
			if(key.equalsIgnoreCase("-ws32")||key.equalsIgnoreCase("ws32")){
				isWS32 = true;
				continue;
			}
			// Value options consume the following argument, so the loop resumes after the value
			// rather than reading it as a key.
			i++;
			String value = args[i];
			if(value == null)
				break;
			// Normalises the web-server value to its canonical capitalisation so later comparisons
			// see one spelling.
			if(key.equals("-ws")||key.equals("ws")) {
				if(!value.equalsIgnoreCase("IIS") && !value.equalsIgnoreCase("Apache"))
					throw new Exception(message_bundle.getString("WSProxyConfigurationFrame.invalid_ws"));
				else if(value.equalsIgnoreCase("IIS"))
					value = "IIS";
				else if(value.equalsIgnoreCase("Apache"))
					value = "Apache";
			}
			// The dash is dropped so "-dir" and "dir" share one property key; a repeated option
			// overwrites the earlier value.
			if(key.startsWith("-"))
				key = key.substring(1);
			p.put(key,value);
		}
		// Remove-all returns before validation, so no other option is required with it.
		if(isRemoveAll) {
			WSProxyInfo proxyInfo = new WSProxyInfo();
			proxyInfo.setRemoveAll(true);
			return proxyInfo;
		}
		validateProxyConfiguration(p);
		WSProxyInfo proxyInfo = new WSProxyInfo();
		proxyInfo.setWebserver(p.getProperty("ws"));
		// If both dir and site are given, dir is used.
		if(p.getProperty("dir") != null)
		    proxyInfo.setWebServerDirectory(p.getProperty("dir"));
		else if(p.getProperty("site") != null)
			proxyInfo.setWebServerDirectory(p.getProperty("site"));
		String tmpHost = p.getProperty("host");
		if(tmpHost != null)
			proxyInfo.setHost(tmpHost);
		else
			proxyInfo.setHost("localhost");

		String tmpPort = p.getProperty("port");
		if(tmpPort != null)
			proxyInfo.setServerConnectport(tmpPort);
		else
			proxyInfo.setServerConnectport(DEFAULT_PROXY_PORT);
		String connPoolSize = p.getProperty("connectionpoolsize");
		if(connPoolSize != null)
			proxyInfo.setConnectionPoolSize(connPoolSize);
		else
			proxyInfo.setConnectionPoolSize("10");
		proxyInfo.setIsRemove(isRemove);
		// Bitness is set only when the ws32 flag was present; otherwise it is left unset.
		if(isWS32)
			proxyInfo.setBitness("bitness32");
		return proxyInfo;
	}

	/**
	 * @param p
	 * @throws Exception
	 */
	private static void validateProxyConfiguration(Properties p) throws Exception {
		// The web server option is required. One web-server type requires site, and every other
		// value requires dir.
		if (p.get("ws") == null) {
			throw new Exception(message_bundle.getString("WSProxyConfigurationFrame.no_ws_option"));
		}
		if (p.get("ws").toString().equalsIgnoreCase("IIS")) {
			if(p.get("site") == null) {
				throw new Exception(message_bundle.getString("WSProxyConfigurationFrame.no_site_option"));
		    }
		} else if (p.get("dir")==null) {
		    throw new Exception(message_bundle.getString("WSProxyConfigurationFrame.no_config_option"));
		}
    }

	/**
	 * Create the frame.
	 */
	public WSProxyConfigurationFrame() {
		// Order matters: createAListPanel wraps the existing proxyList first, then
		// createButtonPanel builds the buttons and fills the list through getConfigList, which
		// disables removeButton and so needs it created. A failure is shown in an error dialog and
		// construction continues.
		try {
			setSize(443, 174);
			setAlwaysOnTop(true);
			setLocationRelativeTo(rootPane);
			Container content = getContentPane();
			Font displayFont = new Font("Serif", Font.BOLD, 13);
			createAListPanel(content, displayFont);
			createButtonPanel(content, displayFont);
		} catch(Exception e) {
			JOptionPane optionPane = new JOptionPane(e.getMessage(), JOptionPane.ERROR_MESSAGE);
			JDialog dialog = optionPane.createDialog("Error");
			dialog.setAlwaysOnTop(true);
			dialog.setVisible(true);
		}
		// Attaches handlers to the buttons created above.
		addListeners();
		pack();
		setVisible(true);
	}

	private void addListeners() {
		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Clearing the selection first means the new dialog opens with no rows selected.
				listSelectionModel.clearSelection();
				WSProxyAddConfigDialog dlg = new WSProxyAddConfigDialog(WSProxyConfigurationFrame.this);
				dlg.setLocationRelativeTo(WSProxyConfigurationFrame.this);
				dlg.setAlwaysOnTop(true);
				dlg.setTitle(message_bundle.getString("WSProxyConfigurationFrame.add_title"));
				dlg.setVisible(true);
			}
		});
		removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				int indices[] = proxyList.getSelectedIndices();
				// walk backwards so removing an entry does not shift the remaining selected indices
				for( int i=indices.length - 1; i >= 0; i--) {
					WSProxyInfo info = (WSProxyInfo) configElements.get(indices[i]);
					try {
						ProxyInstaller installer = null;
						if(info.getWebServer().equals("IIS"))
							installer = IISProxyInstaller.getInstance();
						else
							installer = ApacheProxyInstaller.getInstance();
						// Each selected row gets its own yes/no confirmation naming its directory.
						int confirmation = JOptionPane.showConfirmDialog(dialog,
								message_bundle.getString("WSProxyConfigurationFrame.remove_confirm_part1")+info.getWebServerDir()+message_bundle.getString("WSProxyConfigurationFrame.remove_confirm_part2"), message_bundle.getString("WSProxyConfigurationFrame.remove_confirm_part3"),
								JOptionPane.YES_NO_OPTION);
						// The list row, configElements entry and parser entry are removed only on
						// a yes answer and a successful uninstall; the file is rewritten after
						// each removal.
						if(confirmation == JOptionPane.YES_OPTION)
						if(installer.removeProxy(info)) {
							configElements.remove(indices[i]);
							propEditor.removeElement(info);
							propEditor.writePropertyFile();
							listModel.remove(indices[i]);
						}
					} catch(Exception e) {
						// A failure on one entry shows an error dialog, and the loop continues
						// with the remaining selections.
						JOptionPane optionPane = new JOptionPane(e.getMessage(), JOptionPane.ERROR_MESSAGE);
						JDialog dialog = optionPane.createDialog("Error");
						dialog.setAlwaysOnTop(true);
						dialog.setVisible(true);
					}
				}
			}
		});
		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// Disposes the static frame and ends the JVM.
				dialog.dispose();
				System.exit(0);
			}
		});
		proxyList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent arg0) {
				// Any selection change enables Remove.
				removeButton.setEnabled(true);
			}
		});
	}

	private void createButtonPanel(Container content, Font displayFont)
			throws Exception {
		JPanel buttonsPanel = new JPanel();
		addButton = new JButton();
		addButton.setText(message_bundle.getString("WSProxyConfigurationFrame.add_label"));
		buttonsPanel.add(addButton);
		removeButton = new JButton();
		removeButton.setText(message_bundle.getString("WSProxyConfigurationFrame.remove_label"));
		buttonsPanel.add(removeButton);
		close = new JButton();
		close.setText(message_bundle.getString("WSProxyConfigurationFrame.close_label"));
		buttonsPanel.add(close);
		// getConfigList returns the same proxyList instance already placed in the scroll pane, so
		// the list on screen is the one filled here.
		proxyList = getConfigList();
		proxyList.setVisibleRowCount(4);
		proxyList.setFont(displayFont);
		content.add(buttonsPanel, "South");
	}

	private void createAListPanel(Container content, Font displayFont) {
		// Wraps proxyList before it is filled; rows added later appear because the model is
		// shared.
		JScrollPane listPane = new JScrollPane(proxyList);
		JPanel listPanel = new JPanel();
		listPanel.setBackground(Color.white);
		Border listPanelBorder = BorderFactory
				.createTitledBorder(message_bundle.getString("WSProxyConfigurationFrame.dialog_title"));
		listPanel.setBorder(listPanelBorder);
		listPanel.add(listPane);
		content.add(listPanel, "Center");
		JLabel valueLabel = new JLabel("Last Selection:");
		valueLabel.setFont(displayFont);
	}

	/**
	 * @param wsInfo
	 * @throws Exception
	 */
	void addConfigEntry(WSProxyInfo wsInfo) throws Exception {
		// Builds a row such as "[ localhost:8577 ] <server> : <dir>"; a null host leaves the space
		// before the colon empty. If an identical row already exists, the entry is skipped, so
		// configElements gets no unmatched element. pack resizes the window to the new row.
		String wsDir = wsInfo.formatWebServerDir();
		String displayStr = "";
		String host = wsInfo.getHost();
		if(wsInfo.getHost() == null)
			host = "";

		displayStr = "[ "+ host +":" + wsInfo.getServerConnectport() + " ] " + wsInfo.getWebServerDisplay(wsInfo.getWebServer()) + " : " + wsDir;
		if(listModel.contains(displayStr))
			return;
        listModel.addElement("[ "+ host +":" + wsInfo.getServerConnectport() + " ] " + wsInfo.getWebServerDisplay(wsInfo.getWebServer()) + " : " + wsDir);
		configElements.add(wsInfo);
		pack();
	}

	/**
	 * @throws Exception
	 */
	private JList getConfigList() throws Exception {
		// Remove stays disabled until a row is selected.
		removeButton.setEnabled(false);
		populateConfigs();
		if (configs.size()!=0) {
			for (int i = 0; i < configs.size(); i++) {
				WSProxyInfo info = configs.get(i);
				try {
	              addConfigEntry(info);
				} catch (Exception e) {
					// Any failing entry stops the load and is reported with one generic message.
					throw new Exception(message_bundle.getString("WSProxyConfigurationFrame.config_load_error"));
				}
			}
		}
		// Multiple-interval selection lets the remove handler process several rows at once.
		listSelectionModel.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		proxyList.setSelectionModel(listSelectionModel);
		proxyList.setBorder(new EtchedBorder());
		return proxyList;
	}

	/**
	 * Replaces configs with a new list filled from the parser until nextFullEntry returns null;
	 * entries that getWSProxyInfo returns as null are skipped.
	 */
	private static void populateConfigs() {
		configs = new ArrayList<WSProxyInfo>();
			propEditor = WSProxyConfigParser.getInstance();
		String entry = null;
		while((entry = propEditor.nextFullEntry()) != null) {
			WSProxyInfo info = propEditor.getWSProxyInfo(entry);
			if(info != null) {
				configs.add(info);
			}
		}
	}

	/**
	 * Returns the shared static list itself, so callers see later rebuilds only if they call
	 * again.
	 */
	public ArrayList<WSProxyInfo> getConfigurations() {
		return configs;
	}
}
