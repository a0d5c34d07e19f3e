package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/***
 * The web sites of the local IIS, as its tool (ExecuteAppCmd.exe list) names them, one a line.
 */
class IISSiteManager {

	static ArrayList<IISWebsite> getWebSites() throws Exception {
		String exe = ProxyUtils.extractExe();
		if (exe == null)
			throw new IOException(ProxyUtils.JNI_APPCMD_EXE);
		Process p = new ProcessBuilder(exe, "list").redirectErrorStream(true).start();
		ArrayList<IISWebsite> sites = new ArrayList<IISWebsite>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			String line;
			while ((line = in.readLine()) != null)
				if (line.trim().length() > 0)
					sites.add(new IISWebsite(line.trim()));
		}
		if (p.waitFor() != 0)
			throw new IOException(ProxyUtils.JNI_APPCMD_EXE + " list");
		return sites;
	}

	/***
	 * True when a proxy is configured for all sites at once.
	 */
	static boolean isAllSiteConfigured() {
		for (WSProxyInfo info : WSProxyConfigurationFrame.configs)
			if (WSProxyInfo.WS_IIS.equals(info.getWebServer()) && "All".equalsIgnoreCase(info.getWebServerDir()))
				return true;
		return false;
	}
}
