/*
 * Checks the helper rules that the installer actions depend on. InstanceList.getInst must turn an
 * instances file into a name-to-directory map in file order. CopyUtils.updateFile and the two
 * context.xml updaters must leave a file unchanged when they are called again. A failed
 * CopyUtils.moveFolderToFolder must be reported on IASys.err, and Executes.execStringArray must
 * collect a long command output in full. Each test writes its fixtures under root and reads the
 * file back to compare exact text.
 */
package com.adobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Map;

import org.junit.Test;

import com.adobe.utils.CopyUtils;
import com.adobe.utils.Executes;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.IASys;

/**
 * The rules the actions rest on: reading instances.xml and CopyUtils' text edits.
 */
public class RulesTest extends InstallerTestSupport {

	@Test
	public void instanceListKeepsLocalServersInOrder() throws Exception {
		instancesXml("cfusion", "b", "a");
		Map<String, String> inst = InstanceList.getInst(root + "/instances.xml");
		// The key order shows the map keeps the order the servers were written in; sorting would
		// give [a, b, cfusion].
		assertEquals("[cfusion, b, a]", inst.keySet().toString());
		// Each value is the instance's folder, which is root plus the instance name.
		assertEquals(root + "/b", inst.get("b"));
		// A file that does not exist yields an empty map instead of an exception.
		assertTrue(InstanceList.getInst(root + "/none.xml").isEmpty());
	}

	@Test
	public void updateFileEditsOnceOnly() throws Exception {
		File f = new File(root, "jvm.config");
		write(f, "args=-Da=1\n");
		CopyUtils.updateFile(f.getPath(), "-Da=1", "-Da=1 -Db=2", "-Db=2", false, "cfusion", "cfusion");
		// The second identical call must leave the file unchanged, so the expected text holds
		// -Db=2 only once.
		CopyUtils.updateFile(f.getPath(), "-Da=1", "-Da=1 -Db=2", "-Db=2", false, "cfusion", "cfusion");
		assertEquals("args=-Da=1 -Db=2\n", read(f));
	}

	@Test
	public void updateFileRenamesTheDefaultInstanceOnce() throws Exception {
		File f = new File(root, "jvm.config");
		write(f, "home=/srv/cfusion\n");
		// With the flag set and empty search strings, the only change is renaming cfusion to inst2
		// in paths.
		CopyUtils.updateFile(f.getPath(), "", "", "", true, "cfusion", "inst2");
		assertEquals("home=/srv/inst2\n", read(f));
		write(f, "home=/srv/cfusion /srv/inst2\n");
		// When the new name already appears on the line, the rename is skipped, so a second run
		// cannot produce /srv/inst2 /srv/inst2.
		CopyUtils.updateFile(f.getPath(), "", "", "", true, "cfusion", "inst2");
		assertEquals("home=/srv/cfusion /srv/inst2\n", read(f));
	}

	@Test
	public void contextXmlGetsItsLinesOnce() throws Exception {
		File f = new File(root, "cfusion/context.xml");
		write(f, "<Context>\n<Manager pathname=\"\" />\n<WatchedResource>WEB-INF/web.xml</WatchedResource>\n</Context>\n");
		// Both updaters run twice to show that each adds its lines only once.
		for (int i = 0; i < 2; i++) {
			CopyUtils.updateContextXML(f.getPath(), "cfusion", "cfusion");
			CopyUtils.updateContextXML2(f.getPath(), "cfusion", "cfusion");
		}
		String xml = read(f);
		// Equal first and last positions allow at most one occurrence. The ordering check below
		// also requires DeltaManager to be present, after the existing Manager element.
		assertEquals(xml.indexOf("DeltaManager"), xml.lastIndexOf("DeltaManager"));
		assertEquals(xml.indexOf("<CookieProcessor"), xml.lastIndexOf("<CookieProcessor"));
		assertTrue(xml.indexOf("DeltaManager") > xml.indexOf("<Manager pathname"));

		// A Context with neither a Manager nor a WatchedResource line must come back unchanged, so
		// nothing is added without those lines to attach to.
		write(f, "<Context>\n</Context>\n");
		CopyUtils.updateContextXML(f.getPath(), "cfusion", "cfusion");
		CopyUtils.updateContextXML2(f.getPath(), "cfusion", "cfusion");
		assertEquals("<Context>\n</Context>\n", read(f));
	}

	@Test
	public void aFailedMoveIsLogged() throws Exception {
		// Source and target both hold a dir folder with different files, so the move meets a
		// target that already exists.
		write(new File(root, "a/dir/x"), "x");
		write(new File(root, "b/dir/y"), "y");
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// IASys.err is swapped for a capturing stream and restored in finally, so later tests log
		// to System.err again.
		IASys.err = new PrintStream(log, true);
		try {
			CopyUtils.moveFolderToFolder(root + "/a/dir", root + "/b", run(true));
		} finally {
			IASys.err = System.err;
		}
		// The captured log is also the failure message, so a failed assertion shows what was
		// logged.
		assertTrue(log.toString(), log.toString().contains("error 97"));
	}

	/**
	 * The timeout turns a hang, such as a child blocked on a full output pipe, into a failure.
	 */
	@Test(timeout = 20000)
	public void aCommandWithMuchOutputIsReadToTheEnd() {
		// 100000 lines of abc plus a newline are 400000 characters, but 300000 is 100000 times
		// three, so the expected length requires the line breaks to be dropped.
		assertEquals(300000, Executes.execStringArray(new String[] { "/bin/sh", "-c", "yes abc | head -n 100000" }, true, null).length());
	}
}
