/*
 * Gives each test a fresh temporary root and fills vars with installer variables before each test.
 * Builders make the files the actions work on: instance writes an installed tree, instancesXml
 * lists instances, payload adds the update, and jar compiles a runnable class. run hands vars to
 * Runner and runs the named actions in order. Many vars refer to others in $NAME$ form and are not
 * expanded here.
 */
package com.adobe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.Runner;

/**
 * Makes installed server trees and the update payload, and runs actions as the installer runner does.
 */
public abstract class InstallerTestSupport {

	/**
	 * JUnit makes a new folder per test and deletes it afterwards, so tests share no files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected File root;
	protected final Map<String, String> vars = new LinkedHashMap<String, String>();

	@Before
	public void variables() throws IOException {
		root = tmp.getRoot();
		vars.put("INSTALLER_LOCALE", "en");
		vars.put("IS_WINDOWS", "false");
		vars.put("INSTALLER_TYPE_1", "standalone");
		vars.put("J2EE_CONST", "j2ee");
		vars.put("CF_DEF_INST_NAME", "cfusion");
		vars.put("CF_INSTANCE_NAME", "cfusion");
		// Built with / and root's text form, matching the absolute paths the tests assert in logs
		// and properties files.
		vars.put("CF_INSTANCE_ROOT", root + "/cfusion");
		vars.put("SERVER_INST_XML", root + "/instances.xml");
		vars.put("HF_UPDATES_XML", "hf-updates/updates.xml");
		vars.put("HOTFIX_NAME", "hotfix-9");
		vars.put("HOTFIX_UPDATELEVEL", "3");
		vars.put("BUILD_NUMBER", "9");
		vars.put("INSTALLED_UPDATE_LEVEL", "1");
		vars.put("INSTALL_SUCCESS", "SUCCESS");
		vars.put("INSTALLER_DATA_DIR", root + "/payload");
		// For example, UPDATES_DATA_DIR expands to <root>/payload/updates, where payload() writes
		// hf-new.jar.
		vars.put("UPDATES_DATA_DIR", "$INSTALLER_DATA_DIR$/updates");
		vars.put("CFUSION_DATA_DIR", "$INSTALLER_DATA_DIR$/cfusion");
		vars.put("DOC_DATA_DIR", "$INSTALLER_DATA_DIR$/wwwroot");
		vars.put("UPDATES_HOTFIX", "$CF_INSTANCE_ROOT$/lib/updates");
		vars.put("LIB_HOTFIX", "$CF_INSTANCE_ROOT$");
		vars.put("DOC_ROOT", "$CF_INSTANCE_ROOT$/wwwroot");
		vars.put("BACKUP_REL_PATH", "/hf-updates/$HOTFIX_NAME$/backup");
		// Two references joined with no separator, since BACKUP_REL_PATH starts with /. This gives
		// <root>/cfusion/hf-updates/hotfix-9/backup.
		vars.put("USER_MAGIC_FOLDER_5", "$CF_INSTANCE_ROOT$$BACKUP_REL_PATH$");
		vars.put("INSTALL_LOG_DIR", "$CF_INSTANCE_ROOT$/hf-updates/$HOTFIX_NAME$");
		vars.put("WEBROOT_BACKUP_DIR", "$INSTALL_LOG_DIR$/webroot");
		vars.put("INSTALL_LOG_FILE", "$INSTALL_LOG_DIR$/hotfix_filelist.log");
		vars.put("INSTALL_UPDATES_DIR", "$CF_INSTANCE_ROOT$/hf-updates");
		vars.put("UPDATES_XML", "$CF_INSTANCE_ROOT$/hf-updates/updates.xml");
		vars.put("DEST_UPDATES_FILE", "$UPDATES_XML$");
		vars.put("UPDATES_DIR_NAME", "hf-updates");
		vars.put("JVMCONF_BACKUP_DIR", "$USER_MAGIC_FOLDER_5$/bin");
		vars.put("CONTEXTXML_BACKUP_DIR", "$USER_MAGIC_FOLDER_5$/runtime/conf");
		// Relative to an instance root. The round trip expects lib/added.jar gone after uninstall.
		vars.put("UNINSTALL_ADDED_FILES_LIB", "/lib/added.jar");
	}

	protected InstallerProxy run(boolean install, String... actions) throws Exception {
		// Proxies are set from vars as they are at this call. The returned proxy lets a test read
		// variables the actions set.
		InstallerProxy proxy = Runner.setProxies(vars, new Properties());
		Runner.runActions(install, actions);
		return proxy;
	}

	protected static void write(File file, String text) throws IOException {
		// Parent folders are made first, then the text is written as UTF-8, replacing any existing
		// file.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	protected static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	protected File callLog() {
		// Both the instance start scripts and the jar built by
		// startScriptsAndApiManagerConfigsAreEdited write their arguments here.
		return new File(root, "calls.log");
	}

	/** instances.xml with the named local instances and one remote server. */
	protected void instancesXml(String... names) throws IOException {
		StringBuilder xml = new StringBuilder("<servers>\n");
		for (String name : names)
			xml.append("<server><name>" + name + "</name><directory>" + root + "/" + name + "</directory></server>\n");
		// One remote server with no directory is always appended, so readers of this file must
		// skip it.
		xml.append("<server remote=\"true\"><name>far</name><host>localhost</host></server>\n</servers>\n");
		write(new File(root, "instances.xml"), xml.toString());
	}

