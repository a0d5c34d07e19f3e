/*
 * Checks how WSProxyConfigParser reads an entry line back into a WSProxyInfo and which lines it
 * rejects. Also checks that its entry walk restarts after it returns null.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The rules of the proxy list: how an entry reads back, and the cursor over the entries.
 */
public class WSProxyConfigParserTest {

	/**
	 * This is the shared singleton, so it also holds any entries loaded from the saved list file.
	 */
	private final WSProxyConfigParser parser = WSProxyConfigParser.getInstance();

	@Test
	public void readsApacheAndIISEntries() {
		WSProxyInfo apache = parser.getWSProxyInfo("4=Apache,/etc/httpd/conf,host,8577");
		assertEquals("4", apache.getKey());
		assertEquals("Apache,/etc/httpd/conf,host,8577", apache.toString());
		WSProxyInfo iis = parser.getWSProxyInfo("7=IIS,Default Web Site,localhost,8500,bitness32");
		assertEquals("Default Web Site", iis.getWebServerDir());
		assertEquals("bitness32", iis.getBitness());
		// Fields between the server name and the last two are joined back with commas, so the
		// folder "/a,b" survives.
		assertEquals("/a,b", parser.getWSProxyInfo("1=Apache,/a,b,h,1").getWebServerDir());
	}

	@Test
	public void rejectsWhatIsNoEntry() {
		assertNull(parser.getWSProxyInfo("Apache,/a,h,1"));
		// Apache needs at least four fields after the "=", and "Apache,h,1" has three.
		assertNull(parser.getWSProxyInfo("1=Apache,h,1"));
		// IIS needs at least five fields because of the bitness, and this line has four.
		assertNull(parser.getWSProxyInfo("1=IIS,site,h,1"));
		assertNull(parser.getWSProxyInfo("1=Nginx,/a,h,1"));
	}

	private List<String> walk() {
		List<String> seen = new ArrayList<String>();
		// The walk ends at null, which also resets the cursor, so a second walk sees the same
		// entries.
		for (String e = parser.nextFullEntry(); e != null; e = parser.nextFullEntry())
			seen.add(e);
		return seen;
	}

	@Test
	public void walksTheEntriesAndStartsAgain() {
		WSProxyInfo info = parser.getWSProxyInfo("9000=Apache,/walk,localhost,8577");
		parser.addElement(info);
		try {
			List<String> first = walk();
			assertTrue(first.contains("9000=Apache,/walk,localhost,8577"));
			assertEquals(first, walk());
			// This holds only while 9000 is the highest numeric key: the parser returns 9000 + 1.
			assertEquals("9001", parser.newKey());
		} finally {
			// This only removes the entry from memory. The list file is not rewritten.
			parser.removeElement(info);
		}
	}
}
