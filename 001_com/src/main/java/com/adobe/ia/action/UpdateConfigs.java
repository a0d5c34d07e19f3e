/*
 * Patches ColdFusion configuration files in place for each instance in $INSTANCE_LIST$, backing
 * each file up before it is edited. The instance map comes from $SERVER_INST_XML$, or, for J2EE
 * installs, is a single entry mapping $CF_DEF_INST_NAME$ to $CF_INSTANCE_ROOT$. Paths built under
 * the default root are rebased onto each instance's root. Non-J2EE installs get jvm.config,
 * context.xml and server.xml edits, all installs get web.xml filter changes, and Mac systems also
 * get start-script and parseargs changes. Uninstall walks the same instances and calls
 * CopyUtils.updateFile on jvm.config with a different flag.
 */
package com.adobe.ia.action;

import com.adobe.utils.CopyUtils;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class UpdateConfigs extends CustomCodeAction {

	/**
	 * Resolved at construction from the proxy field available then; it is read only for non-J2EE
	 * installs.
	 */
	String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");

	private static String OSName;

	public String getInstallStatusMessage() {
		return null;
	}

	public String getUninstallStatusMessage() {
		return null;
	}

	public void install(InstallerProxy installerProxy) throws InstallException {
		Map instMap = null;
		String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
		String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
		String webRoot = installerProxy.substitute("$DOC_ROOT$");
		String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
		String jeeConst = installerProxy.substitute("$J2EE_CONST$");		
		String installType = installerProxy.substitute("$INSTALLER_TYPE_1$");
		
		// For J2EE there is a single instance, so the map is built locally instead of being read
		// from the instance XML.
		if(j2eeConst.equals(installerType)){
			instMap = new HashMap();
			instMap.put(defaultInstName, cfInstRoot);
		}
		else{
			instMap = InstanceList.getInst(servInstXML);
		}

		// Names are split on commas and trimmed, so "cfusion, inst1" gives cfusion and inst1. Each
		// must be a key of instMap, or currentInstRoot is null and the replace calls below throw.
		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		StringTokenizer instTokens = new StringTokenizer(instList, ",");

		while (instTokens.hasMoreTokens()) {
			String instanceName = instTokens.nextToken().trim();
			String currentInstRoot = (String)instMap.get(instanceName);

			String JVMConfBackUpDir = installerProxy.substitute("$JVMCONF_BACKUP_DIR$");
			String srcJVMConfFile = cfInstRoot+"/bin/jvm.config";
			String ColdFusion = cfInstRoot+"/bin/coldfusion";
			String ParseArgs = cfInstRoot+"/bin/parseargs";
			String ContextXML = cfInstRoot+File.separator+"runtime/conf/context.xml";
			String ContextXMLBackUpDir = installerProxy.substitute("$CONTEXTXML_BACKUP_DIR$");
			String TomcatServerConfigurationFile = cfInstRoot+"/runtime/conf/server.xml";

            		// The backup directory variables are rebased like the file paths, which
            		// changes them only if they contain $CF_INSTANCE_ROOT$.
            		JVMConfBackUpDir = JVMConfBackUpDir.replace(cfInstRoot, currentInstRoot);
            		srcJVMConfFile = srcJVMConfFile.replace(cfInstRoot, currentInstRoot);
			TomcatServerConfigurationFile = TomcatServerConfigurationFile.replace(cfInstRoot, currentInstRoot);
			ContextXMLBackUpDir = ContextXMLBackUpDir.replace(cfInstRoot, currentInstRoot);

			if(!jeeConst.equals(installType))
			{
				// jvm.config is backed up before it is edited, so the backup holds the original.
				// The replacement text is the search text with the Jetty JavaUtilLog logging
				// property appended, and the fourth argument is that appended property alone.
				CopyUtils.copyFileToFolder(srcJVMConfFile, JVMConfBackUpDir, installerProxy);
				CopyUtils.updateFile(srcJVMConfFile, "-Dcoldfusion.home={application.home}","-Dcoldfusion.home={application.home} -Dorg.eclipse.jetty.util.log.class=org.eclipse.jetty.util.log.JavaUtilLog","-Dorg.eclipse.jetty.util.log.class=org.eclipse.jetty.util.log.JavaUtilLog",false, defaultInstName, instanceName);
				// On Solaris and SunOS the same anchor additionally gets
				// -Dcoldfusion.logpdfarchive.
				if (System.getProperty("os.name").contains("Solaris") || System.getProperty("os.name").contains("SunOS"))
				    CopyUtils.updateFile(srcJVMConfFile, "-Dcoldfusion.home={application.home}","-Dcoldfusion.home={application.home} -Dcoldfusion.logpdfarchive","-Dcoldfusion.logpdfarchive",false, defaultInstName, instanceName);
	            			// The context.xml backup is copied from the instance's path, and both
	            			// context.xml updates then receive the default and current instance
	            			// names.
	            			CopyUtils.copyFileToFolder(ContextXML.replace(cfInstRoot, currentInstRoot), ContextXMLBackUpDir, installerProxy);
				CopyUtils.updateContextXML(ContextXML, defaultInstName, instanceName);
				CopyUtils.updateContextXML2(ContextXML, defaultInstName, instanceName);
				// Swaps the MessageDispatch15Interceptor class name in server.xml for
				// MessageDispatchInterceptor.
				CopyUtils.updateFile(TomcatServerConfigurationFile, "MessageDispatch15Interceptor","MessageDispatchInterceptor","MessageDispatchInterceptor",false, defaultInstName, instanceName);
	
			}

			//Updating web.xml file
		    	String webRootBackUpDir = installerProxy.substitute("$WEBROOT_BACKUP_DIR$");
	            	String srcWebXMLFile = webRoot+"/WEB-INF/web.xml";
			
                	// The web.xml path comes from $DOC_ROOT$, so rebasing changes it only when the
                	// document root lies under $CF_INSTANCE_ROOT$. The backup goes into a WEB-INF
                	// folder of the backup directory.
                	webRootBackUpDir = webRootBackUpDir.replace(cfInstRoot, currentInstRoot);
                	srcWebXMLFile = srcWebXMLFile.replace(cfInstRoot, currentInstRoot);
        
	            	CopyUtils.copyFileToFolder(srcWebXMLFile, webRootBackUpDir+"/WEB-INF", installerProxy);
	            
		    	// Inserts the Jersey GZIPContentEncodingFilter between the two request filters
		    	// here, and appends it after the response filter in the next call.
		    	CopyUtils.updateFile(srcWebXMLFile, "<param-value>coldfusion.rest.servlet.CFUriConnegFilter;coldfusion.rest.servlet.CFRequestFilter</param-value>", "<param-value>coldfusion.rest.servlet.CFUriConnegFilter;com.sun.jersey.api.container.filter.GZIPContentEncodingFilter;coldfusion.rest.servlet.CFRequestFilter</param-value>","coldfusion.rest.servlet.CFUriConnegFilter;com.sun.jersey.api.container.filter.GZIPContentEncodingFilter",false, defaultInstName, instanceName);
			
			CopyUtils.updateFile(srcWebXMLFile, "<param-value>coldfusion.rest.servlet.CFResponseFilter</param-value>", "<param-value>coldfusion.rest.servlet.CFResponseFilter;com.sun.jersey.api.container.filter.GZIPContentEncodingFilter</param-value>", "<param-value>coldfusion.rest.servlet.CFResponseFilter;com.sun.jersey.api.container.filter.GZIPContentEncodingFilter</param-value>", false, defaultInstName, instanceName);

			// Only on Mac: the bootstrap command line gains -Djava.library.path=$LD_LIBRARY_PATH,
			// and parseargs greps for java.nixlibrary.path instead of java.library.path.
			if(System.getProperty("os.name").contains("Mac")){
				CopyUtils.updateFile(ColdFusion, "export LD_LIBRARY_PATH;cd $CF_DIR/bin; $JAVA_EXECUTABLE -classpath $CLASSPATH $JVM_ARGS com.adobe.coldfusion.bootstrap.Bootstrap","export LD_LIBRARY_PATH;cd $CF_DIR/bin; $JAVA_EXECUTABLE -classpath $CLASSPATH $JVM_ARGS -Djava.library.path=$LD_LIBRARY_PATH com.adobe.coldfusion.bootstrap.Bootstrap","export LD_LIBRARY_PATH;cd $CF_DIR/bin; $JAVA_EXECUTABLE -classpath $CLASSPATH $JVM_ARGS -Djava.library.path=$LD_LIBRARY_PATH com.adobe.coldfusion.bootstrap.Bootstrap", false, defaultInstName,instanceName );

				CopyUtils.updateFile(ParseArgs, "grep \"java.library.path\"  | tail -n 1 | awk -F \"java.library.path\" ","grep \"java.nixlibrary.path\"  | tail -n 1 | awk -F \"java.nixlibrary.path\" ","grep \"java.nixlibrary.path\"  | tail -n 1 | awk -F \"java.nixlibrary.path\" ", false, defaultInstName,instanceName );
			}
       
		}
	}

	public void uninstall(UninstallerProxy uninstallerProxy)
			throws InstallException {

		// Rebuilds the same instance map as install, so each instance's jvm.config path resolves
		// the same way.
		Map instMap = null;
		String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
		String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
		String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");		
		String jeeConst = installerProxy.substitute("$J2EE_CONST$");		
		String installType = installerProxy.substitute("$INSTALLER_TYPE_1$");
		
		if(j2eeConst.equals(installerType)){
			instMap = new HashMap();
			instMap.put(defaultInstName, cfInstRoot);
		}
		else{
			instMap = InstanceList.getInst(servInstXML);
		}

		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		StringTokenizer instTokens = new StringTokenizer(instList, ",");

		while (instTokens.hasMoreTokens()) {
			String instanceName = instTokens.nextToken().trim();
			String currentInstRoot = (String)instMap.get(instanceName);

		    String srcJVMConfFile = cfInstRoot+"/bin/jvm.config";

            		srcJVMConfFile = srcJVMConfFile.replace(cfInstRoot, currentInstRoot);

			if(!jeeConst.equals(installType))
			{
				// Passes empty texts and the flag true, the only such call in this class; every
				// call in install passes false.
				CopyUtils.updateFile(srcJVMConfFile,"","","",true, defaultInstName, instanceName);
			}
		}
	}
}
