/*
 * Runs the actions that compute installer variables through the test installer and checks the
 * variables they leave behind. Each test first seeds vars and the fixture files it needs. The
 * tests cover the hotfix properties, the two install timestamps, and which instances still need
 * the update. They also cover validation of a typed instance list, cleanup of quoted console
 * input, finding the API Manager from cfusion's config files, and reading version data from a
 * compiled jar.
 */
package com.adobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.zerog.ia.api.pub.InstallerProxy;

/**
 * Jobs B1-B3 and B5-B8: the actions that work out the installer variables.
 */
public class UpdateVariablesTest extends InstallerTestSupport {

	@Test
	public void hotFixPropsTurnsTheBundledPropertiesIntoVariables() throws Exception {
		InstallerProxy p = run(true, "com.adobe.utils.HotFixProps");
		assertEquals("330003", p.substitute("$BUILD_NUMBER$"));
		// The hotfix name is the build number with a hotfix- prefix.
		assertEquals("hotfix-330003", p.substitute("$HOTFIX_NAME$"));
		assertEquals("3", p.substitute("$HOTFIX_UPDATELEVEL$"));
		assertEquals("true true", p.substitute("$HOTFIX_APIMANAGER$ $HOTFIX_COLDFUSION$"));
	}

	@Test
	public void installDateTimeSetsBothStamps() throws Exception {
		InstallerProxy p = run(true, "com.adobe.utils.InstallDateTime");
		// The first stamp is a mail-style date with weekday, day, month, year, time and zone
		// offset. The second joins two-digit fields and the year with underscores.
		assertTrue(p.substitute("$INSTALL_TIMEDATE$").matches("\\w+, \\d\\d \\w+ \\d{4} \\d\\d:\\d\\d:\\d\\d [+-]\\d{4}"));
		assertTrue(p.substitute("$INSTALL_TIMEDATE_2$").matches("\\d\\d_\\d\\d_\\d{4}_\\d\\d_\\d\\d_\\d\\d"));
	}

	@Test
	public void updatableInstancesKeepsThoseBelowTheUpdate() throws Exception {
		// The numbers after each name set its level and build, so the fixture covers a lower
		// level, the same level on either side of the build cutoff, and a higher level.
		instance("cfusion", 1, 7);
		instance("inst2", 3, 8);
		instance("inst3", 3, 9);
		instance("inst4", 4, 10);
		instancesXml("cfusion", "inst2", "inst3", "inst4");
		InstallerProxy p = run(true, "com.adobe.ia.action.UpdatableInstances");
		// same level but an older build is still updatable; level and build both reached is not
		assertEquals("cfusion,inst2", p.substitute("$UPDABLE_INSTANCES$"));
		// When some instance is updatable, UPDATED_ALREADY stays unset rather than being false.
		assertNull(p.getVariable("$UPDATED_ALREADY$"));

		// With only inst3 and inst4 left, no instance qualifies, and the flag becomes true.
		instancesXml("inst3", "inst4");
		p = run(true, "com.adobe.ia.action.UpdatableInstances");
		assertEquals("true", p.substitute("$UPDATED_ALREADY$"));
	}

	@Test
	public void consoleValidationFlagsTheFirstInstanceNotUpdatable() throws Exception {
		vars.put("UPDABLE_INSTANCES", "cfusion,inst2");
		// Entries are trimmed, and the check stops at the first entry missing from
		// UPDABLE_INSTANCES, so " far " is reported as far and inst9 never is.
		vars.put("INSTANCE_LIST", "inst2, far ,inst9");
		InstallerProxy p = run(true, "com.adobe.ia.action.ConsoleSelectInstValidation");
		assertEquals("far", p.substitute("$INVALID_INST$"));
		assertEquals("false", p.substitute("$IS_VALID_LIST$"));
	}

