/*
 * Adds the websocket proxy to an Apache server by editing httpd.conf in the entry's web server
 * folder, and takes it out again. installProxy extracts the module into a fresh folder for the
 * entry and writes mod_wsproxy.conf beside it. That file loads the module and holds its settings.
 * installProxy then appends an Include of that file to httpd.conf and registers the entry.
 * removeProxy drops that exact Include line and deletes the entry's folder.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/***
 * Apache: the module and its config go into the entry's folder; the conf folder's httpd.conf includes the config.
 */
class ApacheProxyInstaller extends ProxyInstaller {

	static final String MODULE = "mod_wsproxy.so";
	static final String CONF = "mod_wsproxy.conf";

	private static ApacheProxyInstaller instance;

	static synchronized ApacheProxyInstaller getInstance() {
		if (instance == null)
			instance = new ApacheProxyInstaller();
		return instance;
	}

	@Override
	boolean installProxy(WSProxyInfo info) throws Exception {
		File httpdConf = new File(info.getWebServerDir(), "httpd.conf");
		// Checked before extractModule, so a folder without httpd.conf gets no new key and no
		// module folder.
		if (!httpdConf.isFile())
			throw new FileNotFoundException(httpdConf.getPath() + " not found");
		String module = extractModule(info, MODULE);
		File conf = new File(new File(module).getParentFile(), CONF);
		try (PrintWriter out = new PrintWriter(conf, "UTF-8")) {
			out.println("LoadModule wsproxy_module \"" + module + "\"");
			out.println("<IfModule wsproxy_module>");
			// With this prefix each setting reads like "    WSProxyPort 9000" inside the IfModule
			// block.
			writeSettings(out, info, "    WSProxy");
			out.println("</IfModule>");
		}
		List<String> lines = new ArrayList<String>(Files.readAllLines(httpdConf.toPath(), StandardCharsets.UTF_8));
		// The line is appended at the end. removeProxy finds it again only by exact text, so both
		// sides must build it through includeLine.
		lines.add(includeLine(conf));
		Files.write(httpdConf.toPath(), lines, StandardCharsets.UTF_8);
		register(info);
		return true;
	}

	@Override
	boolean removeProxy(WSProxyInfo info) throws Exception {
		// The false flag asks only for the entry's folder path, built from its key, without
		// creating it.
		String dir = ProxyUtils.getWSProxyFilePath(info.getKey(), false);
		File httpdConf = new File(info.getWebServerDir(), "httpd.conf");
		if (httpdConf.isFile()) {
			String include = includeLine(new File(dir, CONF));
			List<String> kept = new ArrayList<String>();
			for (String line : Files.readAllLines(httpdConf.toPath(), StandardCharsets.UTF_8))
				if (!line.trim().equals(include))
					kept.add(line);
			Files.write(httpdConf.toPath(), kept, StandardCharsets.UTF_8);
		}
		// The folder is deleted even when httpd.conf is gone.
		ProxyUtils.deleteDirectory(dir);
		return true;
	}

	/**
	 * An absolute path gives the same text at install and at removal, whatever the working folder.
	 */
	private static String includeLine(File conf) {
		return "Include \"" + conf.getAbsolutePath() + "\"";
	}
}
