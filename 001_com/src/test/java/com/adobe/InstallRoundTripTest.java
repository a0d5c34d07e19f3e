/*
 * Runs installer actions against temporary server trees from InstallerTestSupport and checks the
 * files they leave. Each test fills the shared vars map, builds instances and a payload, calls run
 * with action class names in order, then reads files back. The round trip runs UNINSTALL, which is
 * the install list reversed without the logger, and expects the original contents back.
 */
package com.adobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import com.zerog.ia.api.pub.InstallerProxy;

/**
 * Jobs B10-B13: backing up, copying the update in, editing the configs, and taking it all out again.
 */
public class InstallRoundTripTest extends InstallerTestSupport {

	/**
	 * Run in this order, so the logger's backups of the old files are taken before InstallData
	 * writes the new ones.
	 */
	private static final String[] INSTALL = { "com.adobe.utils.Logger", "com.adobe.ia.action.InstallData",
			"com.adobe.ia.action.UpdateConfigs", "com.adobe.utils.XMLUpdate" };
	private static final String[] UNINSTALL = { "com.adobe.utils.XMLUpdate", "com.adobe.ia.action.UpdateConfigs",
			"com.adobe.ia.action.InstallData" };

	/**
	 * instancesXml appends a remote server after these, which InstanceList.getInst skips.
	 */
	private static final String[] INSTANCES = { "cfusion", "cfusion2", "inst2" };

	private void instances() throws Exception {
		// Rewrites each context.xml with the instance name in a comment, so the instances' files
		// differ.
		for (String inst : INSTANCES)
			write(new File(instance(inst, 1, 1), "runtime/conf/context.xml"), "<Context>\n<!-- " + inst
					+ " -->\n<Manager pathname=\"\" />\n<WatchedResource>WEB-INF/web.xml</WatchedResource>\n</Context>\n");
		instancesXml(INSTANCES);
		payload();
		vars.put("INSTANCE_LIST", String.join(",", INSTANCES));
		File item = new File(root, "item.xml");
		// The $...$ placeholders are left for the installer. The round trip expects them filled as
		// hotfix-9 and 3 from the base vars.
		write(item, "<item><cfhf_id>$HOTFIX_NAME$</cfhf_id><cfhf_updatelevel>$HOTFIX_UPDATELEVEL$</cfhf_updatelevel></item>\n");
		vars.put("UPDATEITEM_XML", item.getPath());
	}

	@Test
	public void loggerBacksUpWhatTheUpdateOverwritesAndLogsIt() throws Exception {
		instances();
		// true means the install direction. Only the logger runs, so these checks show its effect
		// before any file is replaced.
		run(true, "com.adobe.utils.Logger");
		for (String inst : INSTANCES) {
			File backup = new File(root, inst + "/hf-updates/hotfix-9/backup");
			assertEquals("old-lib", read(new File(backup, "lib/lib-a.jar")));
			assertEquals("old-js", read(new File(backup, "wwwroot/CFIDE/a.js")));
			assertEquals("old-js", read(new File(root, inst + "/hf-updates/hotfix-9/webroot/CFIDE/a.js")));
			assertEquals("old-update", read(new File(backup, "lib/updates/hf-old.jar")));
			// The old update jar is moved rather than copied: it is in the backup and gone from
			// lib/updates.
			assertFalse(new File(root, inst + "/lib/updates/hf-old.jar").exists());
			String log = read(new File(root, inst + "/hf-updates/hotfix-9/hotfix_filelist.log"));
			// Log entries hold absolute paths under root, after tab-separated Modified, Added or
			// Removed tags.
			assertTrue(log, log.contains("Modified:\t" + root + "/" + inst + "/lib/lib-a.jar"));
			assertTrue(log, log.contains("Added:\t" + root + "/" + inst + "/lib/added.jar"));
			assertTrue(log, log.contains("Removed:\t" + root + "/" + inst + "/lib/updates/hf-old.jar"));
		}
	}

