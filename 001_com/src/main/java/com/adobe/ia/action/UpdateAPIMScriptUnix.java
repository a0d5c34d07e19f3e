/*
 * Produces hotfix copies of the API Manager launch scripts that run their commands directly,
 * instead of through su as $RUNTIME_USER, and without the root-only start check. The main
 * bin/apimanager script is always processed. The analytics and datastore scripts are processed
 * only when $ANALYTICS_EXISTS$ or $DATASTORE_EXISTS$ contains "true". Each script is read whole,
 * edited by literal string replacement, and written beside its source with an _hf suffix; the
 * source file is not modified. Each script has its own try block, so a failure on one is printed
 * and the next is still attempted.
 */
package com.adobe.ia.action;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.apache.commons.io.FileUtils;

public class UpdateAPIMScriptUnix extends CustomCodeAction {
	
	public String getInstallStatusMessage() {
		return null;
	}

	public String getUninstallStatusMessage() {
		return null;
	}

	public void install(InstallerProxy proxy) throws InstallException {
		
		String apimRoot = installerProxy.substitute("$APIMANAGER_PATH$");
		// The two flags are tested below with contains, so any value that includes "true" enables
		// that script.
		String asExists = installerProxy.substitute("$ANALYTICS_EXISTS$");
		String dsExists = installerProxy.substitute("$DATASTORE_EXISTS$");
		String apimsrc = apimRoot+"/bin/apimanager";
		String apimhf = apimRoot+"/bin/apimanager_hf";
		String apimASsrc = apimRoot+"/database/analytics/bin/apimanalytics";
		String apimAShf = apimRoot+"/database/analytics/bin/apimanalytics_hf";
		String apimDSsrc = apimRoot+"/database/datastore/apimdatastore";
		String apimDShf = apimRoot+"/database/datastore/apimdatastore_hf";
		
		File apimhfscript = new File(apimhf);
		File apimAShfscript = new File(apimAShf);
		File apimDShfscript = new File(apimDShf);

		
		try{
			
		FileReader confReader = null;
	BufferedReader confbuff = null;
	String line = null;
	StringBuffer confsb = new StringBuffer();
	
	confReader = new FileReader(apimsrc);
	confbuff = new BufferedReader (confReader);

	// readLine drops line terminators and each line gets "\n" back, so CRLF endings become LF and
	// the text always ends with a newline; this is what lets the multi-line root-check pattern
	// below match with plain \n.
	while((line = confbuff.readLine()) != null){
	confsb.append(line+"\n");
	}
	confbuff.close();
	
	String configUpdated = confsb.toString();
	
	// Removing the opening su ... -c " leaves its closing quote dangling, so the next replacements
	// drop the quote after the server and shutdown commands; su $RUNTIME_USER -c "java ...
	// .GrootServer &" becomes java ... .GrootServer &.
	configUpdated = configUpdated.replace("$SUCMDFILE -s /bin/sh $RUNTIME_USER -c \"", "");
	configUpdated = configUpdated.replace("su $RUNTIME_USER -c \"", "");
	configUpdated = configUpdated.replace(".GrootServer &\"", ".GrootServer &");
	configUpdated = configUpdated.replace(".ShutdownAction\"", ".ShutdownAction");
	// Matches the root check only with exactly eight-space indentation and \n separators; any
	// other spacing leaves it in place. The if branch before it is kept.
	configUpdated = configUpdated.replace("elif [ ! $ID -eq 0 ]; then\n        echo \"You must be root to start $SERVER.\"\n        exit 1", "");
	
	// Overwrites any existing _hf script with the edited text.
	FileUtils.writeStringToFile(apimhfscript, configUpdated);

			}catch (Exception e) {
				e.printStackTrace();	
				}
		
		if (asExists.contains("true")) {
		try{
			FileReader confReader = null;
	BufferedReader confbuff = null;
	String line = null;
	StringBuffer confsb = new StringBuffer();
	
	confReader = new FileReader(apimASsrc);
	confbuff = new BufferedReader (confReader);

	while((line = confbuff.readLine()) != null){
	confsb.append(line+"\n");
	}
	confbuff.close();
	
	String configUpdated = confsb.toString();
	
	configUpdated = configUpdated.replace("$SUCMDFILE -s /bin/sh $RUNTIME_USER -c \"", "");
	configUpdated = configUpdated.replace("su $RUNTIME_USER -c \"", "");
	// Same edits as the main script, with the orphaned quote expected after the Elasticsearch
	// daemon start.
	configUpdated = configUpdated.replace("elasticsearch -d\"", "elasticsearch -d");
	configUpdated = configUpdated.replace("elif [ ! $ID -eq 0 ]; then\n        echo \"You must be root to start $SERVER.\"\n        exit 1", "");
	
	FileUtils.writeStringToFile(apimAShfscript, configUpdated);

			}catch (Exception e) {
				e.printStackTrace();	
				}
					}
		
		if (dsExists.contains("true")) {
			try{
				FileReader confReader = null;
		BufferedReader confbuff = null;
		String line = null;
		StringBuffer confsb = new StringBuffer();
		
		confReader = new FileReader(apimDSsrc);
		confbuff = new BufferedReader (confReader);
	
		while((line = confbuff.readLine()) != null){
		confsb.append(line+"\n");
		}
		
		String configUpdated = confsb.toString();
		
		configUpdated = configUpdated.replace("$SUCMDFILE -s /bin/sh $RUNTIME_USER -c \"", "");
		configUpdated = configUpdated.replace("su $RUNTIME_USER -c \"", "");
		// Here the orphaned quote is expected after the .properties & launch.
		configUpdated = configUpdated.replace(".properties &\"", ".properties &");
		configUpdated = configUpdated.replace("elif [ ! $ID -eq 0 ]; then\n        echo \"You must be root to start $SERVER.\"\n        exit 1", "");
		
		FileUtils.writeStringToFile(apimDShfscript, configUpdated);
			}catch (Exception e) {
				e.printStackTrace();	
				}
			}		
	}

	public void uninstall(UninstallerProxy uninstallerProxy)
			throws InstallException {}

}
