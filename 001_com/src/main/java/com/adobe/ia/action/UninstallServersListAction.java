/*
 * Runs at install time and writes a separate uninstaller setup for each extra server instance.
 * When UNINSTALL_LAYOUT_SERVER_LIST names more than one instance, every instance other than
 * CF_INSTANCE_NAME gets a copy of the uninstaller folder. Each copy holds an
 * installvariables.properties file with the current installer variables and INSTANCE_LIST set to
 * that instance. Uninstall does nothing.
 */
package com.adobe.ia.action;

import com.adobe.utils.CopyUtils;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.IASys;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class UninstallServersListAction extends CustomCodeAction {

	public String getInstallStatusMessage() {
		return null;
	}

	public String getUninstallStatusMessage() {
		return null;
	}

	public void install(InstallerProxy ip)
			throws InstallException {
		String instList = installerProxy.substitute("$UNINSTALL_LAYOUT_SERVER_LIST$");
		String uninstallerPath = installerProxy.substitute("$USER_MAGIC_FOLDER_7$");
		String defaultInstanceName = installerProxy.substitute("$CF_INSTANCE_NAME$");

		final StringTokenizer tokens = new StringTokenizer(instList, ",");

		// With zero or one name nothing is written; the default instance always keeps the original
		// uninstaller.
		if(tokens.countTokens() > 1){		
			while (tokens.hasMoreElements()) {
				final String curInst = (String) tokens.nextElement();
				String separator = System.getProperty("line.separator");
				Enumeration vars = installerProxy.getVariables();
				StringBuffer allVars = new StringBuffer();
				
				while (vars.hasMoreElements()) {
					String var = (String) vars.nextElement();
					String val = "";
					
					// The variable dump is rebuilt for each instance, and only INSTANCE_LIST is
					// overridden with that instance's name.
					if(var.equals("INSTANCE_LIST")){
						val = curInst;
					}else{
						val = installerProxy.substitute("$" + var +"$");
					}
					String newVar = var.toUpperCase();
					// Only names that are already upper case are written, e.g. "INSTALL_DIR" is
					// kept and "lax.dir" is dropped.
					if(var.equals(newVar))
					allVars.append(var + "=" + val + separator);
				}
				// Give every non-default instance its own uninstaller copy with its variables
				if(!defaultInstanceName.equals(curInst))
				{
					// Every occurrence of the default name in the path is replaced, e.g.
					// "/opt/Uninstall_main" with default "main" and instance "inst2" becomes
					// "/opt/Uninstall_inst2".
					String currentInstUninstPath = uninstallerPath.replace(defaultInstanceName, curInst);
					File FcurrentInstUninstPath = new File(currentInstUninstPath);
					
					// Just incase we have a file instead of a directory.
					if (FcurrentInstUninstPath.exists() && FcurrentInstUninstPath.isFile()) {
						FcurrentInstUninstPath.delete();
					}
					FcurrentInstUninstPath.mkdir();
					
					CopyUtils.copyFolder(uninstallerPath, currentInstUninstPath, installerProxy);
					
					FileWriter varsFile = null;
					BufferedWriter varsFileB = null;
					
				    try {
						varsFile = new FileWriter(new File(currentInstUninstPath + "/installvariables.properties"));
						varsFileB = new BufferedWriter(varsFile);
						
						String allIAVars = allVars.toString();
						// On Windows backslashes are doubled because a properties file treats them
						// as escapes, so C:\dir is stored as C:\\dir.
						if (File.separatorChar == '\\') {
							allIAVars = allIAVars.replace("\\", "\\\\");
						}
						
						varsFileB.append(allIAVars);
						varsFileB.flush();
					}
				    catch(IOException ex) {
				    	// Write errors are only printed, so the install carries on without that
				    	// file.
				    	IASys.out.println(ex.getMessage());
				    }
				    finally {
				    	try {
				    		// Closing the BufferedWriter also closes the FileWriter it wraps; the
				    		// FileWriter is closed directly only when wrapping it failed.
				    		if (varsFileB != null) {
				    			varsFileB.close();
				    		} else if (varsFile != null) {
				    			varsFile.close();
				    		}
				    	} catch (IOException ex) {
				    		IASys.out.println(ex.getMessage());
				    	}
				    }
				}
				
			}
		}

	}

	public void uninstall(UninstallerProxy up)
			throws InstallException {
	}
}
