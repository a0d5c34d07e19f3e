/*
 * Backs up and edits the API Manager's configuration during install, and only when APIMANAGER_PATH
 * is non-empty. conf/config.xml and conf/default_conf.xml are first copied into the conf folder
 * under APIMANAGER_BACKUP_PATH. Then CopyUtils.updateFile is called three times, each with an
 * anchor string, a replacement block and a marker string. The blocks add disabled https sections
 * on ports 9400 and 9500 to the proxy and portal servers, and password reset and login lockout
 * settings after entityBaseURL. Uninstall does nothing.
 */
package com.adobe.ia.action;

import com.adobe.utils.CopyUtils;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.IOException;

public class UpdateAPIMConfig extends CustomCodeAction 
{

	public UpdateAPIMConfig() 
	{
	}

	public String getInstallStatusMessage() 
	{
		return null;
	}

	public String getUninstallStatusMessage() 
	{
		return null;
	}

	public void install(InstallerProxy ip) throws InstallException 
	{
		try
		{
			String apimHome = ip.substitute("$APIMANAGER_PATH$");
			if(apimHome!=null && !apimHome.equals(""))
			{
				String replaceStrPr="<server name=\"proxy\">\n\t\t\t<https enabled=\"false\">\n\t\t\t <port>9400</port>\n\t\t\t <ssl ref=\"${sys:apim.home}/conf/proxysslconfig.xml\"/>\n\t\t\t </https>";
				String replaceStrPo="<server name=\"portal\">\n\t\t\t <https enabled=\"false\">\n\t\t\t <port>9500</port> <ssl ref=\"${sys:apim.home}/conf/portalsslconfig.xml\"/> </https>";
				File apiConfXMLFile= new File(apimHome + File.separator + "conf/" + "config.xml");
				File apidefConfXMLFile= new File(apimHome + File.separator + "conf/" + "default_conf.xml");
				// getCanonicalPath can throw IOException, which is caught below and only printed,
				// so the install is not stopped.
				String apimConfigCanonical = apiConfXMLFile.getCanonicalPath();
				String apimdefConfigCanonical = apidefConfXMLFile.getCanonicalPath();
				// Both names stay empty and are passed unchanged to every updateFile call.
				String defaultInstName="";
				String currentInstanceName="";
				String ConfBackUp = ip.substitute("$APIMANAGER_BACKUP_PATH$");
				String ConfBackUpDir = ConfBackUp +File.separator +"conf";
				// The backups are taken before any edit, so the copies hold the files as they were
				// before this action.
				CopyUtils.copyFileToFolder(apimConfigCanonical, ConfBackUpDir,ip);
				CopyUtils.copyFileToFolder(apimdefConfigCanonical, ConfBackUpDir,ip);
				String replaceStr="<passwordResetCodeTimeout>1800</passwordResetCodeTimeout>\n\t\t\t<invalidLoginAttempts>5</invalidLoginAttempts>\n\t\t\t<accountLockoutDuration>1800</accountLockoutDuration>";
				CopyUtils.updateFile(apimConfigCanonical, "<server name=\"proxy\">", replaceStrPr, "proxysslconfig.xml", false, defaultInstName, currentInstanceName);
				CopyUtils.updateFile(apimConfigCanonical, "<server name=\"portal\">", replaceStrPo, "portalsslconfig.xml",false, defaultInstName, currentInstanceName);
				// The anchor must match the default_conf.xml text exactly, including the CDATA
				// section and the URL with port 9100.
				CopyUtils.updateFile(apimdefConfigCanonical,"<entityBaseURL><![CDATA[http://localhost:9100/]]></entityBaseURL>", replaceStr, "invalidLoginAttempts",false, defaultInstName, currentInstanceName);
			}
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
		}	
	}

	public void uninstall(UninstallerProxy up)
			throws InstallException 
	{
			
	}
}
