/*
 * Starts the installed services and server processes again, and runs the same way for install and
 * uninstall. It reads every setting from installer variables through the inherited installerProxy.
 * It first optionally brings up the API Manager's datastore, analytics store and API Manager, then
 * starts each instance in INSTANCE_LIST in list order with a pause between them. On Windows it
 * then starts the ODBC, Jetty add-on and .NET services whose RESTART_* flag is "true", and on any
 * platform it finally runs the Jetty script if that file exists.
 */
package com.adobe.ia.action;

import com.adobe.utils.Executes;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

public class StartServersAction extends CustomCodeAction {

	public String getInstallStatusMessage() {
		return null;
	}

	public String getUninstallStatusMessage() {
		return null;
	}

	public void install(InstallerProxy ip)
			throws InstallException {
		// Uses the inherited installerProxy field rather than the ip argument, as does uninstall
		// below.
		startServers();
	}

	public void uninstall(UninstallerProxy up)
			throws InstallException {
		startServers();
	}
	
	public void startServers(){

		final String instList = installerProxy
				.substitute("$INSTANCE_LIST$");
		final String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		String cfVersion = installerProxy.substitute("$COLDFUSION_VERSION$");
		String isWindows = installerProxy.substitute("$IS_WINDOWS$");

        // The whole API Manager block runs only when both variables are exactly "true"; otherwise
        // control goes straight to instance startup.
        if(installerProxy.substitute("$HOTFIX_APIMANAGER$").equals("true") && installerProxy.substitute("$APIMANAGER_EXISTS$").equals("true"))
        {
        	final String apiManagerRootPath = installerProxy.substitute("$APIMANAGER_PATH$");
        	final String redisserverPath = apiManagerRootPath + "/database/datastore/redis-server";
        	final String analyticsserverPath = apiManagerRootPath + "/database/analytics/bin/elasticsearch";
            String apiManagerInvm = installerProxy.substitute("$APIMANAGER_INVM$");
			String dsRunning = "";
			String asRunning = "";
			boolean dsUP = false;
			boolean asUP = false;
    	    String analyticsServiceName = installerProxy
    				   .substitute("$HOTFIX_ANALYTICS_SERVICENAME$"); 
    	    String redisServiceName = installerProxy
    				   .substitute("$HOTFIX_DATASTORE_SERVICENAME$");
            final String startAPIManagerServiceCommand = "sc start "+installerProxy
 				   .substitute("$HOTFIX_APIMANAGER_SERVICENAME$");

    	    // Windows drives registered services through sc, while the else branch runs start
    	    // scripts under the API Manager root.
    	    if(isWindows.equals("true")){
                // Each description is queried once, before the loop, and a service whose
                // description contains "service does not exist" is never started.
                final String analyticsserviceDescription = Executes.exec("sc qdescription "+analyticsServiceName, true, installerProxy);
                final String redisserviceDescription = Executes.exec("sc qdescription "+redisServiceName, true, installerProxy);

            	long startTime = System.currentTimeMillis();
            	
            	    // Reissues sc start for each existing service until both outputs contain
            	    // "running" or 15000 ms pass; if a service is absent its output stays empty,
            	    // so the loop runs until the time limit.
            	    do
            	    {
            	        if(!analyticsserviceDescription.contains("service does not exist"))
            	        {
                           	 final String startAnalyticsServiceCommand = "sc start "+analyticsServiceName;
                           	 asRunning = Executes.exec(startAnalyticsServiceCommand, true, installerProxy); 
            	        }
        	        
            	        if(!redisserviceDescription.contains("service does not exist"))
            	        {
                           	 final String startDatastoreServiceCommand = "sc start "+redisServiceName;
                           	 dsRunning = Executes.exec(startDatastoreServiceCommand, true, installerProxy);
            	        }
            	        
            	    } while(!(asRunning.contains("running") && dsRunning.contains("running")) && (System.currentTimeMillis()-startTime) < 15000);
            	    
            	    if((new File(redisserverPath+".exe")).exists()){
            	    if(dsRunning.toLowerCase().contains("running"))
            	    dsUP = true;
            	    }
            	    if((new File(analyticsserverPath+".bat")).exists()){
            	    if(asRunning.toLowerCase().contains("running"))
            	        asUP = true;
            	    }
            	    if(dsRunning.toLowerCase().contains("running"))
            	        dsUP = true;
            	    if(asRunning.toLowerCase().contains("running"))
            	        asUP = true;
            	    
            	    // The API Manager service is started only when both backing services reported
            	    // running and APIMANAGER_INVM contains "false".
            	    if(dsUP && asUP && apiManagerInvm.contains("false"))
            	    Executes.exec(startAPIManagerServiceCommand, true, installerProxy);
            	    
            	    // If either backing service is not registered but bin\apimanager.exe exists,
            	    // the API Manager service is started without the running check.
            	    if((redisserviceDescription.contains("service does not exist")||analyticsserviceDescription.contains("service does not exist")) && (new File(apiManagerRootPath+File.separator+"bin\\apimanager.exe")).exists()){
                        Executes.exec(startAPIManagerServiceCommand, true, installerProxy);
	            	}
                   
            }	else {
				  final String installerUI = installerProxy.substitute("$INSTALLER_UI$");
				  final String installFromCommand = installerProxy
					.substitute("$COMMAND_INSTALL$");
				  final String apimserverPath = apiManagerRootPath + "/bin/apimanager";
				  final String ASExists = installerProxy.substitute("$ANALYTICS_EXISTS$");
				  final String DSExists = installerProxy.substitute("$DATASTORE_EXISTS$");
				  String DScmd = apiManagerRootPath+File.separator+"database/datastore/apimdatastore start";
				  String DScmdhf = apiManagerRootPath+File.separator+"database/datastore/apimdatastore_hf start";
				  String AScmd = apiManagerRootPath+File.separator+"database/analytics/bin/apimanalytics start";
				  String AScmdhf = apiManagerRootPath+File.separator+"database/analytics/bin/apimanalytics_hf start";
					 
				  // The *_hf scripts run only for a silent, non-Mac install on a '/'-separator
				  // system with COMMAND_INSTALL set and not "true"; otherwise the plain script
				  // runs only when its *_EXISTS variable contains "true".
				  if (installerUI != null && installerUI.equals("SILENT")
							&& File.separatorChar == '/'
							&& installFromCommand != null
							&& !(installFromCommand.equalsIgnoreCase("true"))
							&& !System.getProperty("os.name").contains("Mac")) {
                         Executes.exec(AScmdhf, true, installerProxy);
				  } else {
			        if(ASExists.contains("true"))
                    Executes.exec(AScmd, true, installerProxy);
				  }
				  if (installerUI != null && installerUI.equals("SILENT")
							&& File.separatorChar == '/'
							&& installFromCommand != null
							&& !(installFromCommand.equalsIgnoreCase("true"))
							&& !System.getProperty("os.name").contains("Mac")) {
                         Executes.exec(DScmdhf, true, installerProxy);
			      } else {
                    if(DSExists.contains("true"))
                    Executes.exec(DScmd, true, installerProxy);
				  }
			 
	              if((new File(apimserverPath)).exists()) {
                    // On Mac the API Manager is started as the user in
                    // HOTFIX_APIMANAGER_MACRUNUSER via sudo; both branches below skip Mac, so it
                    // is not started a second time.
                    if((apiManagerInvm.contains("false")) && System.getProperty("os.name").contains("Mac")){
                    	String cmd = "sudo -u " + installerProxy.substitute("$HOTFIX_APIMANAGER_MACRUNUSER$");
						Executes.exec(cmd + " " + apiManagerRootPath+File.separator+"bin/apimanager start", true, installerProxy);
                    }
                  }

	              // The same silent-install test picks apimanager_hf over apimanager; both paths
	              // still need the apimanager file and APIMANAGER_INVM containing "false".
	              if (installerUI != null && installerUI.equals("SILENT")
						&& File.separatorChar == '/'
						&& installFromCommand != null
						&& !(installFromCommand.equalsIgnoreCase("true")) && (new File(apimserverPath)).exists() && (apiManagerInvm.contains("false"))) {
					    if(!System.getProperty("os.name").contains("Mac")) {
                         Executes.exec(apiManagerRootPath+File.separator+"/bin/apimanager_hf start", true, installerProxy);
					    }
				  } else if((new File(apimserverPath)).exists() && (apiManagerInvm.contains("false"))) {
                        if(!System.getProperty("os.name").contains("Mac")) {
                         Executes.exec(apiManagerRootPath+File.separator+"/bin/apimanager start", true, installerProxy);
					    }
				  }

			}
        }
		
		final String servInstXML = installerProxy
				.substitute("$SERVER_INST_XML$");
		// The map gives each instance name's root directory, which prefixes the start script path
		// below.
		final Map<String, String> fullServerMaps = InstanceList
				.getInst(servInstXML);

		// INSTANCE_LIST is comma-separated, and each name is trimmed before lookup.
		final StringTokenizer tokens = new StringTokenizer(instList, ",");

		while (tokens.hasMoreElements()) {

			final String inst = ((String) tokens.nextElement()).trim();
			
			String instanceRoot = fullServerMaps.get(inst);
			String startCommand = "";
			final String installerUI = installerProxy.substitute("$INSTALLER_UI$");
			final String installFromCommand = installerProxy.substitute("$COMMAND_INSTALL$");

			// Example: a silent install on a '/' system with COMMAND_INSTALL "false" gives
			// "<root>/bin/coldfusion_hf start"; on Windows the separator is '\\', so the plain
			// script is always chosen.
			if(installerUI != null && installerUI.equals("SILENT") && File.separatorChar == '/' && installFromCommand != null && !(installFromCommand.equalsIgnoreCase("true")))
			startCommand = instanceRoot + "/bin/coldfusion_hf start";
			else
			startCommand = instanceRoot + "/bin/coldfusion start";
	
			if (isWindows.equals("true")) {

				String serviceName = "";
				// Example: with default instance "main", "main" maps to "<version> Application
				// Server" and "inst2" to "<version> Application Server inst2", quoted because the
				// name has spaces.
				if (inst.equals(defaultInstName)) {
					
					serviceName = "\"" + cfVersion + " Application Server" + "\"";
					
				} else{
					serviceName = "\"" + cfVersion + " Application Server " + inst + "\"";
				}
				
			final String serviceDescription = Executes.exec(
						"sc qdescription " + serviceName, true, installerProxy);
				final String isSrvcExists = (String) installerProxy
						.getVariable("$" + inst + "PRE_INST_TIME_SVC_RUNNING"
								+ "$");

				// The service is used only when it exists and the instance's
				// PRE_INST_TIME_SVC_RUNNING variable is not "false"; otherwise the start script is
				// run directly.
				if (!serviceDescription.contains("service does not exist")
						&& !isSrvcExists.equals("false")) {
					final String startServiceCommand = "sc start "
							+ serviceName;
					Executes.exec(startServiceCommand, false, installerProxy);

				} else {
					Executes.exec(startCommand, false, installerProxy);
				}
			} else {
				Executes.exec(startCommand, false, installerProxy);
			}
			try {
				// A 1500 ms pause follows each instance, so instances start one after another; an
				// interrupt just ends the pause early.
				Thread.sleep(1500);
			} catch (InterruptedException ie) {}

		}

		// Auxiliary Windows services are started only after all instances, each gated by its own
		// RESTART_* variable being exactly "true".
		if (isWindows.equals("true")) {
			final String restartOdbc = installerProxy
					.substitute("$RESTART_ODBC$");
			final String restartJetty = installerProxy
					.substitute("$RESTART_JETTY$");
			final String restartDotnet = installerProxy
					.substitute("$RESTART_DOTNET$");

			if (restartOdbc != null && restartOdbc.equals("true")) {

				final String odbcServiceSrvName = "\"" + cfVersion
						+ " ODBC Server" + "\"";
				final String odbcServiceAgentName = "\"" + cfVersion
						+ " ODBC Agent" + "\"";
				Executes.exec("sc start " + odbcServiceSrvName, false,
						installerProxy);
				Executes.exec("sc start " + odbcServiceAgentName, false,
						installerProxy);
			}

			if (restartJetty != null && restartJetty.equals("true")) {

				final String addOnServiceName = installerProxy
						.substitute("$JETTY_SERVICENAME$");
				Executes.exec("sc start " + addOnServiceName, false,
						installerProxy);
			}

			if (restartDotnet != null && restartDotnet.equals("true")) {

				final String dotnetServiceName = "\"" + cfVersion
						+ " .NET Service" + "\"";
				Executes.exec("sc start " + dotnetServiceName, false,
						installerProxy);
			}

		}
		
		final String hfJettyScriptPath = installerProxy.substitute("$JETTY_SCRIPT_PATH$");
		// Runs on every platform, but only when the variable is non-null and names an existing
		// file.
		if (hfJettyScriptPath != null && new File(hfJettyScriptPath).exists()) {
			Executes.exec(hfJettyScriptPath + " start", false, installerProxy);
		}
		
	}
}
