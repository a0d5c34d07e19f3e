/*
 * Drives the proxy tool end to end, both through WSProxyConfigurationFrame.main with its printed
 * output captured and through its Swing window. The Apache tests use conf folders made in a
 * temporary folder, each with a one-line httpd.conf. They check the saved list file, the written
 * mod_wsproxy.conf and the Include lines. Every test shares the real list file, so each starts and
 * ends with -removeall.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs A1-A8: the proxy tool through its main and its window, on Apache conf folders made here.
 */
public class WSProxyToolTest {

	/**
	 * JUnit deletes this folder, with every conf folder made in it, after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Windows opened in a test, disposed in removeAll.
	 */
	private final List<Window> opened = new ArrayList<Window>();

	/**
	 * Running before and after each test keeps a leftover entry from breaking "already configured"
	 * checks or leaking into the next test.
	 */
	@Before
	@After
	public void removeAll() {
		run("-removeall");
		for (Window w : opened)
			w.dispose();
	}

	/**
	 * Swaps System.out for a buffer, restores it in finally even when main throws, and returns
	 * everything main printed.
	 */
	static String run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			WSProxyConfigurationFrame.main(args);
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	private File apacheConf(String name) throws Exception {
		File dir = tmp.newFolder(name, "conf");
		// Removal tests compare against this exact text to prove httpd.conf is restored.
		Files.write(new File(dir, "httpd.conf").toPath(), "Listen 80\n".getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static File listFile() {
		// The same file WSProxyConfigParser writes, as BASENAME plus ".properties".
		return new File(ProxyUtils.getProxyFilesPath(), "wsproxy.properties");
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add((T) child);
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	private static AbstractButton button(Container c, String text) {
		for (AbstractButton b : find(c, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError("no button " + text);
	}

	private static List<Object> shown(WSProxyConfigurationFrame frame) {
		// Takes the first JList in the frame as the list of configured proxies.
		ListModel<?> model = find(frame.getContentPane(), JList.class).get(0).getModel();
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < model.getSize(); i++)
			rows.add(model.getElementAt(i));
		return rows;
	}

	private WSProxyConfigurationFrame openFrame() throws Exception {
		WSProxyConfigurationFrame[] frame = new WSProxyConfigurationFrame[1];
		// Builds the frame on the event thread. The one-slot array carries it out of the lambda,
		// and invokeAndWait returns only after it exists.
		SwingUtilities.invokeAndWait(() -> frame[0] = new WSProxyConfigurationFrame());
		opened.add(frame[0]);
		return frame[0];
	}

	@Test
	public void configuresApacheFromTheCommandLine() throws Exception {
		File conf = apacheConf("a");
		String out = run("-ws", "apache", "-dir", conf.getPath(), "-port", "9000", "-connectionpoolsize", "4");
		assertTrue(out, out.contains("configured for Apache"));
		String entry = read(listFile());
		// removeAll leaves the list empty, so it holds just this one entry. The default host is
		// localhost, and \s* allows the trailing newline.
		assertTrue(entry, entry.matches("\\d+=Apache," + conf.getPath() + ",localhost,9000\\s*"));
		String key = entry.substring(0, entry.indexOf('='));
		// The key before "=" names the entry's folder, which holds the written conf and the
		// module.
		File written = new File(ProxyUtils.getWSProxyFilePath(key, false), "mod_wsproxy.conf");
		assertTrue(read(new File(conf, "httpd.conf")).contains("Include \"" + written.getAbsolutePath() + "\""));
		String settings = read(written);
		assertTrue(settings, settings.contains("WSProxyHost localhost") && settings.contains("WSProxyPort 9000")
				&& settings.contains("WSProxyConnectionPoolSize 4"));
		assertTrue(new File(written.getParentFile(), "mod_wsproxy.so").isFile());

		// the tool's copy under a home folder whose path holds a space keeps its list in that home
		File home = tmp.newFolder("home sp"), lib = new File(home, "server/lib");
		// The folder of the compiled tool classes, copied whole under home/server/lib/classes.
		Path classes = Paths.get(ProxyUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		lib.mkdirs();
		// Files.walk gives the root first, so each folder is created before the files inside it.
		try (Stream<Path> paths = Files.walk(classes)) {
			for (Path p : (Iterable<Path>) paths::iterator)
				Files.copy(p, lib.toPath().resolve("classes").resolve(classes.relativize(p)));
		}
		File other = apacheConf("b");
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		// The platform loader as parent keeps the copy from reusing the test's classes, so the
		// copy has its own singletons and its own paths.
		try (URLClassLoader copy = new URLClassLoader(new URL[] { new File(lib, "classes").toURI().toURL() }, ClassLoader.getPlatformClassLoader())) {
			copy.loadClass(WSProxyConfigurationFrame.class.getName()).getMethod("main", String[].class)
					.invoke(null, (Object) new String[] { "-ws", "Apache", "-dir", other.getPath() });
		} finally {
			System.setOut(old);
		}
		assertTrue(buf.toString(), buf.toString().contains("configured for Apache"));
		// The copy keeps its list under the home that holds its lib folder, even with a space in
		// the path.
		assertTrue(read(new File(home, "config/wsproxy/wsproxy.properties")).contains("=Apache," + other.getPath() + ","));
	}

	@Test
	public void configuresAndRemovesIISThroughItsTool() throws Exception {
		// Needs the IIS_HOME environment variable. The test writes site names to a sites file
		// there and expects added modules to be listed in a filters file.
		File iis = new File(System.getenv("IIS_HOME"));
		iis.mkdirs();
		Files.write(new File(iis, "sites").toPath(), "Default Web Site\nshop\n".getBytes(StandardCharsets.UTF_8));
		// Starts from no filters file, so the check below sees only this run.
		Files.deleteIfExists(new File(iis, "filters").toPath());
		// Only the site and -ws32 are given, so the saved entry takes host localhost, port 8577
		// and bitness32.
		String out = run("-ws", "IIS", "-site", "shop", "-ws32");
		assertTrue(out, out.contains("configured for IIS"));
		assertTrue(read(listFile()).contains("=IIS,shop,localhost,8577,bitness32"));
		assertTrue(read(new File(iis, "filters")).startsWith("shop\t"));
		// "-r" removes just like "-remove". The filters file and the list file must both end
		// empty.
		out = run("-r", "-ws", "IIS", "-site", "shop");
		assertTrue(out, out.contains("removed from IIS"));
		assertEquals("", read(new File(iis, "filters")));
		assertEquals("", read(listFile()));
	}

	@Test
	public void removesOneConfiguredFolder() throws Exception {
		// Two folders, so removing one can be shown to leave the other's Include alone.
		File a = apacheConf("a"), b = apacheConf("b");
		run("-ws", "Apache", "-dir", a.getPath());
		run("-ws", "Apache", "-dir", b.getPath());
		String out = run("-remove", "-ws", "Apache", "-dir", a.getPath());
		assertTrue(out, out.contains("removed from Apache"));
		assertEquals("Listen 80\n", read(new File(a, "httpd.conf")));
		assertTrue(read(new File(b, "httpd.conf")).contains("Include"));
		assertFalse(read(listFile()).contains(a.getPath()));
		// A folder with no entry gives a message rather than an error.
		assertTrue(run("-r", "-ws", "Apache", "-dir", tmp.newFolder("none").getPath()).contains("No websocket proxy is configured for"));

		// A folder nested inside b's conf folder. Removing its entry must not touch b's Include,
		// so matching is by the whole folder and not by prefix.
		File inner = tmp.newFolder("b", "conf", "inner");
		Files.write(new File(inner, "httpd.conf").toPath(), "Listen 81\n".getBytes(StandardCharsets.UTF_8));
		run("-ws", "Apache", "-dir", inner.getPath());
		run("-r", "-ws", "Apache", "-dir", inner.getPath());
		assertEquals("Listen 81\n", read(new File(inner, "httpd.conf")));
		assertTrue(read(new File(b, "httpd.conf")).contains("Include"));
	}

	@Test
	public void removesAll() throws Exception {
		File a = apacheConf("a"), b = apacheConf("b");
		run("-ws", "Apache", "-dir", a.getPath());
		run("-ws", "Apache", "-dir", b.getPath());
		// Both httpd.conf files must return to their exact first text, and the list must be
		// emptied.
		assertTrue(run("-removeall").contains("All websocket proxies are removed."));
		assertEquals("Listen 80\n", read(new File(a, "httpd.conf")));
		assertEquals("Listen 80\n", read(new File(b, "httpd.conf")));
		assertEquals("", read(listFile()));
		// A second run has nothing left to remove.
		assertTrue(run("-removeall").contains("No websocket proxy is configured."));
	}

	@Test
	public void reportsUsageAndMistakes() throws Exception {
		assertTrue(run("-usage").contains("To remove websocket proxy module:"));
		assertTrue(run("-nosuch").contains("Unknown option"));
		assertTrue(run("-ws", "nginx", "-dir", "x").contains("must be IIS or Apache"));
		assertTrue(run("-dir", "x").contains("Give the web server with -ws"));
		assertTrue(run("-ws", "Apache").contains("Give the Apache configuration directory with -dir"));
		assertTrue(run("-ws", "IIS").contains("Give the IIS web site with -site"));
		// A folder without httpd.conf fails before anything is written.
		assertTrue(run("-ws", "Apache", "-dir", tmp.newFolder("empty").getPath()).contains("httpd.conf not found"));
		File a = apacheConf("a");
		run("-ws", "Apache", "-dir", a.getPath());
		// A second install into the same folder is refused.
		assertTrue(run("-ws", "Apache", "-dir", a.getPath()).contains("already configured for this Apache directory"));
	}

	@Test
	public void windowListsTheConfiguredProxies() throws Exception {
		File a = apacheConf("a");
		// The given host and port show in the row as "[ host:port ] Apache : folder".
		run("-ws", "Apache", "-dir", a.getPath(), "-host", "web1", "-port", "9001");
		List<Object> rows = shown(openFrame());
		assertEquals(1, rows.size());
		assertEquals("[ web1:9001 ] Apache : " + a.getPath(), rows.get(0));
	}

	@Test
	public void windowAddsAProxy() throws Exception {
		File a = apacheConf("a");
		WSProxyConfigurationFrame frame = openFrame();
		SwingUtilities.invokeAndWait(() -> {
			// The dialog is built on the event thread and kept for disposal.
			WSProxyAddConfigDialog dlg = new WSProxyAddConfigDialog(frame);
			opened.add(dlg);
			for (JTextField f : find(dlg.getContentPane(), JTextField.class))
				if (f.getColumns() == 25)
					f.setText(a.getPath());
			// doClick runs the handler right away on the event thread, so the install is done when
			// invokeAndWait returns.
			button(dlg.getContentPane(), "OK").doClick();
		});
		assertEquals("[ localhost:8577 ] Apache : " + a.getPath(), shown(frame).get(0));
		assertTrue(read(listFile()).contains("=Apache," + a.getPath() + ",localhost,8577"));
		assertTrue(read(new File(a, "httpd.conf")).contains("Include"));
	}

	@Test
	public void windowRemovesTheSelectedProxiesAfterConfirming() throws Exception {
		File a = apacheConf("a"), b = apacheConf("b");
		run("-ws", "Apache", "-dir", a.getPath());
		run("-ws", "Apache", "-dir", b.getPath());
		WSProxyConfigurationFrame frame = openFrame();
		JList<?> list = find(frame.getContentPane(), JList.class).get(0);
		// Rows follow the order of the list, so row 0 is folder a.
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
		// invokeLater is used because the confirm dialog is modal, and invokeAndWait would block
		// until it closed.
		SwingUtilities.invokeLater(() -> button(frame.getContentPane(), "Remove").doClick());
		JDialog confirm = null;
		// Polls up to 100 times, 50 ms apart, for a showing dialog that holds a JOptionPane.
		for (int i = 0; i < 100 && confirm == null; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !find(((JDialog) w).getContentPane(), JOptionPane.class).isEmpty())
					confirm = (JDialog) w;
		}
		// A final copy so the lambda can use it.
		JDialog yes = confirm;
		SwingUtilities.invokeAndWait(() -> button(yes.getContentPane(), "Yes").doClick());
		// An empty task flushes events queued by the removal before the list is read.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals(1, shown(frame).size());
		assertTrue(((String) shown(frame).get(0)).endsWith(b.getPath()));
		assertFalse(read(listFile()).contains(a.getPath()));
		assertEquals("Listen 80\n", read(new File(a, "httpd.conf")));
	}
}