	@Test
	public void installThenUninstallPutsEveryFileBack() throws Exception {
		instances();
		Map<String, String> context = new HashMap<String, String>();
		// Snapshot taken before install, so each instance's uninstalled file is compared with its
		// exact original text.
		for (String inst : INSTANCES)
			context.put(inst, read(new File(root, inst + "/runtime/conf/context.xml")));
		run(true, INSTALL);
		for (String inst : INSTANCES) {
			File dir = new File(root, inst);
			assertEquals(context.get(inst), read(new File(dir, "hf-updates/hotfix-9/backup/runtime/conf/context.xml")));
			assertEquals("new-lib", read(new File(dir, "lib/lib-a.jar")));
			assertEquals("added-lib", read(new File(dir, "lib/added.jar")));
			assertEquals("new-update", read(new File(dir, "lib/updates/hf-new.jar")));
			assertEquals("new-js", read(new File(dir, "wwwroot/CFIDE/a.js")));
			assertTrue(read(new File(dir, "bin/jvm.config")).contains("-Dorg.eclipse.jetty.util.log.class=org.eclipse.jetty.util.log.JavaUtilLog"));
			String edited = read(new File(dir, "runtime/conf/context.xml"));
			assertTrue(edited, edited.contains("LegacyCookieProcessor") && edited.contains("DeltaManager") && edited.contains(inst));
			assertTrue(read(new File(dir, "wwwroot/WEB-INF/web.xml")).contains("GZIPContentEncodingFilter"));
			assertTrue(read(new File(dir, "hf-updates/updates.xml")).contains("<item><cfhf_id>hotfix-9</cfhf_id><cfhf_updatelevel>3</cfhf_updatelevel>"));
		}
		// false means the uninstall direction, with the same vars, so the backups install wrote
		// are found at the same paths.
		run(false, UNINSTALL);
		for (String inst : INSTANCES) {
			File dir = new File(root, inst);
			assertEquals("old-lib", read(new File(dir, "lib/lib-a.jar")));
			assertFalse(new File(dir, "lib/added.jar").exists());
			assertFalse(new File(dir, "lib/updates/hf-new.jar").exists());
			assertEquals("old-update", read(new File(dir, "lib/updates/hf-old.jar")));
			assertEquals("old-js", read(new File(dir, "wwwroot/CFIDE/a.js")));
			assertEquals(context.get(inst), read(new File(dir, "runtime/conf/context.xml")));
			assertFalse(read(new File(dir, "wwwroot/WEB-INF/web.xml")).contains("GZIP"));
			assertFalse(read(new File(dir, "hf-updates/updates.xml")).contains("hotfix-9"));
			// Uninstall also removes the backup folder once it has restored from it.
			assertFalse(new File(dir, "hf-updates/hotfix-9/backup").exists());
		}
	}

	@Test
	public void installFilesMovesThePayloadIntoTheFilesOnlyFolder() throws Exception {
		// Only the payload is built; this test has no instance or instances.xml.
		payload();
		File dest = new File(root, "files-only");
		vars.put("FILES_ONLY_DIR", dest.getPath());
		run(true, "com.adobe.ia.action.InstallFiles");
		assertEquals("new-lib", read(new File(dest, "cfusion/lib/lib-a.jar")));
		assertEquals("new-update", read(new File(dest, "cfusion/lib/updates/hf-new.jar")));
		assertEquals("new-js", read(new File(dest, "cfusion/wwwroot/CFIDE/a.js")));
		// The payload's cfusion folder is gone, so the files were moved. The updates and wwwroot
		// payload folders also land under cfusion in the destination.
		assertFalse(new File(root, "payload/cfusion").exists());
	}

