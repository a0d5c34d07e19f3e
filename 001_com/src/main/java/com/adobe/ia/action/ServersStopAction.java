/*
 * Removes one server per run from the head of $STARTSTOP_SERVER_LIST$, so repeated runs can walk
 * the list. $IS_STARTSTOP_MORE_SERVERS$ tells whether another pass is needed. The server root
 * comes from the map built from $SERVER_INST_XML$.
 */
package com.adobe.ia.action;

import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.Map;
import java.util.StringTokenizer;

/**
 * Takes the first server off the start/stop server list and sets its name and root.
 * 
 * The remaining servers stay in the list and a flag tells whether any are left.
 * 
 */

public class ServersStopAction extends CustomCodeAction {

	public String getInstallStatusMessage() {
		return null;
	}

	public String getUninstallStatusMessage() {
		return null;
	}

	public void install(InstallerProxy ip) throws InstallException {

		String instList = installerProxy.substitute("$STARTSTOP_SERVER_LIST$");
		String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");

		Map<String, String> fullServerMaps = InstanceList.getInst(servInstXML);

		StringTokenizer tokens = new StringTokenizer(instList, ",");
		int i = 0;
		String updatedStartSrvList = "";
		while (tokens.hasMoreElements()) {
			// Names are not trimmed, so a space after a comma stays part of the name and of the
			// map lookup.
			String inst = (String) tokens.nextElement();
			if (i == 0) {
				installerProxy.setVariable("$STARTSTOP_SERVER_NAME$", inst);
				installerProxy.setVariable("$STARTSTOP_SERVER_ROOT$",fullServerMaps.get(inst));
			} else {
				if(updatedStartSrvList.equals(""))
					updatedStartSrvList = inst;
				else
					updatedStartSrvList = updatedStartSrvList + "," + inst;
			}
			i++;
		}
		// Example: "a,b,c" sets the name "a", a's root, the list "b,c" and the flag true. "a"
		// alone leaves an empty list and false. An empty list sets neither name nor root.
		installerProxy.setVariable("$STARTSTOP_SERVER_LIST$", updatedStartSrvList);

		int serverCount = new StringTokenizer(updatedStartSrvList, ",")
				.countTokens();
		if (serverCount > 0)
			installerProxy.setVariable("$IS_STARTSTOP_MORE_SERVERS$", true);
		else if (serverCount == 0)
			installerProxy.setVariable("$IS_STARTSTOP_MORE_SERVERS$", false);
	}

	public void uninstall(UninstallerProxy up) throws InstallException {

	}
}
