package coldfusion.tagext.net.websocket.server.proxy.ui;

/***
 * One web site of the local IIS.
 */
class IISWebsite {

	private final String siteName;

	IISWebsite(String siteName) {
		this.siteName = siteName;
	}

	String getSiteName() {
		return siteName;
	}
}
