package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/***
 * The list of configured proxies: one line an entry, "key=" followed by the text of
 * WSProxyInfo.toString(), in the file wsproxy.properties of ProxyUtils.getProxyFilesPath().
 * The key names the entry's own folder beside the file.
 */
class WSProxyConfigParser {

	private static WSProxyConfigParser instance;

	private final File propertyFile;
	private final LinkedHashMap<String, String> entries = new LinkedHashMap<String, String>();
	private Iterator<Map.Entry<String, String>> cursor;

	private WSProxyConfigParser() {
		propertyFile = new File(ProxyUtils.getProxyFilesPath(), ProxyUtils.BASENAME + ".properties");
		if (propertyFile.isFile()) {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(propertyFile), StandardCharsets.UTF_8))) {
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					int eq = line.indexOf('=');
					if (line.startsWith("#") || eq <= 0)
						continue;
					entries.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			} catch (IOException e) {
				System.out.println(e.getLocalizedMessage());
			}
		}
	}

	static synchronized WSProxyConfigParser getInstance() {
		if (instance == null)
			instance = new WSProxyConfigParser();
		return instance;
	}

	/***
	 * The next saved entry as "key=value"; null after the last one, and the walk starts again.
	 */
	String nextFullEntry() {
		if (cursor == null)
			cursor = new ArrayList<Map.Entry<String, String>>(entries.entrySet()).iterator();
		if (!cursor.hasNext()) {
			cursor = null;
			return null;
		}
		Map.Entry<String, String> e = cursor.next();
		return e.getKey() + "=" + e.getValue();
	}

	/***
	 * Reads an entry "key=webserver,dir,host,port" (IIS: ",bitness" after the port);
	 * null where the entry is not one.
	 */
	WSProxyInfo getWSProxyInfo(String entry) {
		int eq = entry.indexOf('=');
		if (eq <= 0)
			return null;
		String key = entry.substring(0, eq).trim();
		String[] f = entry.substring(eq + 1).split(",", -1);
		boolean iis = f[0].trim().equalsIgnoreCase(WSProxyInfo.WS_IIS);
		int tail = iis ? 3 : 2;
		if (f.length < tail + 2 || !(iis || f[0].trim().equalsIgnoreCase(WSProxyInfo.WS_APACHE)))
			return null;
		int n = f.length;
		String dir = String.join(",", java.util.Arrays.copyOfRange(f, 1, n - tail)).trim();
		if (iis)
			return new WSProxyInfo(key, WSProxyInfo.WS_IIS, dir, f[n - 3].trim(), f[n - 2].trim(), f[n - 1].trim());
		return new WSProxyInfo(key, WSProxyInfo.WS_APACHE, dir, f[n - 2].trim(), f[n - 1].trim());
	}

	/***
	 * A key that no entry has: one more than the highest numeric key.
	 */
	String newKey() {
		int max = 0;
		for (String k : entries.keySet()) {
			try {
				max = Math.max(max, Integer.parseInt(k));
			} catch (NumberFormatException e) {
			}
		}
		return String.valueOf(max + 1);
	}

	void addElement(WSProxyInfo info) {
		entries.put(info.getKey(), info.toString());
	}

	void removeElement(WSProxyInfo info) {
		entries.remove(info.getKey());
	}

	void writePropertyFile() throws IOException {
		propertyFile.getParentFile().mkdirs();
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(propertyFile), StandardCharsets.UTF_8))) {
			for (Map.Entry<String, String> e : entries.entrySet())
				out.println(e.getKey() + "=" + e.getValue());
		}
	}
}
