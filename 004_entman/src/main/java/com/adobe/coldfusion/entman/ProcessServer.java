/*
 * Keeps a registry of server instances in instances.xml under configDir, parsed once into a cached
 * TreeNode tree that callers read and edit in place and write back whole. Local entries carry a
 * directory, and their ports are read from that directory's runtime/conf/server.xml; remote
 * entries carry host, ports, credentials and a load-balancing factor. Local instances are probed
 * over HTTP and sockets and started or stopped by running a JVM through Ant tasks built from
 * bin/jvm.config. addServer clones the first listed entry into a new directory, picks ports unused
 * by other local instances, and rewrites paths in scripts, neo XML files, jvm.config and hotfix
 * files before registering the new entry. serverName, and optionally serverDir, must be set before
 * addServer, deleteServer or the config helpers run.
 */
package com.adobe.coldfusion.entman;

import com.adobe.coldfusion.launcher.JettyConfXmlHandler;
import com.adobe.coldfusion.launcher.ParserUtils;
import com.adobe.coldfusion.launcher.ServerConfigParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.catalina.startup.ExpandWar;
import org.apache.jasper.JasperException;
import org.apache.jasper.xmlparser.TreeNode;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.ExecTask;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ProcessServer {

	private static final String NEO_SECURITY_XML = "neo-security.xml";
	private static final String configFileName = "instances.xml";

	/**
	 * Fixed mask that listRemoteServer hands out in place of a stored password; addRemoteServer
	 * treats an incoming password equal to it as a request to keep the previous hash held in
	 * tempnode.
	 */
	private static final String staticpassword = "***************";

	/**
	 * Placeholder in jvm.config values that is replaced with the instance directory before a JVM
	 * is started or stopped.
	 */
	private static final String applicationhome = "{application.home}";

	/**
	 * Directory that holds instances.xml; getConfigFile resolves against it, so it must be set
	 * before the first config access.
	 */
	protected File configDir;
	protected String baseDir;
	/**
	 * Target instance for addServer, deleteServer, deleteConfig, updateConfig and the hotfix
	 * helpers; methods that take their own serverName parameter ignore this field.
	 */
	protected String serverName;
	/**
	 * Directory under an instance root holding updates.xml and one subdirectory per hotfix; its
	 * presence in the base server turns on the hotfix steps of addServer.
	 */
	protected static final String hfUpdatesDir =  "hf-updates";
	private static final String hfUpdatesFile = "updates.xml";
	private static final String hfInstallVarFile = "installvariables.properties";
	private static final String hfLogFile = "hotfix_filelist.log";
	private static final String webinf = "wwwroot" + File.separator + "WEB-INF";
	
	/**
	 * Directory for the new instance; when null, addServer, updatePorts and updateConfig use a
	 * sibling of the base server named serverName. The jvm.config, neo XML and jetty helpers read
	 * it directly through getServerDir().
	 */
	protected String serverDir = null;
	/**
	 * Cached parse of instances.xml. Once non-null it is reused and edited in place, and store,
	 * deleteConfig and updateConfig serialize it back, so later edits to the file by others are
	 * not seen by this object.
	 */
	protected TreeNode treeNode=null;
	private Log logger = LogFactory.getLog(this.getClass());
	/**
	 * Entry removed by the most recent deleteConfig; addRemoteServer reads its adminpassword when
	 * the incoming password equals the mask, then clears it, so deleting and re-adding a remote
	 * server keeps the old hash.
	 */
	private TreeNode tempnode = null;
	
	/**
	 * Subdirectories of the base server's runtime directory copied into the new runtime directory.
	 */
	protected static final String[] baseDirectories = {"conf", "lib", "bin", "manager"};
	/**
	 * Paths under the base server root copied into the new instance; any entry that is missing or
	 * unreadable in the base is skipped.
	 */
	protected static final String[] cfusionDirectories = {"MonitoringServer", "charting",
			"db" + File.separator + "slserver54", "CustomTags", "bin", "registry", "db" + File.separator + "sybase",
			"db" + File.separator + "slserver54", "gateway", "lib", "wwwroot" + File.separator + "CFIDE", "Mail",
			"wwwroot" + File.separator + "cf_scripts", "cfx", "cache", "jintegra", "stubs", "hf-updates"};
	/**
	 * Directories deleted from the new instance after copying.
	 */
	protected static final String[] excludeFiles = {"wwwroot" + File.separator + "CFIDE" + File.separator + "gettingstarted",
			"wwwroot" + File.separator + "CFIDE" + File.separator + "administrator" + File.separator + "entman"};
	/**
	 * Index 0 receives the new internal connector port in updateNeoXml; index 1 has its websocket
	 * ports moved to free values.
	 */
	protected static final String[] neoXmlFiles = {"neo-metric.xml", "neo-websocket.xml"};
	/**
	 * Archive in runtime/bin that addServer deletes from the new instance and copies again from
	 * the base as its last step.
	 */
	protected static final String commonsdaemonnative = "commons-daemon-native.tar.gz";
	
	/**
	 * Parses instances.xml on first use and caches the tree. On a parse failure the error is
	 * logged and null is returned; the cache stays null, so the next call tries again. Most
	 * callers dereference the result without a null check.
	 */
	protected TreeNode getRootNode() {
		
		if(treeNode != null){
			return treeNode;
		}
		
		ParserUtils utils = new ParserUtils(false);
		File configFile = getConfigFile();
		
		URI uri = configFile.toURI();
		InputSource is = new InputSource(uri.toString());
		
		try {
		
			treeNode = utils.parseXMLDocument(uri.toString(), is);
		
		} catch (Throwable t) {
		
			logger.error("Error parsing config file: " + configFile.getAbsolutePath(), t);
		
		}
		
		return treeNode;
	}
	
	public static String getConfigFileName() {
		return configFileName;
	}
	
	public String getServerDir() {
		return serverDir;
	}
	
	public void setServerDir(String serverDir) {
		this.serverDir = serverDir;
	}
	
	public void setServerName(String serverName) {
		this.serverName=serverName;
	}
	
	/**
	 * Wraps the path in a File; changing it after the first parse has no effect on the cached
	 * tree.
	 */
	public void setConfigDir(String configDir) {
		this.configDir=new File(configDir);
	}
	
	private File getConfigFile() {
		
		return new File(configDir, getConfigFileName());
	
	}
	
	/**
	 * Parses the instance's runtime/conf/server.xml and asks whether the connector on the given
	 * port is secure; a parse failure yields false. isServerActive uses this to pick https over
	 * http.
	 */
	private boolean isSecure(String directory, String port) {
	
		String serverConfig = directory+File.separator+"runtime"+File.separator+"conf"+File.separator+"server.xml";
	
		ServerConfigParser parser = new ServerConfigParser(serverConfig);
	
		try {
	
			parser.parse();
	
		} catch (JasperException e) {
			return false;
		}
	
		boolean secure = parser.isSecure(port);
		parser.close();
	
		return secure;
	}
	
	
	
	/**
	 * Returns the internal connector port of a named local entry, or an empty string when no entry
	 * matches or server.xml cannot be parsed.
	 */
	public String getInternalPort(String serverName) {
		String port="";
		TreeNode treeNode = getServerNode(serverName);
		
		if(treeNode != null) {
		
			String directory = treeNode.findChild("directory").getBody();
			port = getPort(directory, true);
		
		}
		return port;
	}
	
	/**
	 * Reads a connector port from directory/runtime/conf/server.xml. internal=true gives the port
	 * that doList and isServerActive treat as the HTTP port; false gives the port reported as
	 * remoteport. Returns an empty string when parsing fails, and re-parses the file on every
	 * call.
	 */
	public String getPort(String directory, boolean internal){
		
		String port="";
		String serverConfig = directory+File.separator+"runtime"+File.separator+"conf"+File.separator+"server.xml";
	
		ServerConfigParser parser = new ServerConfigParser(serverConfig);
	
		try {
			parser.parse();
		} catch (JasperException e) {
			return "";
		}
	
		port = parser.getConnectorPort(internal);
		parser.close();

		return port;
	}
	
	/**
	 * Falls back to "1" when the entry has no lbfactor child. serverName must name an existing
	 * entry, because the node is dereferenced without a null check.
	 */
	public String getLoadBalancingFactor(String serverName) {
		
		TreeNode serverNode = getServerNode(serverName);
		TreeNode lbFactorNode = serverNode.findChild("lbfactor");
		
		if(lbFactorNode != null) {
		
			return lbFactorNode.getBody();
		
		}

		return "1";
	
	}
	
	/**
	 * Serializes the whole cached tree over instances.xml. Errors are logged, not thrown, so
	 * callers cannot tell whether the write happened.
	 */
	private void store() {
	
		FileWriter writer = null;
		try {
		
			writer = new FileWriter(getConfigFile());
			writer.write(getRootNode().toString());
		
		} catch(Throwable t) {
			logger.error("Error storing " + getConfigFileName() + ":", t);
		}  finally {
		
			if(writer != null) {
				try { writer.close(); } catch (IOException e) {}
		
			}
		
		}
	
	}
	
	/**
	 * Creates an lbfactor child when none exists; constructing a TreeNode with a parent attaches
	 * it to that parent. The whole file is then rewritten through store.
	 */
	public void setLoadBalancingFactor(String serverName, String lbFactor) {
	
		TreeNode serverNode = this.getServerNode(serverName);
	
		TreeNode lbFactorNode = serverNode.findChild("lbfactor");
	
	
		if(lbFactorNode == null) {
		
			lbFactorNode = new TreeNode("lbfactor", serverNode);
		
		}
	
		lbFactorNode.setBody(lbFactor);

		store();
	
	}
	
	/**
	 * Collects entry names in file order. Any failure, including an unparsable file where the root
	 * is null, is logged at info level, and the names gathered so far are returned.
	 */
	public ArrayList<String> getServers() {
	
		ArrayList<String> serversList = new ArrayList<String>();
	
		try {
	
			TreeNode node = getRootNode();
	
			Iterator<TreeNode> servers = node.findChildren("server");
		
			while(servers.hasNext()) {
				TreeNode server = servers.next();
				String name = server.findChild("name").getBody();
				serversList.add(name);
			
			}

		} catch (Throwable e) {
			logger.info("Error retrieving servers", e);
		}
	
		return serversList;
	
	}
	
	/**
	 * Boolean.parseBoolean accepts only "true" in any case, so a missing entry, a missing
	 * attribute or any other value counts as local.
	 */
	public boolean isServerRemote(String serverName) {
	
		TreeNode node = getServerNode(serverName);
		if(node != null) {
			String remote = node.findAttribute("remote");
			if(remote != null) {
				return Boolean.parseBoolean(remote);
			}
		}
		return false;
	
	}
	
	/**
	 * Scans remote entries whose name matches case-insensitively and returns their stored username
	 * and adminpassword body, which addRemoteServer stored as a hex hash or an empty string. The
	 * map is empty when nothing matches, and a later duplicate overwrites an earlier one.
	 */
	public Map<String, String> getRemoteServerCredentials(String serverName) {
	
		Map<String,String> list=new HashMap<String,String>();
		TreeNode node = getRootNode();
	
		Iterator<TreeNode> servers = node.findChildren("server");
		while(servers.hasNext()) {
			TreeNode server = servers.next();
			if( (server.findAttribute("remote") != null) && (server.findAttribute("remote").equalsIgnoreCase("true") ) && (server.findChild("name").getBody().equalsIgnoreCase(serverName)) ) {
	
				list.put("adminusername", server.findChild("adminusername").getBody());
			
				list.put("adminpassword", server.findChild("adminpassword").getBody());
			
			}
	
		}
	
		return list;
	
	}
	
	
	/**
	 * Builds the field map for one remote entry, matched case-insensitively, reading every child
	 * by name; the map is empty when no remote entry matches.
	 */
	public Map<String, String> listRemoteServer(String serverName) {
	
		Map<String,String> list=new HashMap<String,String>();
		TreeNode node = getRootNode();
		Iterator<TreeNode> servers = node.findChildren("server");
		while(servers.hasNext()) {
			TreeNode server = servers.next();
			if( (server.findAttribute("remote") != null) && (server.findAttribute("remote").equalsIgnoreCase("true") ) && (server.findChild("name").getBody().equalsIgnoreCase(serverName)) ) {
			
				list.put("name", server.findChild("name").getBody());
			
				list.put("remote", "true");
			
				list.put("host", server.findChild("host").getBody());
			
				list.put("jvmroute", server.findChild("jvmroute").getBody());
			
				list.put("remoteport", server.findChild("port").getBody());
			
				list.put("httpport", server.findChild("httpport").getBody());
			
				list.put("adminport", server.findChild("adminport").getBody());
			
				list.put("adminusername", server.findChild("adminusername").getBody());
			
				list.put("https", server.findChild("https").getBody());
			
				// When the stored password body is non-null the mask is returned in its place, so
				// a caller that sends the mask back to addRemoteServer keeps the stored hash.
				if (server.findChild("adminpassword").getBody() != null)
				{
					list.put("adminpassword",staticpassword);
				}
				else
				{
					list.put("adminpassword", server.findChild("adminpassword").getBody());
				}
			
				list.put("lbfactor", server.findChild("lbfactor").getBody());
			}
	
		}
	
		return list;
	
	}
	
	/**
	 * Returns one map per entry in file order. For local entries both ports are read live from
	 * server.xml, which is parsed once per port; remote entries report their stored values,
	 * including the stored adminpassword body.
	 */
	public ArrayList<Map<String, String>> doList() throws JasperException {
	
		ArrayList<Map<String,String>> serversList = new ArrayList<Map<String, String>>();
		TreeNode node = getRootNode();
		Iterator<TreeNode> servers = node.findChildren("server");
	
		while(servers.hasNext()) {
			TreeNode server = servers.next();
			String remote=server.findAttribute("remote");
			boolean isRemote=false;
			if(remote!=null) {
				isRemote=Boolean.parseBoolean(remote);
			}

			Map<String,String> list=new HashMap<String,String>();
			list.put("name", server.findChild("name").getBody());
		
			if(!isRemote){
				list.put("remote", "false");
				String directory=server.findChild("directory").getBody();
				list.put("directory", directory);
				list.put("httpport", getPort(directory, true));
				list.put("remoteport", getPort(directory, false));
			}else{
				list.put("remote", "true");
				list.put("host", server.findChild("host").getBody());
				list.put("jvmroute", server.findChild("jvmroute").getBody());
				list.put("remoteport", server.findChild("port").getBody());
				list.put("httpport", server.findChild("httpport").getBody());
				list.put("adminport", server.findChild("adminport").getBody());
				list.put("adminusername", server.findChild("adminusername").getBody());
				list.put("adminpassword", server.findChild("adminpassword").getBody());
				list.put("https", server.findChild("https").getBody());
			}
			serversList.add(list);
		}

		return serversList;
	
	}
	
	/**
	 * Returns the first entry whose name matches case-insensitively, or null when none matches.
	 */
	private TreeNode getServerNode(String serverName) {
		TreeNode node = getRootNode();
		Iterator<TreeNode> servers = node.findChildren("server");
		while(servers.hasNext()) {
			TreeNode server = servers.next();
		
			if( server.findChild("name").getBody().equalsIgnoreCase(serverName) ) {
				return server;
			}
	
		}
	
		return null;
	
	}
	
	/**
	 * Prefers path/jre/bin, then path/bin, and otherwise returns the bare name for the operating
	 * system to find on its PATH. Example: path /opt/jdk with java checks /opt/jdk/jre/bin/java,
	 * then /opt/jdk/bin/java.
	 */
	private String getJavaExeFromPath(String path, String javaExe) {
		File fileJre = new File(path, "jre" + File.separator + "bin" + File.separator + javaExe);
		File file = new File(path, "bin" + File.separator + javaExe);
		
		if(fileJre.exists()){
	
			return fileJre.getAbsolutePath();
	
		}else if (file.exists()){
	
			return file.getAbsolutePath();

		}
		
		return javaExe;
	
	}
	
	/**
	 * Windows is detected by the backslash separator and gets javaw.exe. With no path, JAVA_HOME
	 * is used; if that is unset too, File(null, child) resolves the candidates relative to the
	 * working directory.
	 */
	private String getJavaExe(String path) {
	
		String javaExe = "java";
		
		if( File.separatorChar == '\\' ){
	
			javaExe = "javaw.exe";

		}
	
		if( path != null ) {
	
			return getJavaExeFromPath(path, javaExe);

		}
		
		String javaHome = System.getenv("JAVA_HOME");
		
		return getJavaExeFromPath(javaHome, javaExe);
	
	}
	
	/**
	 * Stops a local instance by running the bootstrap class with -stop in a forked JVM, then polls
	 * until it stops answering. Returns true when no entry matches, since nothing is done, and
	 * false only when an exception occurs.
	 */
	public boolean stopServer(String serverName) {
	
		TreeNode server = getServerNode(serverName);
		if(server != null) {
	
			String directory = server.findChild("directory").getBody();
			String jvmConfig = directory+File.separator+"bin"+File.separator+"jvm.config";
			
			Properties properties = new Properties();
			try {
				properties.load(new FileInputStream(jvmConfig));
	
				String java_home = properties.getProperty("java.home");
	
				String java_classPath = properties.getProperty("java.class.path");
				java_classPath = java_classPath.replace(applicationhome, directory);
				String mainClass = "com.adobe.coldfusion.bootstrap.Bootstrap";
				
				String javaExe = getJavaExe(java_home);
	
				String[] classPaths = java_classPath.split(",");
				String classPath = directory + File.separator + "runtime" + File.separator + "bin" + File.separator + "tomcat-juli.jar" + File.pathSeparator + directory + File.separator + "bin" + File.separator + "cf-bootstrap.jar";
	
				for(String c : classPaths){
					classPath += File.pathSeparator + c + File.separator + "*";
				}
	
				Project project  = new Project();
				project.setBaseDir(new File(directory + File.separator + "bin"));
				project.init();
				
				Java java = new Java();
				java.setJvm(javaExe);
				java.setDir(new File(directory + File.separator + "bin"));
				java.setProject(project);
				
				Path cp = java.createClasspath();
				
				FileSet fileSet = new FileSet();
				fileSet.setDir(new File(directory + File.separator + "runtime" + File.separator + "bin"));
				fileSet.setIncludes("tomcat-juli.jar");
				cp.addFileset(fileSet);
				
				fileSet = new FileSet();
				fileSet.setDir(new File(directory + File.separator + "bin"));
				fileSet.setIncludes("cf-bootstrap.jar");
				cp.addFileset(fileSet);
				
				java.setClasspath(cp);
				// Points the bootstrap at this instance's directory so the stop command reaches
				// the right server.
				java.createJvmarg().setLine("-Dcoldfusion.home=" + directory);
				java.setClassname(mainClass);
				java.createArg().setValue("-stop");
				// With fork and no spawn, execute waits for the stop command's JVM to exit before
				// polling starts.
				java.setFork(true);
	
				java.execute();
				java.setLogError(true);
	
				int waitCount = 0;
				
				// waitCount runs from 0 to 10, so there are at most 11 one-second sleeps, and the
				// loop ends early once the instance no longer looks active.
				while(waitCount <= 10 && isServerActive(serverName)) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					waitCount++;
				}
	
			} catch(Throwable t) {
				logger.error("Error stopping instance", t);
				return false;
			}
	
		}
	
		return true;
	
	}
	
	/**
	 * Returns false without starting when stop failed. Otherwise it waits up to about 11 more
	 * seconds for the instance to go quiet, then calls startServer whether or not it has stopped.
	 */
	public boolean restartServer(String serverName) {
	
		boolean status = stopServer(serverName);
	
		if( !status ) {
			return status;
		}
	
		int waitCount = 0;
	
		while(waitCount <= 10 && isServerActive(serverName)) {
			try {
					Thread.sleep(1000);
			} 	catch (InterruptedException e) {
				}
			waitCount++;
	
			}
	
			return startServer(serverName);
			}
	
		/**
		 * Returns false for an unknown name or any exception, and true once the launch has been
		 * issued; the later polling does not change the result.
		 */
		public boolean startServer(String serverName) {
	
		TreeNode server = getServerNode(serverName);
	
		if(server != null) {
	
			String directory = server.findChild("directory").getBody();
			String jvmConfig = directory+File.separator+"bin"+File.separator+"jvm.config";
	
			Properties properties = new Properties();
			try {
				Project project = new Project();
				project.setBaseDir(new File(directory + File.separator + "bin"));
				project.init();
				// On Windows the instance's bin/coldfusion.exe is run with -start in its bin
				// directory; spawn detaches it so Ant does not wait.
				if( File.separatorChar  == '\\' ) {
	
					String executablePath = directory + File.separator + "bin";
					String executable = executablePath + File.separator + "coldfusion.exe";
					ExecTask execTask = new ExecTask();
					execTask.setProject(project);
					execTask.setExecutable(executable);
					execTask.createArg().setValue("-start");
					execTask.setSpawn(true);
					execTask.setDir(new File(executablePath));
					execTask.init();
					execTask.execute();
				
				}else {
					properties.load(new FileInputStream(jvmConfig));
					String java_home = properties.getProperty("java.home");
					String java_args = properties.getProperty("java.args");
					// Every {application.home} in java.args, java.class.path and java.library.path
					// is replaced with the instance directory.
					java_args = java_args.replace(applicationhome, directory);
					String java_classPath = properties.getProperty("java.class.path");
					java_classPath = java_classPath.replace(applicationhome, directory);
					String java_libraryPath = properties.getProperty("java.library.path");
					java_libraryPath = java_libraryPath.replace(applicationhome, directory);
					String mainClass = "com.adobe.coldfusion.bootstrap.Bootstrap";
					
					String javaExe = getJavaExe(java_home);
					String[] classPaths = java_classPath.split(",");
		
					String classPath = directory + File.separator + "runtime" + File.separator + "bin" + File.separator + "tomcat-juli.jar" + File.pathSeparator + directory + File.separator + "bin" + File.separator + "cf-bootstrap.jar";
					
					for(String c : classPaths){
						classPath += File.pathSeparator + c + File.separator + "*";
					}
					
					java_libraryPath = java_libraryPath.replaceAll(",", File.pathSeparator);
		
					Java java = new Java();
					java.setJvm(javaExe);
					java.setDir(new File(directory + File.separator + "bin"));
					java.setProject(project);
					
					Path cp = java.createClasspath();
					
					FileSet fileSet = new FileSet();
					fileSet.setDir(new File(directory + File.separator + "runtime" + File.separator + "bin"));
					fileSet.setIncludes("tomcat-juli.jar");
					cp.addFileset(fileSet);
					
					fileSet = new FileSet();
					fileSet.setDir(new File(directory + File.separator + "bin"));
					fileSet.setIncludes("cf-bootstrap.jar");
					cp.addFileset(fileSet);
					
					// Each comma-separated class path entry becomes a fileset of the *.jar files
					// directly inside that directory; jars in subdirectories are not matched by
					// this pattern.
					for(String c : classPaths){
						fileSet = new FileSet();
						fileSet.setDir(new File(c));
						fileSet.setIncludes("*.jar");
						
						cp.addFileset(fileSet);
					}
					
					java.setClasspath(cp);
					java.setClassname(mainClass);
					// setLine splits java.args on whitespace into separate JVM arguments.
					java.createJvmarg().setLine(java_args);
					java.createArg().setValue("-start");
					java.setFork(true);
					// Spawn with fork runs the JVM detached, so executeJava returns without
					// waiting and the server outlives this process.
					java.setSpawn(true);
					java.init();
					java.executeJava();
					int count = 0;
					// The post-increment check lets the loop sleep at most five times, about 5
					// seconds, before returning true anyway.
					while(!isServerActive(serverName) && ((count++) < 5)){
						Thread.sleep(1000);
					}

				}

				return true;

			} catch(Throwable t) {
					logger.error("Error starting instance", t);
					return false;
			}

		}
		
			return false;
	
	}
	
	/**
	 * Does nothing for an unknown entry or a null or empty port; otherwise rewrites one connector
	 * port in server.xml. Failures are logged. The forward slashes in the path also resolve on
	 * Windows.
	 */
	public void setPort(String serverName, String port, boolean internal) {
	
		TreeNode node=getServerNode(serverName);
		if(node!=null && port!=null && !port.equalsIgnoreCase("")) {
		
			String directory=node.findChild("directory").getBody();
			ServerConfigParser config = new ServerConfigParser(directory+"/runtime/conf/server.xml");
			try {
		
				config.parse();
				config.setConnectorPort(port, internal);
				config.store();
				config.close();
		
			} catch(Throwable t) {
				logger.error("Error retrieving port ", t);
			}
		
		}
	
	}
	
	/**
	 * Plain HTTP probe of the administrator page; true only for a 200 response.
	 */
	public boolean isServerActive(String host, String port) {
		
		String adminUrl = "http://"+host+":"+port+"/CFIDE/administrator/index.cfm";
		
		return checkUrl(adminUrl);
	
	}

	/**
	 * Treats an instance as active when its HTTP port cannot be bound and the admin page answers
	 * 200, or, failing the first test, when the other connector port cannot be bound. Example: if
	 * 8500 is held by a running instance the page is fetched; if 8500 is free but 8012 is held,
	 * true is returned without HTTP. A non-numeric port makes Integer.parseInt throw.
	 */
	public boolean isServerActive(String serverName) {
	
		boolean serverActive =false;
		TreeNode server=getServerNode(serverName);
		if(server!=null) {
		
			String directory=server.findChild("directory").getBody();
			String httpPort = getPort(directory, true);
			String jwsPort = getPort(directory, false);
			String protocol = "http";
			
			if(isSecure(directory, httpPort)){
				protocol = "https";
			}
			
			String adminUrl = protocol + "://localhost:"+httpPort+"/CFIDE/administrator/index.cfm";
			
			if(!httpPort.equalsIgnoreCase("") && !isPortAvailable(Integer.parseInt(httpPort))){
		
				serverActive = checkUrl(adminUrl);
			
			}else if(!jwsPort.equalsIgnoreCase("") && !isPortAvailable(Integer.parseInt(jwsPort))){
			
			serverActive=true;
			
			}
	
		}
	
		return serverActive;
	
	}
	
	/**
	 * Opens a connection and reports success only for a 200 response. MalformedURLException is an
	 * IOException, so a bad URL also yields false; the connection is always disconnected.
	 */
	private boolean checkUrl(String url){
		
		HttpURLConnection connection=null;
		boolean success=false;
		try {
			URL server=new URL(url);
			connection=(HttpURLConnection)server.openConnection();
			connection.connect();
			if(connection.getResponseCode()==HttpURLConnection.HTTP_OK) {
				success=true;
			}
		}
		catch (IOException e) {
			success=false;
		}
		finally {
			if(connection!=null) {
				connection.disconnect();
			}
		}
		return success;
	
	}
	
	/**
	 * The first entry in file order is treated as the base server, the one that addServer clones
	 * and from whose parent new sibling directories are made; at least one entry must exist.
	 */
	protected String getBaseServerPath() throws JasperException{
	
		return ((TreeNode) getRootNode().findChildren("server").next()).findChild("directory").getBody();
	
	}
	
	protected String getBaseServerName() throws JasperException{
	
		return ((TreeNode) getRootNode().findChildren("server").next()).findChild("name").getBody();
	
	}
	
	/**
	 * Returns directories of local entries only; an entry is skipped when its remote attribute
	 * equals "true" in any case.
	 */
	protected String[] getAllServerPaths() throws JasperException {
		
		ArrayList<String> servers = new ArrayList<String>();
		TreeNode treeNode = getRootNode();
		
		Iterator<TreeNode> nodes = treeNode.findChildren("server");
		
		while(nodes.hasNext()){
			TreeNode node = nodes.next();
			if(node.findAttribute("remote")!=null && node.findAttribute("remote").equalsIgnoreCase("true"))
				continue;
			servers.add(node.findChild("directory").getBody());
		}
		
		return servers.toArray(new String[servers.size()]);
	
	}
	
	/**
	 * For a local target, deletes the directory named serverName beside the base server's
	 * directory after checkServerPath confirms that it stays inside that parent. The registry
	 * entry is then removed for both local and remote targets.
	 */
	public void deleteServer() throws JasperException, IOException {
	
		if(!isServerRemote(serverName)){
	
			String basePath = new File(getBaseServerPath() + File.separator + "..").getAbsolutePath();
			checkServerPath(basePath, serverName);
			String newServerDir = basePath + File.separator + serverName;
			ExpandWar.delete(new File(newServerDir));
		
		}
	
		deleteConfig();
	
	}
	
	/**
	 * Normalizes both paths and rejects a name that resolves to the base itself (null, empty, "."
	 * or "a/..") or outside it. Example: base /opt/srv with "inst1" gives /opt/srv/inst1 and
	 * passes; "../etc" gives /opt/etc and throws IOException.
	 */
	private static void checkServerPath(String basePath, String name) throws IOException {
		java.nio.file.Path base = new File(basePath).getAbsoluteFile().toPath().normalize();
		java.nio.file.Path dir = base.resolve(name == null ? "" : name).normalize();
		if (dir.equals(base) || !dir.startsWith(base)) {
			throw new IOException("Invalid server name: " + name);
		}
	}
	
	/**
	 * Writes an empty servers root so a later getRootNode has a document to parse. Failures are
	 * logged.
	 */
	private void createDefaultConfigFile(File configFile) {
	
		FileWriter writer = null;
		try {
		
			writer = new FileWriter(configFile);
			writer.write("<servers>\n</servers>");
		
		} catch(Throwable t) {
			logger.error("Error adding remote server", t);
		} finally {
		
			if(writer != null) {
				try {writer.close();} catch (IOException e) {}
			}
		
		}
	
	}
	
	/**
	 * Appends a new remote="true" entry and persists it; it is synchronized on this object. No
	 * check is made for an existing entry with the same name. adminpassword must be non-null, and
	 * NoSuchAlgorithmException from hashing propagates.
	 */
	public synchronized void addRemoteServer(String serverName, String hostName, String jvmRoute, String remotePort, String httpport, String adminport, String adminusername, String adminpassword, String lbFactor, String https) throws NoSuchAlgorithmException {
	
		File configFile=getConfigFile();
	
		if(!configFile.exists()) {
		
			createDefaultConfigFile(configFile);
	
		}
		
		TreeNode node = getRootNode();
		
		if(node != null) {
			TreeNode serverNode = new TreeNode("server", node);
			serverNode.addAttribute("remote", "true");
			
			new TreeNode("name", serverNode).setBody(serverName);
			new TreeNode("host", serverNode).setBody(hostName);
			
			new TreeNode("jvmroute", serverNode).setBody(jvmRoute);
			new TreeNode("port", serverNode).setBody(remotePort);
			new TreeNode("httpport", serverNode).setBody(httpport);
			new TreeNode("lbfactor", serverNode).setBody(lbFactor);
			new TreeNode("adminport", serverNode).setBody(adminport);
			new TreeNode("adminusername", serverNode).setBody(adminusername);
			new TreeNode("https", serverNode).setBody(https);
			
			// When a deleteConfig just removed an entry and a password is supplied, the mask keeps
			// that entry's old hash and any other value is hashed afresh; tempnode is cleared
			// either way. An empty password stores an empty body and leaves tempnode set.
			if ( (tempnode != null) && (adminpassword.length() > 0) ) {
	
				if (!adminpassword.equals(staticpassword)) {
					new TreeNode("adminpassword", serverNode).setBody(hash(adminpassword, "SHA-256"));
				} else{
					new TreeNode("adminpassword", serverNode).setBody(tempnode.findChild("adminpassword").getBody());
				}
				// Node no longer needed, Going the dereference
				tempnode = null;
			}
			else if (adminpassword.length() > 0) {
				new TreeNode("adminpassword", serverNode).setBody(hash(adminpassword, "SHA-256"));
			}
			else {
				new TreeNode("adminpassword", serverNode).setBody(adminpassword);
			}
	
			store();
	
		}
	
	}
	
	/**
	 * getBytes uses the platform default charset, so the stored digest of a non-ASCII password
	 * depends on it. SHA-256 gives 32 bytes, which become 64 hex characters.
	 */
	private String hash(String input, String algorithm) throws NoSuchAlgorithmException {
		byte[] byteinput = null;
		
		byteinput = input.getBytes();
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		digest.reset();
		digest.update(byteinput);
		
		byteinput = digest.digest();
		
		return stringify(byteinput);
	
	}
	
	/**
	 * Emits two uppercase hex digits per byte, high nibble first. Masking before the shift keeps
	 * negative bytes in range: 0x3C gives h=3 and l=12, so "3C"; -1 (0xFF) gives h=15 and l=15, so
	 * "FF".
	 */
	private String stringify(byte[] buf) {
	
		StringBuffer sb = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			int h = (buf[i] & 0xf0) >> 4;
			int l =  buf[i] & 0x0f;
			
			sb.append((char)((h > 9) ? ('A' + h - 10) : ('0' + h)));
			sb.append((char)((l > 9) ? ('A' + l - 10) : ('0' + l)));
		
		}
	
		return sb.toString();
	
	}
	
	
	/**
	 * Clones the base server into a new instance. Files are copied first, then ports, jetty,
	 * jvm.config, neo XML, sandbox, hotfix and script contents are rewritten, and the entry is
	 * registered last. IOException and JasperException from most steps propagate and leave a
	 * partly built directory.
	 */
	public void addServer() throws JasperException, IOException {
	
		String basePath = new File(getBaseServerPath() + File.separator + "..").getCanonicalPath();
		String baseServerPath = getBaseServerPath();
		String newServerBasePath = null;
		
		// Only the default sibling location goes through checkServerPath; an explicit serverDir is
		// used as given.
		if(serverDir == null){
			checkServerPath(basePath, serverName);
			newServerBasePath = basePath + File.separator + serverName;
		}else{
			newServerBasePath = serverDir;
		}
		
		String newServerRuntimeDir = newServerBasePath + File.separator + "runtime";
		String baseServerRuntimeDir = getBaseServerPath() + File.separator + "runtime";
	
		// Runs before hf-updates is copied, so the base's install variables, now listing the new
		// name, are what reach the new instance.
		if (new File(baseServerPath + File.separator + hfUpdatesDir).exists())	{
			updateHFVarInst();
		}
	
		File newServerFile = new File(newServerRuntimeDir);
		newServerFile.mkdirs();
	
		for(int i=0;i<baseDirectories.length ;i++) {
	
			ExpandWar.copy(new File(baseServerRuntimeDir, baseDirectories[i]), new File(newServerFile, baseDirectories[i]));
	
		}
	
		// Makes the parents of nested entries such as wwwroot/CFIDE and db/sybase before they are
		// copied.
		new File(newServerBasePath + File.separator + "wwwroot").mkdir();
		new File(newServerBasePath + File.separator + "db").mkdir();
	
		for(int i=0;i<cfusionDirectories.length;i++) {
	
			File src = new File(baseServerPath, cfusionDirectories[i]);
			if(src.exists() && src.canRead()){
				File dest = new File(newServerBasePath, cfusionDirectories[i]);
				ExpandWar.copy(src, dest);
			}
	
		}
	
		new File(newServerBasePath, webinf).mkdir();
	
		// WEB-INF is copied entry by entry, skipping any name that contains cfclasses; an empty
		// cfclasses directory is made later. The base WEB-INF must exist, because listFiles
		// returns null otherwise.
		File[] webinfolders = new File(baseServerPath, webinf).listFiles();
	
		for(int i=0;i<webinfolders.length;i++) {
	
			if(!webinfolders[i].getName().contains("cfclasses")) {
				File src = new File(baseServerPath, webinf + File.separator + webinfolders[i].getName());
		
				if(src.exists() && src.canRead()) {
		
					File dest = new File(newServerBasePath, webinf + File.separator + webinfolders[i].getName());
					ExpandWar.copy(src, dest);
				}
			}
		
		}
	
		for(int i=0;i<excludeFiles.length;i++) {
	
			File dir = new File(newServerBasePath, excludeFiles[i]);
	
			if(dir.exists()){
	
			ExpandWar.delete(dir);
	
			}
		}
	
		new File(newServerBasePath, "wwwroot" + File.separator + "WEB-INF" + File.separator + "cfclasses").mkdir();
	
		new File(newServerBasePath, "logs").mkdir();
	
		// Runs after runtime/conf is copied and before updateConfig registers the new entry, so
		// the ports avoided are those of existing local instances only.
		updatePorts();
		try {
		// Jetty port failures, such as a non-numeric port value, are printed and creation carries
		// on.
		updateSMJettyPort();
		} catch (Exception e) {
			e.printStackTrace();
		}
		updateJvmConfig();
		updateNeoXmls();
		updateSandboxes(newServerBasePath + File.separator + "lib", baseServerPath, newServerBasePath);

		// For each hotfix directory, backup/bin and uninstall get the base path replaced with the
		// new path; uninstall is also searched for the base directory name after two literal
		// backslash characters, which is swapped for the new name.
		if (new File(baseServerPath + File.separator + hfUpdatesDir).exists()) {
			updateHotFixFiles();
			File file = new File(newServerBasePath + File.separator + hfUpdatesDir);
			String[] hfnames = file.list();
			for (String hfname : hfnames) {
				if (new File(newServerBasePath + File.separator + hfUpdatesDir + File.separator + hfname).isDirectory()) {
					updateScripts(newServerBasePath + File.separator + hfUpdatesDir + File.separator + hfname + File.separator + "backup" + File.separator + "bin", baseServerPath, newServerBasePath);
					updateScripts(newServerBasePath + File.separator + hfUpdatesDir + File.separator + hfname + File.separator + "uninstall", baseServerPath, newServerBasePath);
					updateScripts(newServerBasePath + File.separator + hfUpdatesDir + File.separator + hfname + File.separator + "uninstall", "\\\\" + new File(baseServerPath).getName(), "\\\\" + new File(newServerBasePath).getName());
				}
			}
		}

		// Replaces the base path text with the new path in text files of both bin directories;
		// updateScripts skips listed binary extensions.
		updateScripts(newServerBasePath + File.separator + "bin", baseServerPath, newServerBasePath);

		updateScripts(newServerBasePath + File.separator + "runtime" + File.separator + "bin", baseServerPath, newServerBasePath);
		disableCluster(newServerBasePath + File.separator + "runtime" + File.separator + "conf" + File.separator + "server.xml");

		// Outside Windows, every file in both bin directories is set executable for its owner
		// only.
		if( File.separatorChar  != '\\' ) {

			addExecutePermission(newServerBasePath+File.separator+"bin");

			addExecutePermission(newServerRuntimeDir+File.separator+"bin");
		
		}

		updateConfig();

		// The archive is deleted from the new runtime/bin and copied again byte for byte from the
		// base with an 8 KB buffer; IOException propagates to the caller.
		File gzipfile = new File(newServerRuntimeDir + File.separator + "bin", commonsdaemonnative);
		gzipfile.delete();

		File infile = new File(baseServerRuntimeDir + File.separator + "bin", commonsdaemonnative);

		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		byte[] buffer = new byte[8192];
		int read;

		try {
			in = new BufferedInputStream(new FileInputStream(infile));
			out = new BufferedOutputStream(new FileOutputStream(new File(newServerRuntimeDir + File.separator + "bin", commonsdaemonnative)));

			while ((read = in.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, read);
			}

			out.flush();
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}

	}

	/**
	 * Rewrites base-path text to the new path in the new instance's lib/neo-security.xml when that
	 * file exists.
	 */
	private void updateSandboxes(String path, String oldPath, String newPath) {
		
		File file = new File(path, NEO_SECURITY_XML);

		if (file != null && file.exists()) {
			replace(file, oldPath, newPath);
		}
	}
	
	/**
	 * Strips the cluster element from the new server.xml; any failure is only logged, so creation
	 * continues.
	 */
	private void disableCluster(String path) {
	
		try {
			ServerConfigParser serverConfigParser = new ServerConfigParser(path);
			serverConfigParser.parse();
			serverConfigParser.removeClusterNode();
			serverConfigParser.store();
			serverConfigParser.close();
	
		} catch (Throwable e) {
			logger.error("Unable to disable cluster in new server instance", e);
		}
	
	}
	
	/**
	 * Reads the file line by line, joining the lines with the platform line separator, which
	 * normalizes line endings and adds a trailing one. On Windows the forward-slash form is
	 * replaced too: C:\srv\base becomes C:\srv\inst1 and C:/srv/base becomes C:/srv/inst1. I/O
	 * errors are swallowed.
	 */
	protected static void replace( File file, String oldPath, String newPath ) {
		
		BufferedReader reader = null;
		String text = "";
		String newline = System.getProperty("line.separator");
		
		try {
			reader = new BufferedReader( new FileReader(file));
			String line = null;
	
			while( (line = reader.readLine()) != null ) {
				text += line + newline;
			}
		
			if( File.separatorChar == '\\' ) {
				text = text.replace( oldPath, newPath );
				text = text.replace( oldPath.replace('\\','/'), newPath.replace('\\','/') );
				
			} else {
				text = text.replace( oldPath, newPath );
			}
		
		} catch(IOException e) {
	
		} finally {
		
			if( reader != null ) {
				try {reader.close();} catch(IOException e) {}
			}
		
		}
	
		FileWriter writer = null;
		try {
		
			writer = new FileWriter(file);
			writer.write(text);
	
		} catch(IOException e) {
	
		} finally {
	
			if( writer != null ) {
				try {writer.close();} catch(IOException e) {}
			}
	
		}
	
	}
	
	/**
	 * Matches names case-insensitively; returns false when instances.xml cannot be parsed.
	 */
	public boolean isServerExists(String serverName) {
		
		TreeNode node = null;
		node = getRootNode();
		
		if( node != null ) {
		
			Iterator<TreeNode> servers = node.findChildren("server");
			
			while(servers.hasNext()) {
				TreeNode server = servers.next();
				String name = server.findChild("name").getBody();
		
				if(name.equalsIgnoreCase(serverName)) {
					return true;
				}
		
		
			}
			
		}
	
		return false;
	
	}
	
	/**
	 * Skips files whose text after the last dot is a listed extension. A name with no dot uses the
	 * whole name as its extension, so "start" is processed while "cf.jar" is skipped. A missing
	 * directory makes listFiles return null, and nothing happens.
	 */
	protected static void updateScripts(String path, String oldPath, String newPath) {
	
		List<String> excludeList = Arrays.asList("exe","pmc","config","jar", "dll", "zip", "so", "bin", "tar", "iap_xml");
		File filePath = new File(path);
		File[] files = filePath.listFiles();
		if(files != null) {
			for(File file : files) {
		
				String fileName = file.getName();
		
				if(!excludeList.contains(fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()))) {
		
				replace(file,oldPath,newPath);
		}
		
	}
	
}
}
	
	/**
	 * The directory must exist, since listFiles returns null for a missing path.
	 */
	protected void addExecutePermission(String path) {
	
		File filePath = new File(path);
		File[] files = filePath.listFiles();
		for(File file : files) {
			file.setExecutable(true, true);	
	}
	
}
	
	/**
	 * Runs the probe in a privileged block when a security manager is installed. If that block
	 * throws, the port is reported as available.
	 */
	protected static boolean isPortAvailable(final int portNum) {
		if (System.getSecurityManager() == null) {
			return isPortFreeHelper(portNum);
		}
		try {
			return ((Boolean) AccessController.doPrivileged(new PrivilegedExceptionAction() {
					public Object run() throws Exception {
					return isPortFreeHelper(portNum) ? Boolean.TRUE : Boolean.FALSE;
					}
			})).booleanValue();
		} catch (PrivilegedActionException ex)  { }
			return true;
	}
	
	/**
	 * A port counts as free only when a ServerSocket can bind it on all local addresses; the
	 * socket is closed at once.
	 */
	private static boolean isPortFreeHelper(int port)
	{
		boolean available = false;
		ServerSocket socket = null;
		try
		{
		socket = new ServerSocket(port);
		available = true;
		}
		catch(IOException e)
		{
		available = false;
		}
		finally
		{
		if(socket != null)
		{
		try {socket.close();} catch (IOException e) {}
		}
		}
		return available;
	}
	
	protected static boolean isShutdownPortAvailable(final int portNum) {
		if (System.getSecurityManager() == null) {
			return isShutdownPortFreeHelper(portNum);
		}
		try {
			return ((Boolean) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception {
				return isShutdownPortFreeHelper(portNum) ? Boolean.TRUE : Boolean.FALSE;
				}
			})).booleanValue();
		} catch (PrivilegedActionException ex) { }
		return true;
	}
	
	
	/**
	 * Binds only on the address that localhost resolves to, with a backlog of 1, so a port held
	 * only on another interface still counts as free.
	 */
	private static boolean isShutdownPortFreeHelper(int port) {
		
		boolean available = false;
		ServerSocket socket = null;
		String address = "localhost";
	
		try {
	
			socket = new ServerSocket(port, 1,  InetAddress.getByName(address));
			available = true;
	
		} catch(IOException e) {
	
			available = false;
	
		} finally {
	
			if(socket != null) {
	
				try {socket.close();} catch (IOException e) {}
	
			}
	
		}
	
		return available;
	}
	
	/**
	 * Gathers the shutdown, both connector, redirect and receiver ports of every local instance
	 * into one string list. For each kind it then counts up from a fixed start until the value is
	 * neither listed nor bindable, and adds each choice to the list before the next kind. Example:
	 * if instances hold 8500 and 8501, the internal connector gets 8502 when it can be bound.
	 */
	private void updatePorts() throws JasperException, IOException {	
		String[] servers = getAllServerPaths();
		
		ArrayList<String> shutdownPorts = new ArrayList<String>(); 
		ArrayList<String> jwsConnectorPorts = new ArrayList<String>();
		ArrayList<String> ajpConnectorPorts = new ArrayList<String>();
		ArrayList<String> redirectPorts = new ArrayList<String>(); 
		ArrayList<String> receiverPorts = new ArrayList<String>();
		ArrayList<String> allPorts = new ArrayList<String>();
		
		for(String server:servers) {
			String configFile= server+File.separator+"runtime"+File.separator+"conf"+File.separator+"server.xml";
			ServerConfigParser parser = new ServerConfigParser(configFile);
			parser.parse();
			
			shutdownPorts.add(parser.getShutDownPort());
			jwsConnectorPorts.add(parser.getConnectorPort(true));
			ajpConnectorPorts.add(parser.getConnectorPort());
			redirectPorts.add(parser.getRedirectPort());
			receiverPorts.add(parser.getReceiverPort());
				
		}
		
		allPorts.addAll(shutdownPorts);
		allPorts.addAll(jwsConnectorPorts);
		allPorts.addAll(ajpConnectorPorts);
		allPorts.addAll(redirectPorts);
		allPorts.addAll(receiverPorts);
	
		// Resolves the new instance's server.xml by the same serverDir-or-sibling rule as
		// addServer.
		String newServerConfigFile = (serverDir == null ? getBaseServerPath() + File.separator + ".." + File.separator + serverName : serverDir) + File.separator +"runtime"+File.separator+"conf"+File.separator+"server.xml";
		ServerConfigParser parserNew = new ServerConfigParser(newServerConfigFile);
		parserNew.parse();
	
		int shutdownPort = 8007;
	
		// The shutdown port is probed only on localhost; the other ports are probed on all
		// addresses.
		while(allPorts.contains(Integer.toString(shutdownPort)) || !(isShutdownPortAvailable(shutdownPort))){
	
			shutdownPort++;
	
		}
	
		allPorts.add(String.valueOf(shutdownPort));
		
		int internalConnectorPort = 8500;
		
		while (allPorts.contains(Integer.toString(internalConnectorPort)) || !isPortAvailable(internalConnectorPort)) {
			internalConnectorPort++;
		}
		
		allPorts.add(String.valueOf(internalConnectorPort));
	
    	int ajpPort = 8012;
	
		while (allPorts.contains(Integer.toString(ajpPort)) || !isPortAvailable(ajpPort)){
			ajpPort++;
		}
		
		allPorts.add(String.valueOf(ajpPort));
	
    	int redirectport = 8445;
	
		while(allPorts.contains(Integer.toString(redirectport)) || !isPortAvailable(redirectport)){
			redirectport++;
		}
		
		allPorts.add(String.valueOf(redirectport));
	
		int receiverport = 4001;
		
		while(allPorts.contains(Integer.toString(receiverport)) || !isPortAvailable(receiverport)){
			receiverport++;
		}
	
		parserNew.setRedirectPort(Integer.toString(redirectport));
		parserNew.setConnectorPort(Integer.toString(internalConnectorPort), true);
		parserNew.setConnectorPort(Integer.toString(ajpPort), false);
		parserNew.setShutdownPort(Integer.toString(shutdownPort));
		parserNew.setReceiverPort(Integer.toString(receiverport));
		// Adds a jvmRoute named after the new instance before the file is stored.
		parserNew.addJvmRoute(serverName);
		parserNew.store();
		
		// The chosen internal connector port is copied into the new instance's neo-metric.xml.
		updateNeoXml(internalConnectorPort);
	
	}
	
	/**
	 * Collects the jetty.xml port of each local instance that has lib/jetty.xml and a handler,
	 * then lets _updateSMJettyPort pick one for the new instance. A non-numeric value throws
	 * NumberFormatException to the caller.
	 */
	private void updateSMJettyPort() throws JasperException {
		
		String[] servers = getAllServerPaths();
		File jettyFile = null;
	
		List<Integer> allPorts = new ArrayList<Integer>();
		
		JettyConfXmlHandler xmlHandler = null;
		int serverPort =0;
	
		for(String server:servers){
	
			jettyFile = new File(server+File.separatorChar+"lib"+File.separatorChar+"jetty.xml");
			if(jettyFile.exists() && jettyFile.isFile()) {
				xmlHandler = JettyConfXmlHandler.getInstance(jettyFile);
				if (xmlHandler != null) {
				serverPort = new Integer(xmlHandler.getPortValue());
				allPorts.add(serverPort);	
				}
			}
			
		}
		
		_updateSMJettyPort(allPorts);
	
	}
	
	/**
	 * Counts up from 5500 past used or unbindable ports and writes the result to the new
	 * instance's lib/jetty.xml; nothing changes when no handler is returned for that file.
	 */
	private void _updateSMJettyPort(List<Integer> allPorts) {
		
		File jettyFile = new File(getServerDir()+File.separatorChar+"lib"+File.separatorChar+"jetty.xml");
		JettyConfXmlHandler xmlHandler = JettyConfXmlHandler.getInstance(jettyFile);
		int serverMonitorPort;
		if (xmlHandler != null) {
			
				/* Getting Server free port for server monitor */
				serverMonitorPort = 5500;
				while (allPorts.contains(serverMonitorPort) || !isPortAvailable(serverMonitorPort)) {
					serverMonitorPort++;
				}
				xmlHandler.updatePort("" + serverMonitorPort);
				return;
		}
		
	}
	
	/**
	 * Sets cfconnectorport in the new neo-metric.xml, then moves port, sslport and
	 * proxyConnectport in the new neo-websocket.xml past values used by any local instance or not
	 * bindable, and turns flashFallBack on. Any failure is logged against both paths, and the
	 * metric file may already have been rewritten.
	 */
	private void updateNeoXml(int connectorport) throws IOException	{
	
		String neometricpath = getServerDir() + File.separator + "lib" + File.separator + neoXmlFiles[0];
		String neowebsocketpath = getServerDir() + File.separator + "lib" + File.separator + neoXmlFiles[1];
		String xmlString;
	
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		FileOutputStream metricFile = null;
		FileOutputStream websocketFile = null;
		DataOutputStream metricOut = null;
		DataOutputStream websocketOut = null;
		
		try {
			// Turns off resolution of external general and parameter entities while parsing these
			// files.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			Document document = builder.parse(neometricpath);
	
			/**
			 * for neo-metric fetching the attribute which need to updated, needs
			 * to be changed accordingly in case if other uncommented attribute is
			 * added in tag
			 */
			NodeList nodeLst = document.getElementsByTagName("var");
			Node fstNode;
			Element fstElmnt;
			String attname;
			for (int i = 0; i < nodeLst.getLength(); i++) {
				fstNode = nodeLst.item(i);
				fstElmnt = (Element) fstNode;
				attname = fstElmnt.getAttribute("name");
	
				// Only the first var named cfconnectorport is changed, through its first string
				// child.
				if (attname.equalsIgnoreCase("cfconnectorport"))
				{
					NodeList nl = fstElmnt.getElementsByTagName("string");
					fstElmnt = (Element) nl.item(0);
					fstElmnt.setTextContent(String.valueOf(connectorport));
					break;
				}
	
			}
	
			StreamResult result = new StreamResult(new StringWriter());
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource source = new DOMSource(document);
			transformer.transform(source, result);
			xmlString = result.getWriter().toString();
		
			metricFile = new FileOutputStream(neometricpath, false);
			metricOut = new DataOutputStream(metricFile);
			// writeBytes keeps only the low byte of each character of the serialized text.
			metricOut.writeBytes(xmlString);
			metricOut.flush();
	
			document = builder.parse(neowebsocketpath);
			NodeList nodeList;
	
			String[] servers = getAllServerPaths();
			ArrayList<String> wsPorts = new ArrayList<String>();
			ArrayList<String> wsSSLPorts = new ArrayList<String>();
			ArrayList<String> proxyConnectPorts = new ArrayList<String>();
			ArrayList<String> allPorts = new ArrayList<String>();
			// The local instances list includes the base server, whose neo-websocket.xml values
			// are therefore treated as taken.
			for (String server : servers) {
				String configFile = server + File.separator + "lib" + File.separator + "neo-websocket.xml";
				Document doc = builder.parse(configFile);
				nodeList = doc.getElementsByTagName("var");
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node serverNode = nodeList.item(i);
					Element serverElmnt = (Element) serverNode;
					String serverAttname = serverElmnt.getAttribute("name");
	
					if (serverAttname.equalsIgnoreCase("port")) {
						wsPorts.add(getString(serverElmnt));
					} else if (serverAttname.equalsIgnoreCase("sslport")) {
						wsSSLPorts.add(getString(serverElmnt));
					} else if (serverAttname.equalsIgnoreCase("proxyConnectport")) {
						proxyConnectPorts.add(getString(serverElmnt));
					}
				}
			}
	
			allPorts.addAll(wsPorts);
			allPorts.addAll(wsSSLPorts);
			allPorts.addAll(proxyConnectPorts);
	
			int port;
			nodeLst = document.getElementsByTagName("var");
			for (int i = 0; i < nodeLst.getLength(); i++) {
				fstNode = nodeLst.item(i);
				fstElmnt = (Element) fstNode;
				attname = fstElmnt.getAttribute("name");
	
				if (attname.equalsIgnoreCase("flashFallBack")) {
					NodeList nl = fstElmnt.getElementsByTagName("boolean");
					fstElmnt = (Element) nl.item(0);
					fstElmnt.setAttribute("value", "true");
				} else if (attname.equalsIgnoreCase("port")
						|| attname.equalsIgnoreCase("flashPolicyPort")
						|| attname.equalsIgnoreCase("sslport")
						|| attname.equalsIgnoreCase("proxyConnectport")) {
					
					NodeList nl = fstElmnt.getElementsByTagName("string");
					fstElmnt = (Element) nl.item(0);
					port = Integer.parseInt(fstElmnt.getTextContent());
					
					// flashPolicyPort is written back unchanged; the other three count up from
					// their current value, so a copied 8581 that the base also uses becomes 8582
					// when that can be bound.
					while (!attname.equalsIgnoreCase("flashPolicyPort")
							&& (allPorts.contains(Integer.toString(port)) || !isPortAvailable(port))) {
						port++;
					}
	
					fstElmnt.setTextContent(String.valueOf(port));
				}
			}
			result = new StreamResult(new StringWriter());
			source = new DOMSource(document);
			transformer.transform(source, result);
			xmlString = result.getWriter().toString();
			websocketFile = new FileOutputStream(neowebsocketpath, false);
			websocketOut = new DataOutputStream(websocketFile);
			websocketOut.writeBytes(xmlString);
			websocketOut.flush();
		} catch (Throwable t) {
			logger.error("Error parsing config file: " + neometricpath, t);
			logger.error("Error parsing config file: " + neowebsocketpath, t);
		} finally {
			try {
				if (metricOut != null) {
					metricOut.close();
				}
				if (websocketOut != null) {
					websocketOut.close();
				}
			} catch (IOException e) {
	
			}
		}
	
	}
	
	/**
	 * Returns the text of the element's first string child; the element must have one.
	 */
	private String getString(Element fstElmnt) {
		NodeList nl = fstElmnt.getElementsByTagName("string");
		fstElmnt = (Element) nl.item(0);
		return fstElmnt.getTextContent();
		
	}
	
	/**
	 * Both roots get forward slashes and a trailing slash, so replacing /srv/base/ leaves
	 * /srv/base2/ untouched. Files in the new lib directory whose names start with neo and end
	 * with .xml are rewritten.
	 */
	private void updateNeoXmls() throws IOException, JasperException {
		
		String newcfRoot = getServerDir() + "/";
		newcfRoot = newcfRoot.replace("\\", "/");
		String basecfRoot = getBaseServerPath() + "/";
		basecfRoot = basecfRoot.replace("\\", "/");
		String neoxmlspath = newcfRoot + "lib" + File.separator;
		
		FilenameFilter xmlfilesFilter = new FilenameFilter() {
	
			public boolean accept(File dir, String name) {
				if ((name.lastIndexOf(".xml") + 4) == name.length() && (name.indexOf("neo") == 0)) {
					return true;
				} else {
					return false;
				}
			}
		};
	
		File f = new File(neoxmlspath);
		File[] neoFiles = f.listFiles(xmlfilesFilter);
	
		for (int i = 0; i < neoFiles.length; i++) {
			updateFile(neoFiles[i], basecfRoot, newcfRoot);
		}
	
	}
	
	/**
	 * Rewrites the file only when the old root occurs, so untouched files keep their bytes. A
	 * rewritten file has its lines joined with "\n". Errors go to standard error.
	 */
	private void updateFile(File neoXMLFile, String cfRootOld, String cfRootNew) {
		
		String configUpdated;
		FileReader confReader = null;
		BufferedReader confbuff = null;
		FileWriter fileWriteConf = null;
		BufferedWriter outconf = null;
		
		try {
			confReader = new FileReader(neoXMLFile);
			confbuff = new BufferedReader(confReader);
			StringBuffer confsb = new StringBuffer();
			String line;
	
			while ((line = confbuff.readLine()) != null) {
				confsb.append(line + "\n");
			}
	
			configUpdated = confsb.toString();
	
			if (configUpdated.contains(cfRootOld)) {
				configUpdated = configUpdated.replace(cfRootOld, cfRootNew);		
				fileWriteConf = new FileWriter(neoXMLFile);
				outconf = new BufferedWriter(fileWriteConf);
				outconf.write(configUpdated);
				outconf.flush();
			}
	
		} catch (Exception e) {
			System.err.println("Error: " + e.getMessage());
		} finally {
	
			try {
	
				if (confReader != null) {
					confReader.close();
				}
	
				if (confbuff != null) {
					confbuff.close();
				}
	
				if (fileWriteConf != null) {
					fileWriteConf.close();
				}
	
				if (outconf != null) {
					outconf.close();
				}
	
			} catch (IOException e) {
				System.err.println("Error: " + e.getMessage());
			}
		}
	
	}
	
	/**
	 * Removes the first entry matching serverName case-insensitively from the cached tree and
	 * keeps it in tempnode for addRemoteServer. The file is rewritten only when something was
	 * removed, and write errors propagate.
	 */
	protected void deleteConfig() throws IOException, JasperException {
	
		TreeNode node;
		Iterator<TreeNode> nodes = getRootNode().findChildren("server");
		boolean found=false;
		
		while(nodes.hasNext()) {
			node=(TreeNode) nodes.next();
			
			if(node.findChild("name").getBody().equalsIgnoreCase(serverName)) {
				//Remove node, will be required in remote server
				tempnode = node;
				getRootNode().removeNode(node);
				found=true;
				break;
			}
	
		}
	
		if(found) {
		
			FileWriter writer = new FileWriter(getConfigFile());
			writer.write(getRootNode().toString());
			writer.close();
	
		}
	
	}
	
	/**
	 * Delete-then-add replaces any existing entry of the same name with one that has only a name
	 * and a canonical directory. It is appended last, so the base server remains the first entry.
	 */
	protected void updateConfig() throws JasperException, IOException {
	
		deleteConfig();
	
		String path = new File(serverDir == null ? getBaseServerPath() + File.separator + ".." + File.separator + serverName : serverDir).getCanonicalPath();
	
		TreeNode serverNode = new TreeNode("server", getRootNode());
	
		TreeNode nameNode = new TreeNode("name", serverNode);
		nameNode.setBody(serverName);
	
		TreeNode directoryNode = new TreeNode("directory", serverNode);
		directoryNode.setBody(path);
	
		FileWriter writer = new FileWriter(getConfigFile());
		writer.write(getRootNode().toString());
		writer.close();
	
	}
	
	/**
	 * Rewrites the new instance's hf-updates files for the new name, driven by the hotfix ids
	 * listed in the base server's updates.xml. With no hotfix ids, updates.xml is read but not
	 * rewritten.
	 */
	protected void updateHotFixFiles() throws JasperException {
		String basePath = "";
		try {
			basePath = new File(getBaseServerPath() + File.separator + "..").getCanonicalPath();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		BufferedReader hfUpdatesReader = null;
		String baseservername = getBaseServerName();
		String orgFileCont = "";
		String newServerBasePath = null;
	
		if(serverDir == null) {
			newServerBasePath = basePath + File.separator + serverName;
		}else{
			newServerBasePath = serverDir;
		}
	
		ArrayList<String> hotFixesList = getHotFixesList();
	
		String hfRootpath = newServerBasePath + File.separator + hfUpdatesDir;
		if (new File(hfRootpath).exists()) {
	
			try {
				hfUpdatesReader = new BufferedReader(new FileReader(new File(hfRootpath + File.separator + hfUpdatesFile)));
				String line = null;
				while ((line = hfUpdatesReader.readLine()) != null) {
					// Lines are joined with "\n\r", and that content is what each later rewrite of
					// updates.xml starts from.
					orgFileCont += line + "\n\r";
				}
	
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
	
				if (hfUpdatesReader != null) {
					try {
						hfUpdatesReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
	
			}
	
			PrintWriter hfUpdatesWriter = null;
			BufferedReader hfLogsReader = null;
			String hfLogFilePath = "";
			File fhfLogFilePath = null;
			String hfInstallVarsFilePath = "";
			String hotFixDir = "";
	
			for (Iterator iterator = hotFixesList.iterator(); iterator.hasNext();) {
				String orgLogFileCont = "";
				try {
					hfUpdatesWriter = new PrintWriter(new FileWriter(hfRootpath+ File.separator+hfUpdatesFile));
	
					if (File.separatorChar == '\\') {
						// The pattern matches the base name between single backslashes, and the
						// replacement writes single backslashes. Example: base "base" and new
						// "inst1" turn C:\srv\base\lib into C:\srv\inst1\lib; elsewhere /base/
						// becomes /inst1/. The name is used as regex text.
						hfUpdatesWriter.println(orgFileCont.replaceAll("\\\\" + baseservername+ "\\\\", "\\\\" + serverName + "\\\\"));
					} else {
						hfUpdatesWriter.println(orgFileCont.replaceAll("/" + baseservername+ "/", "/" + serverName + "/"));
					}
	
					hfUpdatesWriter.flush();
	
				    hotFixDir = (String) iterator.next();
					String currentHFRootPath = hfRootpath + File.separator + hotFixDir;
					hfLogFilePath = currentHFRootPath + File.separator + hfLogFile;
					hfInstallVarsFilePath = currentHFRootPath + File.separator+ "uninstall" + File.separator + hfInstallVarFile;
					fhfLogFilePath = new File(hfLogFilePath);
					if (fhfLogFilePath.exists()) {
						hfLogsReader = new BufferedReader(new FileReader(fhfLogFilePath));
						String logLine = null;
						while ((logLine = hfLogsReader.readLine()) != null) {
							orgLogFileCont += logLine + "\r\n";
						}
					}
	
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
	
					if (hfLogsReader != null) {
						try {
							hfLogsReader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
	
					if (hfUpdatesWriter != null) {
						hfUpdatesWriter.close();
					}
	
				}
	
				PrintWriter hfLogsWriter = null;
				try {
					// The filelist log is rewritten only when it exists, with the same name swap
					// applied to its content.
					if (fhfLogFilePath != null & fhfLogFilePath.exists()) {
						hfLogsWriter = new PrintWriter(new FileWriter(hfLogFilePath));
						if (File.separatorChar == '\\') {
							hfLogsWriter.println(orgLogFileCont.replaceAll("\\\\" + baseservername + "\\\\", "\\\\" + serverName + "\\\\"));
						} else {
							hfLogsWriter.println(orgLogFileCont.replaceAll("/" + baseservername + "/", "/" + serverName + "/"));
						}
						hfLogsWriter.flush();
					}
	
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
	
					if (hfLogsWriter != null) {
						hfLogsWriter.close();
					}
	
				}
	
				// The three instance properties are set to the new name alone; Properties.store
				// writes a comment and timestamp and does not keep the original order or comments.
				if (new File(hfInstallVarsFilePath).exists()) {
	
					FileWriter writer = null;
					Properties props = new Properties();
	
					try {
						props.load(new FileInputStream(hfInstallVarsFilePath));
						props.setProperty("INSTANCE_LIST", serverName);
						props.setProperty("CF_INSTANCE_NAME", serverName);
						props.setProperty("STARTSTOP_SERVER_LIST", serverName);
						writer = new FileWriter(hfInstallVarsFilePath);
						props.store(writer, "Updated while creating new instance " + serverName);
	
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
	
						if (writer != null) {
							try {
								writer.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
	
					}
	
				}
	
			}
	
		}
	
	}
	
	/**
	 * Appends ",serverName" to INSTANCE_LIST in each base hotfix's
	 * uninstall/installvariables.properties, turning "base" into "base,inst1"; each call appends
	 * again.
	 */
	public void updateHFVarInst() throws JasperException {
	
		ArrayList<String> hotFixesList = getHotFixesList();
		String hfInstallVarsFilePath = "";
		String hfRootpath = getBaseServerPath() + File.separator + hfUpdatesDir ;
	
		for (Iterator iterator = hotFixesList.iterator(); iterator.hasNext();) {
		
			String currentHFRootPath = hfRootpath + File.separator + iterator.next();
			hfInstallVarsFilePath = currentHFRootPath + File.separator+ "uninstall" + File.separator + hfInstallVarFile;
	
			if (new File(hfInstallVarsFilePath).exists()) {
	
				FileWriter writer = null;
				Properties props = new Properties();
	
				try {
					props.load(new FileInputStream(hfInstallVarsFilePath));
					String hfAppliedInstList = props.getProperty("INSTANCE_LIST");
					props.setProperty("INSTANCE_LIST",hfAppliedInstList+","+serverName);
					writer = new FileWriter(hfInstallVarsFilePath);
					props.store(writer, "Updated while creating new instance " + serverName);
	
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
	
					if (writer != null) {
						try {
							writer.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
	
				}
	
			}
		
		}
	
	}
	
	/**
	 * Parses the base server's hf-updates/updates.xml and returns the cfhf_id of each item in
	 * order. The list is empty when the file cannot be parsed; errors while reading items are
	 * logged, and the ids read so far are returned.
	 */
	public ArrayList<String> getHotFixesList() {
	
		ArrayList<String> updatesList = new ArrayList<String>();
	
		try {
	
			TreeNode node=null;
	
			ParserUtils utils = new ParserUtils(false);
	
			File updatesFile = new File(getBaseServerPath() + File.separator + hfUpdatesDir, hfUpdatesFile);
			URI uri = updatesFile.toURI();
			InputSource is = new InputSource(uri.toString());
	
			try {
	
			node = utils.parseXMLDocument(uri.toString(), is);
	
			} catch (Throwable t) {
			logger.error("Error parsing config file: " + updatesFile.getAbsolutePath(), t);
			}
	
			if(node == null) {
				return new ArrayList<String>();
			}
	
			Iterator<TreeNode> updates = node.findChildren("item");
	
			while(updates.hasNext()) {
	
			TreeNode update = updates.next();
			String name = update.findChild("cfhf_id").getBody();
			updatesList.add(name);
			}
	
		} catch (Throwable e) {
			logger.info("Error retrieving updates", e);
		}
	
		return updatesList;
	
	} 
	
	/**
	 * Writes the new instance's bin/jvm.config from the base one. Every occurrence of the base
	 * name in java.args, java.class.path and java.library.path is replaced as plain text, so any
	 * value containing the name changes.
	 */
	protected void updateJvmConfig() throws JasperException, IOException {
	
		String jvmConfig = getBaseServerPath() + File.separator + "bin" + File.separator + "jvm.config";
		Properties props = new Properties();
		props.load(new FileInputStream(jvmConfig));
		
		String java_home = props.getProperty("java.home");
		String basePath = new File(getBaseServerPath() + File.separator + ".." ).getCanonicalPath();
		String newServerBasePath = getServerDir();
		String newJvmConfigPath = newServerBasePath + File.separator + "bin" + File.separator + "jvm.config";
	
		String baseservername = getBaseServerName();
	
		String java_args = props.getProperty("java.args").replace(baseservername, serverName);
		String java_classpath = props.getProperty("java.class.path").replace(baseservername, serverName);
		String java_libPath = props.getProperty("java.library.path").replace(baseservername, serverName);
	
		String elem;
		String new_java_args = "";
	
		StringTokenizer st = new StringTokenizer(java_args, " ");
	
		String port = "";
		int addressIndex;
		int charIndex;
		int debugport = 5010;
		
		while (st.hasMoreElements()){
		
			elem = (String) st.nextElement();
			elem = elem.trim();
			
			// Any -Dapim.home argument is dropped, leaving an empty token.
			if (elem.indexOf("-Dapim.home") != -1) {
				elem = "";
			}
			
			if (elem.indexOf("-Xrunjdwp:transport") != -1) {
	
				addressIndex = elem.indexOf("address=");
		
				if (addressIndex != -1) {

					port = "";
		
					// Reads the characters after "address=" up to the next comma or the end:
					// "...,suspend=n,address=5005" yields "5005".
					for (charIndex = addressIndex + 8; charIndex < elem.length() && elem.charAt(charIndex) != ','; charIndex++) {
						port += elem.charAt(charIndex);
					}
		
					debugport = Integer.parseInt(port);
					// The new instance is not yet registered, so with two local entries 5005
					// becomes 5007; the first match of the old digits in the token is replaced.
					debugport += getCurrentInstanceCount();
					elem = elem.replaceFirst(port, Integer.toString(debugport));
		
				}
		
			}
	
			new_java_args = new_java_args.concat(elem);
			new_java_args = new_java_args.concat(" ");
		
		}
	
		// Each hotfix backup copy of jvm.config in the new instance gets the first match of the
		// old debug port replaced; with no jdwp argument its content is written back unchanged.
		File file = new File(getServerDir() + File.separator + hfUpdatesDir);
		String[] hfnames = file.list();
	
		if (hfnames != null) {
			for (String hfname : hfnames) {
	
				if (new File(getServerDir() + File.separator + hfUpdatesDir + File.separator + hfname).isDirectory()) {
		
					PrintWriter hfJvmBackupWriter = null;
					String hfjvmBackupFilePath = getServerDir() + File.separator + hfUpdatesDir	+ File.separator + hfname + File.separator + "backup" + File.separator + "bin" + File.separator + "jvm.config";
					BufferedReader hfJvmBackupReader = null;
					File fhfjvmBackupFilePath = new File(hfjvmBackupFilePath);
		
					try {
		
						if (fhfjvmBackupFilePath != null & fhfjvmBackupFilePath.exists()) {
		
							String orgLogFileCont = "";
		
							if (fhfjvmBackupFilePath.exists()) {
		
								hfJvmBackupReader = new BufferedReader(new FileReader(fhfjvmBackupFilePath));
								String logLine = null;
		
								while ((logLine = hfJvmBackupReader.readLine()) != null) {
									orgLogFileCont += logLine + System.getProperty("line.separator");
								}
		
							}
		
							hfJvmBackupWriter = new PrintWriter(new FileWriter(hfjvmBackupFilePath));
							hfJvmBackupWriter.println(port.isEmpty() ? orgLogFileCont : orgLogFileCont.replaceFirst(port,Integer.toString(debugport)));
							hfJvmBackupWriter.flush();
		
						}
		
		
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
		
				if (hfJvmBackupWriter != null) {
					hfJvmBackupWriter.close();
				}
		
				if (hfJvmBackupReader != null) {
					hfJvmBackupReader.close();
				}
		
			}
		
		}
		
			}
		}
		
		// The rebuilt string is empty only when java.args had no tokens, in which case the
		// original is kept.
		if (new_java_args.length() > 0) {
			java_args = new_java_args;
		}
		
		// Backslashes become forward slashes, because Properties.load treats a backslash as an
		// escape when the file is read back.
		props.setProperty("java.home", java_home.replace('\\', '/'));
		props.setProperty("application.home", getServerDir().replace('\\', '/'));
		props.setProperty("java.args",java_args.replace('\\', '/'));
		props.setProperty("java.class.path",java_classpath.replace('\\', '/'));
		props.setProperty("java.library.path",java_libPath.replace('\\', '/'));
	
		FileWriter writer = null;	
		
		try {
			
			writer = new FileWriter(newJvmConfigPath);
			
			// The lines are written by hand with a fixed header, so values go out unescaped, which
			// the forward-slash conversion above keeps readable.
			writer.write("#\n"
					+ "# VM configuration\n"
					+ "#\n"
					+ "# Where to find JVM, if {java.home}/jre exists then that JVM is used\n"
					+ "# if not then it must be the path to the JRE itself\n");
			
			writer.write("\n");
			writer.write("java.home=" + props.getProperty("java.home") + "\n");
			writer.write("\n");
			
			writer.write("#\n"
					+ "# If no java.home is specified a VM is located by looking in these places in this\n"
					+ "# order:\n"
					+ "#\n"
					+ "#  1) ../runtime/jre\n"
					+ "#  2) registry (windows only)\n"
					+ "#  3) JAVA_HOME env var plus jre (ie $JAVA_HOME/jre)\n"
					+ "#  4) java.exe in path\n"
					+ "#\n");
			
			writer.write("\n");
			
			writer.write("application.home=" + props.getProperty("application.home") + "\n");
			writer.write("\n");
			
			writer.write("# Arguments to VM\n");
			writer.write("java.args=" + props.getProperty("java.args") + "\n");
			writer.write("\n");
			
			writer.write("java.class.path=" + props.getProperty("java.class.path") + "\n");	
			writer.write("\n");
			
			writer.write("# Comma separated list of shared library path\n");
			writer.write("java.library.path=" + props.getProperty("java.library.path") + "\n");	
			
		} finally {
			
			if(writer != null) {
				writer.close();
			}
			
		}
		
	}
	
	/**
	 * Counts the local entries in the tree at call time; updateJvmConfig uses it as the debug-port
	 * offset.
	 */
	protected int getCurrentInstanceCount() {
		
		return getLocalInstances().size();
		
	}
	
	/**
	 * Returns raw entry nodes whose remote attribute does not parse as true.
	 */
	protected ArrayList getLocalInstances() {
		
		ArrayList<TreeNode> serversList = new ArrayList<TreeNode>();
	
		TreeNode node = getRootNode();
		Iterator<TreeNode> servers = node.findChildren("server");
		
		while(servers.hasNext()) {
		
			TreeNode server = servers.next();
		
			String remote = server.findAttribute("remote");
			boolean isRemote = false;
			if(remote != null) {
				isRemote = Boolean.parseBoolean(remote);
			}
		
			if(!isRemote) {
				serversList.add(server);
			}
		
		}
		
		return serversList;
	
	}
	
	/**
	 * Returns the last path segment of the canonical coldfusion.home path, so /opt/srv/inst1
	 * yields inst1. It tries "/" first and then "\\", and keeps the raw value when
	 * canonicalization fails.
	 */
	public String getInstanceName() {
	
		String instance_path = System.getProperty("coldfusion.home");	
		File fInstance_path = new File(instance_path);
		
		try {
		instance_path = fInstance_path.getCanonicalPath();
		} catch (IOException e) {}
		
		int lastindex = instance_path.lastIndexOf("/");
	
		if (-1 == lastindex) {
			lastindex = instance_path.lastIndexOf("\\");
		}
	
		String instance_name = instance_path.substring(lastindex + 1);
		
		return instance_name;
	
	}

}
