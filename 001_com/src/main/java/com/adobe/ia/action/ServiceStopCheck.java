/*
 * Checks for administrator rights on Windows by trying to stop a fixed, hard-coded service with
 * sc. It then looks for "denied" in the returned text.
 */
package com.adobe.ia.action;

import com.adobe.utils.Executes;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class ServiceStopCheck extends CustomCodeAction{
		
	public String getInstallStatusMessage(){
		return null;
	}
	public String getUninstallStatusMessage(){
		return null;
	}
	    
	public void install(InstallerProxy ip) throws InstallException{
		
		String command = "sc stop \"ColdFusion 2016 Application Server\"";
		String isWindows = installerProxy.substitute("$IS_WINDOWS$");
		// Off Windows, $IS_ADMIN$ is left unchanged.
		if (isWindows.equals("true")) {
			String exitCode = Executes.exec(command, true, installerProxy);

			// Any text without "denied" sets "true", and a successful probe really stops that
			// service.
			if (exitCode.contains("denied")) {
				installerProxy.setVariable("$IS_ADMIN$", "false");
			} else {
				installerProxy.setVariable("$IS_ADMIN$", "true");
			}
		}
		
	} 
	
	public void uninstall(UninstallerProxy ip) throws InstallException{

	}

}
