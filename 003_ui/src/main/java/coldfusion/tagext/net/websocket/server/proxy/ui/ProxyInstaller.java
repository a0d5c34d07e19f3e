package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/***
 * Installs the websocket proxy module into a web server and takes it out again.
 */
abstract class ProxyInstaller {

	abstract boolean installProxy(WSProxyInfo info) throws Exception;

	abstract boolean removeProxy(WSProxyInfo info) throws Exception;

	/***
	 * Gives the entry a new key and a fresh folder, and extracts the module there.
	 * @return the extracted module's path
	 */
	static String extractModule(WSProxyInfo info, String module) throws Exception {
		info.setKey(WSProxyConfigParser.getInstance().newKey());
		String dir = ProxyUtils.getWSProxyFilePath(info.getKey(), true);
		if (dir == null)
			throw new IOException("Cannot create " + ProxyUtils.getWSProxyFilePath(info.getKey(), false));
		String dest = dir + File.separator + module;
		ProxyUtils.extractProxy(info.getResourcePath() + "/" + module, dest, true);
		return dest;
	}

	/***
	 * Writes the module's settings, one a line, each name after the prefix.
	 */
	static void writeSettings(PrintWriter out, WSProxyInfo info, String prefix) {
		out.println(prefix + "Host " + info.getHost());
		out.println(prefix + "Port " + info.getServerConnectport());
		out.println(prefix + "ConnectionPoolSize " + info.getConnectionPoolSize());
	}

	/***
	 * Saves the installed entry in the tool's list.
	 */
	static void register(WSProxyInfo info) throws IOException {
		WSProxyConfigParser parser = WSProxyConfigParser.getInstance();
		parser.addElement(info);
		parser.writePropertyFile();
	}
}