	@Test
	public void instanceNameInstallFolderAndQuotes() throws Exception {
		// Both values carry surrounding quotes as typed at a console, and the list also has a
		// space after its comma.
		vars.put("INSTANCE_LIST", "\"inst2, cfusion\"");
		vars.put("CF_HOME_FOLDER", "\"/opt/server\"");
		InstallerProxy p = run(true, "com.adobe.ia.action.SilentInstallAction", "com.adobe.ia.customrule.DocRootValidate",
				"com.adobe.ia.action.LoggableInstance");
		// The quotes are stripped from the folder, which becomes USER_INSTALL_DIR.
		assertEquals("/opt/server", p.substitute("$USER_INSTALL_DIR$"));
		assertEquals("inst2,cfusion", p.substitute("$INSTANCE_LIST$"));
		// Here the instance name is cfusion, the last entry of the cleaned list.
		assertEquals("cfusion", p.substitute("$CF_INSTANCE_NAME$"));

		vars.put("INSTANCE_LIST", " inst2 ");
		p = run(true, "com.adobe.ia.action.LoggableInstance");
		// A lone name padded with spaces is trimmed and also becomes the instance name.
		assertEquals("inst2 inst2", p.substitute("$INSTANCE_LIST$ $CF_INSTANCE_NAME$"));
	}

	@Test
	public void apiManagerPathsFindsTheManagerAndItsParts() throws Exception {
		File cf = instance("cfusion", 1, 1);
		File apim = new File(root, "apim");
		// apim.home in cfusion's bin/apim.config points at the manager folder, which gets a core
		// jar and the datastore client but no analytics files.
		write(new File(cf, "bin/apim.config"), "apim.home=" + apim + "\n");
		write(new File(apim, "lib/core.jar"), "");
		write(new File(apim, "database/datastore/redis-cli"), "");
		vars.put("HOTFIX_APIMANAGER", "true");
		InstallerProxy p = run(true, "com.adobe.ia.action.APIManagerPaths");
		// The manager and its datastore exist, analytics does not, and the manager is not in the
		// VM while jvm.config has no apim setting.
		assertEquals("true true false false", p.substitute("$APIMANAGER_EXISTS$ $DATASTORE_EXISTS$ $ANALYTICS_EXISTS$ $APIMANAGER_INVM$"));
		// The backup folder sits under hf-backups in the canonical manager path.
		assertEquals(apim.getCanonicalPath() + "/hf-backups/hotfix-9", p.substitute("$APIMANAGER_BACKUP_PATH$"));

		// Once jvm.config passes apim.home as a JVM argument the manager counts as in the VM, and
		// without lib/core.jar it no longer counts as existing.
		write(new File(cf, "bin/jvm.config"), "java.args=-Dapim.home=" + apim + "\n");
		new File(apim, "lib/core.jar").delete();
		p = run(true, "com.adobe.ia.action.APIManagerPaths");
		assertEquals("false true", p.substitute("$APIMANAGER_EXISTS$ $APIMANAGER_INVM$"));
	}

	@Test
	public void versionChecksReadTheJarsClassVersions() throws Exception {
		File lib = new File(root, "cfusion/lib");
		// Builds a jar whose coldfusion.Version reports major 2025 and minor 3, which the check
		// joins as 2025.3.
		jar(new File(lib, "cfusion.jar"), "coldfusion.Version",
				"package coldfusion; public class Version { public static String getMajor() { return \"2025\"; }"
						+ " public static String getMinor() { return \"3\"; } }");
		jar(new File(lib, "tools.jar"), "Tool", "public class Tool {}");
		vars.put("CFUSION_JAR_PATH", lib + "/cfusion.jar");
		InstallerProxy p = run(true, "com.adobe.ia.action.JavaVersionCheck", "com.adobe.ia.action.VersionCheck");
		assertEquals("2025.3", p.substitute("$CF_VERSION_RUNTIME$"));
		assertEquals("false", p.substitute("$UPDATE_TOOLS_JAR$"));

		vars.put("CFUSION_JAR_PATH", lib + "/tools.jar");
		// A jar without coldfusion.Version yields the word Invalid instead of a version.
		assertEquals("Invalid", run(true, "com.adobe.ia.action.VersionCheck").substitute("$CF_VERSION_RUNTIME$"));

		vars.put("CFUSION_JAR_PATH", root + "/none/cfusion.jar");
		// A jar path that does not exist leaves UPDATE_TOOLS_JAR false instead of failing the
		// action.
		assertEquals("false", run(true, "com.adobe.ia.action.JavaVersionCheck").substitute("$UPDATE_TOOLS_JAR$"));
	}
}
