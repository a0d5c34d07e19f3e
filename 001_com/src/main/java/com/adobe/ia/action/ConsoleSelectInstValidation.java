/*
 * Checks that every instance the user entered in console mode is one of the instances eligible for
 * update. $INSTANCE_LIST$ and $UPDABLE_INSTANCES$ are both comma-separated; the updatable names
 * are trimmed into a lookup map, and the selected names are then checked in order. At the first
 * selected name missing from that map, install stores it in $INVALID_INST$, sets $IS_VALID_LIST$
 * to false and stops. When every name matches, neither variable is written here.
 */
package com.adobe.ia.action;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class ConsoleSelectInstValidation extends CustomCodeAction
{
    @Override
    public String getInstallStatusMessage(){ return null; }
    
    @Override
    public String getUninstallStatusMessage(){ return null; }

    @Override
	public void install(InstallerProxy proxy) throws InstallException {
		String userSelInstList = installerProxy.substitute("$INSTANCE_LIST$");
		String updatableInstList = installerProxy.substitute("$UPDABLE_INSTANCES$");
		StringTokenizer instSelTokens = new StringTokenizer (userSelInstList, ",");
		StringTokenizer instUpdatableTokens = new StringTokenizer (updatableInstList, ",");
        // Each name is both key and value; only key lookups are used.
        Map<String, String> updatableListMap = new HashMap<String, String>();
		while (instUpdatableTokens.hasMoreElements()) {
			String updToken = instUpdatableTokens.nextToken();
            updToken =  updToken.trim();
			updatableListMap.put(updToken, updToken);
		}
		// The count is taken before any token is consumed, so the loop runs once per selected
		// name. An empty selection runs zero times and writes nothing. Example: with selection "a,
		// c" and updatable "a,b", "a" passes and "c" becomes $INVALID_INST$.
		int selCount = instSelTokens.countTokens();
		String [] selInsAr = new String[selCount];
		for (int i =0; i< selInsAr.length; i++) {
			String instToken = (String) instSelTokens.nextElement();
            instToken = instToken.trim();
			if (updatableListMap.containsKey(instToken)) {
				//do nothing as this is a valid instance name which has to be updated
			}
			else {
				installerProxy.setVariable("$INVALID_INST$",instToken);
				installerProxy.setVariable("$IS_VALID_LIST$", false);
				// Only the first invalid name is reported.
				break;
			}
		}
    }

    @Override
	public void uninstall(UninstallerProxy uninstallerProxy) throws InstallException {
       
    }
}
