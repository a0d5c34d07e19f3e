/*
 * Stops the servers an install or uninstall step touches; install and uninstall both only call
 * stop(). stop() walks $INSTANCE_LIST$ and looks up each name's root in the map read from
 * $SERVER_INST_XML$. For each root that exists, it stops the Windows service, recording whether it
 * was running, and runs the instance's stop script. It then optionally stops the API manager's
 * services or processes. Last, it stops the add-on services chosen by the $RESTART_ODBC$,
 * $RESTART_JETTY$ and $RESTART_DOTNET$ flags.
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

public class ServersStartStopAction extends CustomCodeAction{
		
	/**
	 * Field initializers run once when the object is built, so stop() does not see later changes
	 * to these three variables.
	 */
	String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
	String isWindows = installerProxy.substitute("$IS_WINDOWS$");
	String cfVersion = installerProxy.substitute("$COLDFUSION_VERSION$");
		
	
	public String getInstallStatusMessage(){
		return null;
	}
	public String getUninstallStatusMessage(){
		return null;
	}
	    
	public void install(InstallerProxy ip) throws InstallException{
		stop();
	}
	
	public void uninstall(UninstallerProxy ip) throws InstallException{
		stop();
	}

	protected void stop(){
	
		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
		
				
		Map<String, String> fullServerMaps = InstanceList.getInst(servInstXML);
		
		StringTokenizer tokens = new StringTokenizer(instList,",");
		
		while(tokens.hasMoreElements()){
			// Names are trimmed, so a list like "a, b" yields "a" and "b".
			String inst = ((String) tokens.nextElement()).trim();
			String instanceRoot = fullServerMaps.get(inst);
			// An instance whose root folder is missing is skipped entirely, including its service
			// handling.
			if(new File(instanceRoot).exists()){
				if(isWindows.equals("true")){
					String serviceName = "";
					// Example: with $COLDFUSION_VERSION$ "V", the default instance maps to "V
					// Application Server" and instance "i2" to "V Application Server i2". The name
					// is quoted because it contains spaces.
					if(inst.equals(defaultInstName))
						serviceName = "\""+cfVersion+" Application Server"+"\"";
					else
						serviceName = "\""+cfVersion+" Application Server "+inst+"\"";
					
					String stopServiceCommand = "sc stop "+serviceName;
					
						String qcServiceCommand = "sc qc "+serviceName;
						// Checks whether the service exists, returns true or false
						 boolean isServiceRunning = true;
						// $<inst>PRE_INST_TIME_SVC_RUNNING$, e.g. $i2PRE_INST_TIME_SVC_RUNNING$,
						// is set to "true" only for a service that exists and reports running.
						boolean isServiceExists = Executes.isServiceExists(qcServiceCommand,instanceRoot,installerProxy);
						
						if (isServiceExists) {
							// Checks for service running or not, returns true or false
							String queryServiceCommand = "sc query " + serviceName ;
							isServiceRunning = Executes.isServiceRunning(queryServiceCommand,installerProxy);
							
							if (isServiceRunning) {
								installerProxy.setVariable(
										"$" + inst + "PRE_INST_TIME_SVC_RUNNING"
												+ "$", "true");
							
							} else{
								installerProxy.setVariable(
										"$" + inst + "PRE_INST_TIME_SVC_RUNNING"
												+ "$", "false");
							
							}
							
						}else{
							installerProxy.setVariable(
									"$" + inst + "PRE_INST_TIME_SVC_RUNNING"
											+ "$", "false");
						}
						
											
						// isServiceRunning starts true, so sc stop is skipped only when the query
						// reported the service as not running.
						if(isServiceRunning){
							Executes.exec(stopServiceCommand,true, installerProxy);
						}
						
						
				}
				
				String installerUI = installerProxy.substitute("$INSTALLER_UI$");

				/* 
				*  Building command for Silent mode and CF Web for *nix variants 
				*/
				String stopCommand =  "";
				// Silent mode on systems with a '/' separator uses the _hf stop script. Every
				// other case uses the plain stop script.
				if ((installerUI != null) && (installerUI.equals("SILENT")))	{
					if (File.separatorChar == '/' ){
						String cfInstancePath = instanceRoot;
						 stopCommand = cfInstancePath + "/bin/coldfusion_hf stop";
					}
					else{
						stopCommand = instanceRoot + "/bin/coldfusion stop";
					}
				}
				else{
					stopCommand = instanceRoot + "/bin/coldfusion stop";
				}

								  
				// The script runs on every platform, on Windows after the service stop.
				Executes.exec(stopCommand,true, installerProxy);

			}
			
	  }
	  
	  String hotfixAPIManager = installerProxy.substitute("$HOTFIX_APIMANAGER$");
	  String apiMExists = installerProxy.substitute("$APIMANAGER_EXISTS$");
	  
	  // This part runs only when both variables are exactly "true".
	  if(hotfixAPIManager.equals("true") && apiMExists.equals("true")){
		  String apiMSrvPath = installerProxy.substitute("$APIMANAGER_PATH$");;
		  
		  String invm = installerProxy.substitute("$APIMANAGER_INVM$");
		  
		  if(isWindows.equals("true")){
			  // The separate API manager service is stopped only when $APIMANAGER_INVM$ contains
			  // "false". The analytics and datastore services and stop.bat are always run here.
			  if(invm.contains("false")){
			  	String stopAPIManagerServiceCommand = "sc stop "+installerProxy.substitute("$HOTFIX_APIMANAGER_SERVICENAME$");
			  	 Executes.exec(stopAPIManagerServiceCommand,true,installerProxy);
			  }
			  String stopAnalyticsServiceCommand = "sc stop "+installerProxy.substitute("$HOTFIX_ANALYTICS_SERVICENAME$");
			  Executes.exec(stopAnalyticsServiceCommand,true,installerProxy);
			  String stopDatastoreServiceCommand = "sc stop "+installerProxy.substitute("$HOTFIX_DATASTORE_SERVICENAME$");
			  Executes.exec(stopDatastoreServiceCommand,true,installerProxy);
			  
			  String stopCommand = apiMSrvPath+"/bin/stop.bat";
			  Executes.exec(stopCommand,true,installerProxy);
			  
		  }else{
			  
			  if(invm.contains("false")){
				  // The install path is passed as $1 instead of being spliced into the script, so
				  // shell characters in it are not interpreted. grep -F matches it literally, "--"
				  // keeps a leading '-' from being read as an option, and "sh" fills $0. Each
				  // pipeline kills with signal 9 every process whose ps line contains both the
				  // name pattern and the path.
				  String[] APIMcmd = {"/bin/sh", "-c", "ps -ef | grep Groot | grep -v grep | grep -F -- \"$1\" |awk '{print $2}'|xargs kill -9", "sh", apiMSrvPath};
				  Executes.execStringArray(APIMcmd,true,installerProxy);
			  }
			  String[] DScmd = {"/bin/sh", "-c", "ps -ef | grep redis | grep -v grep | grep -F -- \"$1\" |awk '{print $2}'|xargs kill -9", "sh", apiMSrvPath};
			  Executes.execStringArray(DScmd,true,installerProxy);
			  
			  String[] AScmd = {"/bin/sh", "-c", "ps -ef | grep elasticsearch | grep -v grep | grep -F -- \"$1\" |awk '{print $2}'|xargs kill -9", "sh", apiMSrvPath};
			  Executes.execStringArray(AScmd,true,installerProxy);
			  
			  
		  }
	  }
	  
	  String hfIME = installerProxy.substitute("$RESTART_ODBC$");
	  String hfJettySrv = installerProxy.substitute("$RESTART_JETTY$");
	  String hfDotNet = installerProxy.substitute("$RESTART_DOTNET$");
	 
	  
	  /*
	   * Stopping odbc, Jetty and .NET services
	   */
	  
	  if(isWindows.equals("true")){
		  
			  // Any flag value other than "true", or null, leaves that service running.
			  if(hfIME != null && hfIME.equals("true")){
				  String odbcServiceSrvName = "\""+cfVersion+" ODBC Server"+"\"";
				  String odbcServiceAgentName= "\""+cfVersion+" ODBC Agent"+"\"";
				  
				  // stop the odbc service
				  Executes.exec("sc stop "+odbcServiceSrvName,true, installerProxy);
				  Executes.exec("sc stop "+odbcServiceAgentName,true, installerProxy);
		  		}
		  
			  if(hfJettySrv != null && hfJettySrv.equals("true")){
						  String addOnServiceName = installerProxy.substitute("$JETTY_SERVICENAME$");
						  
						  // stop the Jetty service
						  Executes.exec("sc stop "+addOnServiceName,true, installerProxy);
						  
					try {
						// Waits 30 seconds after the stop. An interrupt only prints the trace, and
						// the method carries on.
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			  if(hfDotNet != null && hfDotNet.equals("true")){
				  	String dotnetServiceName = "\""+cfVersion+" .NET Service"+"\"";
			
				  // stop the dotnet service
				  Executes.exec("sc stop "+dotnetServiceName,true, installerProxy);
				   
			}

	  } else {
		  
		  // Off Windows only $RESTART_JETTY$ is acted on, through the script at
		  // $JETTY_SCRIPT_PATH$, and only when that file exists.
		  if(hfJettySrv != null && hfJettySrv.equals("true")){
			  	// Stop the JETTY SERVICE
			  	String hfJettyScriptPath = installerProxy.substitute("$JETTY_SCRIPT_PATH$");
			  	
			  	if(hfJettyScriptPath != null && (new File(hfJettyScriptPath).exists())){
			
			  		Executes.exec(hfJettyScriptPath+" stop",true, installerProxy);
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
			}
		   
		   
	  }
		   
	} 
}
