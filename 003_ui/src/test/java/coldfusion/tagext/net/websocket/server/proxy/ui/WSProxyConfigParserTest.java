package coldfusion.tagext.net.websocket.server.proxy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The rules of the proxy list: how an entry reads back, and the cursor over the entries.
 */
public class WSProxyConfigParserTest {

	private final WSProxyConfigParser parser = WSProxyConfigParser.getInstance();

	@Test
	public void readsApacheAndIISEntries() {
		WSProxyInfo apache = parser.getWSProxyInfo("4=Apache,/etc/httpd/conf,host,8577");
		assertEquals("4", apache.getKey());
		assertEquals("Apache,/etc/httpd/conf,host,8577", apache.toString());
		WSProxyInfo iis = parser.getWSProxyInfo("7=IIS,Default Web Site,localhost,8500,bitness32");
		assertEquals("Default Web Site", iis.getWebServerDir());
		assertEquals("bitness32", iis.getBitness());
		assertEquals("/a,b", parser.getWSProxyInfo("1=Apache,/a,b,h,1").getWebServerDir());
	}

	@Test
	public void rejectsWhatIsNoEntry() {
		assertNull(parser.getWSProxyInfo("Apache,/a,h,1"));
		assertNull(parser.getWSProxyInfo("1=Apache,h,1"));
		assertNull(parser.getWSProxyInfo("1=IIS,site,h,1"));
		assertNull(parser.getWSProxyInfo("1=Nginx,/a,h,1"));
	}

	@Test
	public void walksTheEntriesAndStartsAgain() throws Exception {
		WSProxyToolTest.run("-removeall");
		File conf = Files.createTempDirectory("conf").toFile();
		Files.write(new File(conf, "httpd.conf").toPath(), new byte[0]);
		WSProxyToolTest.run("-ws", "Apache", "-dir", conf.getPath());
		try {
			String first = parser.nextFullEntry();
			assertEquals("Apache," + conf.getPath() + ",localhost,8577", first.substring(first.indexOf('=') + 1));
			assertNull(parser.nextFullEntry());
			assertEquals(first, parser.nextFullEntry());
			assertNull(parser.nextFullEntry());
			assertEquals(String.valueOf(Integer.parseInt(first.substring(0, first.indexOf('='))) + 1), parser.newKey());
		} finally {
			WSProxyToolTest.run("-removeall");
		}
	}
}