	@Test
	public void startScriptsAndApiManagerConfigsAreEdited() throws Exception {
		File cf = instance("cfusion", 1, 1);
		instancesXml("cfusion");
		// The list has a leading space, and the cfusion start script is still expected to be
		// edited.
		vars.put("INSTANCE_LIST", " cfusion");
		// Replaces instance()'s start script with one whose su -c wrapper gets removed.
		write(new File(cf, "bin/coldfusion"), "RUNTIME_USER=\"srv\"\nsu $RUNTIME_USER -c \"$CMD -start &\"\n");
		File apim = new File(root, "apim");
		write(new File(apim, "bin/apimanager"), "su $RUNTIME_USER -c \"java x.GrootServer &\"\n");
		write(new File(apim, "conf/config.xml"), "<server name=\"proxy\">\n<server name=\"portal\">\n");
		write(new File(apim, "conf/default_conf.xml"), "<entityBaseURL><![CDATA[http://localhost:9100/]]></entityBaseURL>\n");
		vars.put("APIMANAGER_PATH", apim.getPath());
		vars.put("APIMANAGER_BACKUP_PATH", root + "/apim-backup");
		// wsconfig.jar is built to write its arguments to calls.log, so the test can check it was
		// run with -upgrade.
		jar(new File(cf, "runtime/lib/wsconfig.jar"), "Main",
				"public class Main { public static void main(String[] a) throws Exception { java.nio.file.Files.write(java.nio.file.Paths.get(\""
						+ callLog() + "\"), (\"wsconfig \" + String.join(\" \", a)).getBytes()); } }");
		InstallerProxy p = run(true, "com.adobe.ia.action.UpdateCFStartScript", "com.adobe.ia.action.UpdateAPIMScriptUnix",
				"com.adobe.ia.action.UpdateAPIMConfig", "com.adobe.ia.action.ConfigureConnector");
		// The _hf copy drops the su -c wrapper and its quotes but keeps RUNTIME_USER.
		assertEquals("RUNTIME_USER=\"srv\"\n$CMD -start &\n", read(new File(cf, "bin/coldfusion_hf")));
		assertTrue(new File(cf, "bin/coldfusion_hf").canExecute());
		// The user from RUNTIME_USER is readable through the returned proxy as
		// SERVER_RUNTIME_USER.
		assertEquals("srv", p.substitute("$SERVER_RUNTIME_USER$"));
		assertEquals("java x.GrootServer &\n", read(new File(apim, "bin/apimanager_hf")));
		assertTrue(read(new File(apim, "conf/config.xml")).contains("proxysslconfig.xml"));
		assertTrue(read(new File(apim, "conf/default_conf.xml")).contains("<invalidLoginAttempts>5</invalidLoginAttempts>"));
		// The backup holds config.xml as it was before the edit.
		assertEquals("<server name=\"proxy\">\n<server name=\"portal\">\n", read(new File(root, "apim-backup/conf/config.xml")));
		assertEquals("wsconfig -upgrade", read(callLog()));
	}

	@Test
	public void uninstallerFolderForEachExtraInstance() throws Exception {
		File uninstaller = new File(root, "cfusion/uninstall");
		write(new File(uninstaller, "uninstaller.jar"), "jar");
		vars.put("USER_MAGIC_FOLDER_7", uninstaller.getPath());
		vars.put("UNINSTALL_LAYOUT_SERVER_LIST", "cfusion,inst2");
		vars.put("INSTANCE_LIST", "cfusion,inst2");
		// inst2 exists but has no uninstall folder yet.
		new File(root, "inst2").mkdirs();
		run(true, "com.adobe.ia.action.UninstallServersListAction");
		File copy = new File(root, "inst2/uninstall");
		assertEquals("jar", read(new File(copy, "uninstaller.jar")));
		Properties p = new Properties();
		p.load(new java.io.FileReader(new File(copy, "installvariables.properties")));
		assertEquals("inst2", p.getProperty("INSTANCE_LIST"));
		// DOC_ROOT is written fully substituted and still names cfusion, though the copy is for
		// inst2.
		assertEquals(root + "/cfusion/wwwroot", p.getProperty("DOC_ROOT"));
		assertFalse(new File(root, "cfusion/uninstall/installvariables.properties").exists());
	}
}
