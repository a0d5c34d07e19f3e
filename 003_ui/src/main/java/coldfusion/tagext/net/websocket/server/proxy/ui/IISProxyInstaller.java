package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.File;
import java.io.PrintWriter;

/***
 * IIS: the module and its settings go into the entry's folder; the IIS tool (ExecuteAppCmd.exe, extracted
 * from the jar) adds the module to the web site, or to every site for "All", and removes it again.
 */
class IISProxyInstaller extends ProxyInstaller {

	static final String MODULE = "wsproxy_isapi.dll";
	static final String SETTINGS = "wsproxy.ini";

	private static IISProxyInstaller instance;

	static synchronized IISProxyInstaller getInstance() {
		if (instance == null)
			instance = new IISProxyInstaller();
		return instance;
	}

	@Override
	boolean installProxy(WSProxyInfo info) throws Exception {
		String exe = ProxyUtils.extractExe();
		if (exe == null)
			return false;
		String module = extractModule(info, MODULE);
		try (PrintWriter out = new PrintWriter(new File(new File(module).getParentFile(), SETTINGS), "UTF-8")) {
			writeSettings(out, info, "");
		}
		if (ProxyUtils.executeCommand(new String[] { exe, "add", info.getWebServerDir(), module }) != 0) {
			ProxyUtils.deleteDirectory(new File(module).getParent());
			return false;
		}
		register(info);
		return true;
	}

	@Override
	boolean removeProxy(WSProxyInfo info) throws Exception {
		String exe = ProxyUtils.extractExe();
		if (exe == null)
			return false;
		String dir = ProxyUtils.getWSProxyFilePath(info.getKey(), false);
		int result = ProxyUtils.executeCommand(new String[] { exe, "remove", info.getWebServerDir(), dir + File.separator + MODULE });
		ProxyUtils.deleteDirectory(dir);
		return result == 0;
	}
}