	/** An installed instance at the given update level, whose bin/coldfusion records its calls. */
	protected File instance(String name, int level, int build) throws IOException {
		File dir = new File(root, name);
		// The script appends the instance name and its arguments to calls.log on each call.
		write(new File(dir, "bin/coldfusion"), "#!/bin/sh\nRUNTIME_USER=\"nobody\"\necho \"" + name + " $@\" >> " + callLog() + "\n");
		new File(dir, "bin/coldfusion").setExecutable(true);
		write(new File(dir, "bin/jvm.config"), "java.args=-Xmx512m -Dcoldfusion.home={application.home}\n");
		write(new File(dir, "lib/lib-a.jar"), "old-lib");
		write(new File(dir, "lib/updates/hf-old.jar"), "old-update");
		write(new File(dir, "wwwroot/CFIDE/a.js"), "old-js");
		write(new File(dir, "wwwroot/WEB-INF/web.xml"), "<param-value>coldfusion.rest.servlet.CFResponseFilter</param-value>\n");
		write(new File(dir, "runtime/conf/context.xml"), "<Context>\n<Manager pathname=\"\" />\n<WatchedResource>WEB-INF/web.xml</WatchedResource>\n</Context>\n");
		write(new File(dir, "runtime/conf/server.xml"), "<Server/>\n");
		// The existing entry is named hotfix-<build>, so with build 1 it differs from the hotfix-9
		// being installed.
		write(new File(dir, "hf-updates/updates.xml"), "<updates>\n<item><cfhf_id>hotfix-" + build + "</cfhf_id><cfhf_updatelevel>" + level
				+ "</cfhf_updatelevel><cfhf_buildnumber>" + build + "</cfhf_buildnumber></item>\n</updates>\n");
		return dir;
	}

	/** The update's files: a new update jar, a changed and an added library, a changed web file. */
	protected void payload() throws IOException {
		write(new File(root, "payload/updates/hf-new.jar"), "new-update");
		write(new File(root, "payload/cfusion/lib/lib-a.jar"), "new-lib");
		write(new File(root, "payload/cfusion/lib/added.jar"), "added-lib");
		write(new File(root, "payload/wwwroot/CFIDE/a.js"), "new-js");
	}

	/** Compiles one class and puts it in a jar, with it as the main class. */
	protected File jar(File jar, String className, String source) throws IOException {
		// Each call compiles into a new temporary folder, so sources and classes from separate
		// calls don't collide.
		File base = tmp.newFolder();
		String path = className.replace('.', '/');
		File src = new File(base, path + ".java");
		write(src, source);
		// getSystemJavaCompiler returns null on a runtime without a compiler, so tests that call
		// jar need a JDK.
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		if (javac.run(null, null, null, "-d", base.getPath(), src.getPath()) != 0)
			throw new IOException("javac failed");
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Main-Class lets the jar be started with java -jar.
		mf.getMainAttributes().put(Attributes.Name.MAIN_CLASS, className);
		jar.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
			// Only this one class file goes in; any nested or extra classes compiled from the
			// source are left out.
			out.putNextEntry(new JarEntry(path + ".class"));
			out.write(Files.readAllBytes(new File(base, path + ".class").toPath()));
		}
		return jar;
	}
}
