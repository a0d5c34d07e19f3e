/*
 * Builds _hf variants of the ColdFusion server start script and of the add-on services Jetty
 * script that run their commands directly instead of switching to $RUNTIME_USER, and records that
 * user in $SERVER_RUNTIME_USER$. For non-J2EE installs, each instance in $INSTANCE_LIST$ is
 * resolved to its root through the map read from $SERVER_INST_XML$. Its bin/coldfusion is then
 * read, edited by literal replacement and written as bin/coldfusion_hf. After that, the first
 * cfjetty found in three locations is copied to cfjetty_hf and rewritten, and its path is stored
 * in $JETTY_SCRIPT_PATH$. Errors inside each rewrite are printed to standard error and do not stop
 * the action.
 */
package com.adobe.ia.action;

import com.adobe.utils.CopyUtils;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;

public class UpdateCFStartScript extends CustomCodeAction {

	/**
	 * Resolved once, when the action object is constructed, from the proxy field available then,
	 * not from the proxy passed to install.
	 */
	String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
	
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
		String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
		String jeeConst = installerProxy.substitute("$J2EE_CONST$");		
		String installType = installerProxy.substitute("$INSTALLER_TYPE_1$");
		
		// J2EE installs skip the per-instance start scripts; only the Jetty step below runs for
		// them.
		if(!j2eeConst.equals(installerType))
		{
			instMap = InstanceList.getInst(servInstXML);
			String instList = installerProxy.substitute("$INSTANCE_LIST$");
			StringTokenizer instTokens = new StringTokenizer(instList, ",");

			while (instTokens.hasMoreTokens()) {
				String instanceName = instTokens.nextToken().trim();
				// Every listed name must be a key of the map. A missing one gives null here, and
				// the replace calls below then throw NullPointerException outside any try block,
				// which ends install.
				String currentInstRoot = (String)instMap.get(instanceName);
				String srcUnixServerStartScript = cfInstRoot+"/bin/coldfusion";
				String newUnixServerHFStartScript = cfInstRoot+"/bin/coldfusion_hf";
								
                // Rebases the default-instance path onto this instance. For example, with
                // $CF_INSTANCE_ROOT$ /opt/cf/cfusion and an instance root of /opt/cf/inst1,
                // /opt/cf/cfusion/bin/coldfusion becomes /opt/cf/inst1/bin/coldfusion.
                srcUnixServerStartScript = srcUnixServerStartScript.replace(cfInstRoot, currentInstRoot);
                newUnixServerHFStartScript = newUnixServerHFStartScript.replace(cfInstRoot, currentInstRoot);

				File unixServerHFStartScriptFile = new File(newUnixServerHFStartScript);
				
				// Runs only where the file separator is '/', that is, on Unix-like systems.
				if (File.separatorChar == '/' && !jeeConst.equals(installType)) {
				
					FileReader confReader = null;
					BufferedReader confbuff = null;
					String line = null;
					StringBuffer confsb = new StringBuffer();
					
					try {
						confReader = new FileReader(srcUnixServerStartScript);
						confbuff = new BufferedReader(confReader);
						
						while ((line = confbuff.readLine()) != null) {
							
						
							// Any line containing RUNTIME_USER= is taken as the user definition.
							// The key and all double quotes are stripped, so RUNTIME_USER="nobody"
							// yields nobody. Each later match overwrites the variable, so the last
							// one wins; the line itself is still copied unchanged.
							if(line!=null &&  line.contains("RUNTIME_USER="))
							{
								String runtimeUser = line;
								runtimeUser = runtimeUser.replace("RUNTIME_USER=", "");
								runtimeUser = runtimeUser.replace("\"", "");
								installerProxy.setVariable("$SERVER_RUNTIME_USER$", runtimeUser);
								
							}
							
							confsb.append(line + "\n");
								
						}
						
												
						String configUpdated = confsb.toString();
						// Dropping the su prefixes orphans their closing quotes, so the start,
						// stop and status commands each lose their trailing quote as well.
						configUpdated = configUpdated.replace(
								"$SUCMDFILE -s /bin/sh $RUNTIME_USER -c \"", "");
						configUpdated = configUpdated.replace(
								"su $RUNTIME_USER -c \"", "");
						configUpdated = configUpdated.replace(
								"-start &\"", "-start &");
						configUpdated = configUpdated.replace(
								"-stop\"", "-stop");
						configUpdated = configUpdated.replace(
								"-status\"", "-status");		
						// This root check is expected with tab indentation and its own message;
						// other whitespace or wording leaves it in place.
						configUpdated = configUpdated.replace(
								"elif [ ! $ID -eq 0 ]; then\n\techo \"You must be root to start ColdFusion.\"\n\texit 1", "");
																

						
						FileUtils.writeStringToFile(unixServerHFStartScriptFile,
								configUpdated);
						
						// Makes the new script executable for every user, since the false second
						// argument lifts the owner-only restriction.
						unixServerHFStartScriptFile.setExecutable(true, false);
					} catch (Exception e) {
						System.err.println("Error: " + e.getMessage());
					} finally {
						// Runs whether or not the rewrite failed; if the first close throws, the
						// error is printed and the second close is skipped.
						try {
							if (confReader != null)
								confReader.close();
							if (confbuff != null)
								confbuff.close();
						} catch (IOException e) {
							System.err.println("Error: " + e.getMessage());
						}
					}
				}

			}
		}
		
		
		
		
		String jettyFolderNameWinMac  = "ColdFusionAdd-onServices";
		String jettyFolderNameUnix  = "coldfusionaddonservices";
		// Candidate add-on services folders: the Mac one sits under $PROGRAMS_DIR$, and the Linux
		// one is fixed under /opt.
		String jeeOrStandaloneMacPath = installerProxy.substitute("$PROGRAMS_DIR$")+"/"+jettyFolderNameWinMac;
		String jeeOrStandaloneWinPath = installerProxy.substitute("$SYSTEM_DRIVE_ROOT$")+"/"+jettyFolderNameWinMac;
		String defaultLnxPath = "/opt/"+jettyFolderNameUnix;
		
