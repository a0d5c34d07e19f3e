// STAND-IN for the installer runtime's part in running custom code (the runtime is a host program that is not rebuilt).
package com.zerog.ia.api.pub;

import java.awt.BorderLayout;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Does what the installer does with custom code, and no more: loads the installer variables, sets both
 * proxies, creates the named actions by class name and calls install or uninstall, then prints the variables;
 * or shows the named screen in a window with a Next button.
 *
 * <pre>Runner &lt;variables.properties&gt; [-resources &lt;file&gt;] install|uninstall &lt;action class&gt;...
 * Runner &lt;variables.properties&gt; [-resources &lt;file&gt;] panel &lt;screen class&gt;</pre>
 */
public class Runner {

	/** The installer window's Next button, which GUIAccess sets. */
	public static final JButton next = new JButton("Next");

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("usage: Runner <variables.properties> [-resources <file>] install|uninstall <action class>...\n"
					+ "       Runner <variables.properties> [-resources <file>] panel <screen class>");
			return;
		}
		Properties resources = new Properties();
		int mode = 1;
		if (args[1].equals("-resources")) {
			load(resources, args[2]);
			mode = 3;
		}
		Properties loaded = new Properties();
		load(loaded, args[0]);
		Map<String, String> variables = new LinkedHashMap<String, String>();
		for (String name : loaded.stringPropertyNames())
			variables.put(name, loaded.getProperty(name));
		variables.putIfAbsent("INSTALLER_LOCALE", Locale.getDefault().getLanguage());
		InstallerProxy proxy = setProxies(variables, resources);
		String[] classes = Arrays.copyOfRange(args, mode + 1, args.length);
		if (args[mode].equals("panel")) {
			JFrame frame = showPanel(classes[0]);
			next.addActionListener(e -> {
				frame.dispose();
				print(proxy);
			});
			return;
		}
		runActions(args[mode].equals("install"), classes);
		print(proxy);
	}

	private static void load(Properties into, String file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			into.load(in);
		}
	}

	private static void print(InstallerProxy proxy) {
		for (Map.Entry<String, String> e : new TreeMap<String, String>(proxy.variables).entrySet())
			System.out.println(e.getKey() + "=" + e.getValue());
	}

	/**
	 * Sets the install and uninstall proxies over one variable map, as the runtime does before it creates an action.
	 */
	public static InstallerProxy setProxies(Map<String, String> variables, Properties resources) {
		InstallerProxy proxy = new InstallerProxy(variables, resources, next::setEnabled);
		CustomCodeAction.installerProxy = proxy;
		CustomCodeAction.uninstallerProxy = new UninstallerProxy(proxy);
		return proxy;
	}

	/**
	 * Creates each action by class name, in order, and calls install or uninstall.
	 */
	public static void runActions(boolean install, String... classNames) throws Exception {
		for (String name : classNames) {
			CustomCodeAction action = (CustomCodeAction) Class.forName(name).getDeclaredConstructor().newInstance();
			if (install)
				action.install(CustomCodeAction.installerProxy);
			else
				action.uninstall(CustomCodeAction.uninstallerProxy);
		}
	}

	/**
	 * Creates the screen by class name, hands it its proxy, sets it up and shows it above the Next button.
	 */
	public static JFrame showPanel(String className) throws Exception {
		CustomCodePanel panel = (CustomCodePanel) Class.forName(className).getDeclaredConstructor().newInstance();
		panel.customCodePanelProxy = new CustomCodePanelProxy(CustomCodeAction.installerProxy);
		panel.setupUI(panel.customCodePanelProxy);
		JFrame frame = new JFrame(panel.getTitle());
		frame.getContentPane().add(panel, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(next);
		frame.getContentPane().add(buttons, BorderLayout.SOUTH);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
		return frame;
	}
}
