/*
 * Upgrades the web server connector configuration of each instance the user selected. A map from
 * instance name to instance root is read from the server instances XML path kept in a field. For
 * every comma-separated name in $INSTANCE_LIST$, install runs wsconfig.jar with -upgrade from that
 * instance's runtime/lib folder and logs any output through the installer's CustomError service.
 * uninstall and main do nothing.
 */
package com.adobe.ia.action;

import com.adobe.utils.Executes;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.Map;
import java.util.StringTokenizer;

public class ConfigureConnector extends CustomCodeAction
{
	/**
	 * A field initializer, so the path is substituted when the action object is constructed, not
	 * when install runs.
	 */
	String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
	
	@Override
    public String getInstallStatusMessage(){ return null; }
    
    @Override
    public String getUninstallStatusMessage(){ return null; }

    @Override
	public void install(InstallerProxy installerProxy) throws InstallException {

    	Map instMap = null;
		instMap = InstanceList.getInst(servInstXML);
		
		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		StringTokenizer instTokens = new StringTokenizer (instList, ",");
		while (instTokens.hasMoreTokens()) {
			// Names are trimmed, so a list such as "a, b" matches the map keys "a" and "b".
			String instanceName = instTokens.nextToken().trim();
			String currentInstRoot = (String) instMap.get(instanceName);
			
			String command = "java -jar "+currentInstRoot+"/runtime/lib/wsconfig.jar -upgrade";
			String connectorMsg = Executes.exec(command, true, installerProxy);
			// Any non-empty text returned by Executes.exec is logged as an error message under the
			// Connector.Upgrade description; null or empty output logs nothing, and the loop moves
			// on to the next instance either way.
			if (connectorMsg != null && !connectorMsg.equals("")) {
				CustomError customMsg = (CustomError) installerProxy.getService( CustomError.class );
				customMsg.setLogDescription(installerProxy.getValue("Connector.Upgrade"));
				customMsg.appendMessage(connectorMsg);
				customMsg.log();
			}
		}
    	
    }

    @Override
	public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {
       
    }
    public static void main(String[] args){
    	
    }
}