		String srcUnixServerStartScript = cfInstRoot+"/jetty/cfjetty";
		String newUnixServerHFStartScript = cfInstRoot+"/jetty/cfjetty_hf";
		String jettyScriptPath = "";
		String newJettyScriptPath = "";
		
		// Checks the instance's own jetty folder first, then the $PROGRAMS_DIR$ folder, then /opt.
		// The first cfjetty found is copied to cfjetty_hf and the rest are ignored; if none
		// exists, both paths stay empty.
		if(new File(srcUnixServerStartScript).exists())
		{
		    CopyUtils.copyFile(srcUnixServerStartScript, newUnixServerHFStartScript, installerProxy);
		    jettyScriptPath = srcUnixServerStartScript;
		    newJettyScriptPath = newUnixServerHFStartScript;
		}
		else if(new File(jeeOrStandaloneMacPath+"/cfjetty").exists())
		{
			CopyUtils.copyFile(jeeOrStandaloneMacPath+"/cfjetty", jeeOrStandaloneMacPath+"/cfjetty_hf", installerProxy);
			jettyScriptPath = jeeOrStandaloneMacPath+"/cfjetty";
			newJettyScriptPath = jeeOrStandaloneMacPath+"/cfjetty_hf";
		}
		else if(new File(defaultLnxPath+"/cfjetty").exists())
		{
			CopyUtils.copyFile(defaultLnxPath+"/cfjetty", defaultLnxPath+"/cfjetty_hf", installerProxy);
			jettyScriptPath = defaultLnxPath+"/cfjetty";
			newJettyScriptPath = defaultLnxPath+"/cfjetty_hf";
		}

		// Proceeds only when the chosen source script exists on disk.
		if (new File(jettyScriptPath).exists()) {
		
			FileReader confReader = null;
			BufferedReader confbuff = null;
			String line = null;
			StringBuffer confsb = new StringBuffer();
			
			try {
				confReader = new FileReader(jettyScriptPath);
				confbuff = new BufferedReader(confReader);
				
				while ((line = confbuff.readLine()) != null) {
										
					if(line!=null && line.contains("RUNTIME_USER=")) {
						
						String runtimeUser = line;
						runtimeUser = runtimeUser.replace("RUNTIME_USER=", "");
						runtimeUser = runtimeUser.replace("\"", "");
						installerProxy.setVariable("$SERVER_RUNTIME_USER$", runtimeUser);				
					}
					
					confsb.append(line + "\n");
						
				}
												
				String configUpdated = confsb.toString();
				// Removes both the runuser and the su -s wrappers, then the quotes they leave
				// around the $SOLR_JVM command and after its 2>&1 redirection.
				configUpdated = configUpdated.replace(
						"/sbin/runuser -s /bin/sh $RUNTIME_USER -c \"", "");
				configUpdated = configUpdated.replace(
						"su -s /bin/sh $RUNTIME_USER -c \"", "");
				configUpdated = configUpdated.replace(
						"\"$SOLR_JVM", "$SOLR_JVM");
				configUpdated = configUpdated.replace(
						"2>&1\"", "2>&1");		
		
				// Comments out every exit 1, since replace hits all occurrences. The guard stops a
				// repeat run from turning #exit 1 into ##exit 1, but it also skips the edit
				// whenever any line is already commented.
				if(!configUpdated.contains("#exit 1")) {
						configUpdated = configUpdated.replace(
						    "exit 1", "#exit 1");	
				}												
				File newJettyScriptPathF = new File(newJettyScriptPath);
				// Written only when the copy step produced the _hf file. The variable receives the
				// File object itself, not a string path.
				if(newJettyScriptPathF.exists())
				{
				    installerProxy.setVariable("$JETTY_SCRIPT_PATH$", newJettyScriptPathF);
				    FileUtils.writeStringToFile(newJettyScriptPathF,
						configUpdated);
				    newJettyScriptPathF.setExecutable(true, false);
				}
				
			} catch (Exception e) {
				System.err.println("Error: " + e.getMessage());
			} finally {
				try {
					if (confReader != null)
						confReader.close();
					if (confbuff != null)
						confbuff.close();
				} catch (IOException e) {
					System.err.println("Error: " + e.getMessage());
				}
			}
		
		}
		
	}


	public void uninstall(UninstallerProxy uninstallerProxy)
			throws InstallException {}
	
}
