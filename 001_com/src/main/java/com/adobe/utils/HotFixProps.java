/*
 * Installer action that copies bundled property files into installer variables at install time.
 * Each key in the hotfix properties resource becomes a variable named $key$, and the version key
 * of the second resource sets $BUILD_NUMBER$. The hotfix name is then formed as prefix, dash,
 * version, and the applies-to variable is mapped onto two true/false target flags. Uninstall does
 * nothing.
 */
package com.adobe.utils;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

public class HotFixProps extends CustomCodeAction {

	public HotFixProps() {
		
	}	

	@Override
	public String getInstallStatusMessage() {
		return null;
	}
	
	@Override
	public String getUninstallStatusMessage() {
		return null;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void install(InstallerProxy preproxy) throws InstallException {
		
		// The leading slash makes the path resolve from the classpath root rather than from this
		// class's package.
		String propertiesFile = "/resources/hotfix.properties";    
	    Properties properties = new Properties();

	    try {
	        InputStream inputStream = this.getClass().getResourceAsStream(propertiesFile);

	        properties.load(inputStream);
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }

	    // Each loaded key is wrapped in dollar signs, e.g. key HOTFIX_TYPE with value X sets
	    // $HOTFIX_TYPE$ to X, which later actions read back through substitute.
	    Enumeration propNames = properties.propertyNames();
	    
	    while ( propNames.hasMoreElements() ) {
	    	String key = (String)propNames.nextElement();
	    	String value = properties.getProperty(key);
	    	preproxy.setVariable("$"+key+"$", value);
	    }
	    

		String propertiesFile2 = "/resources/resource.properties";
		Properties properties2 = new Properties();		
		// If the load below throws IOException, version stays "", so the hotfix name ends in a
		// bare dash.
		String version = "";
		
	    try {
	        InputStream inputStream = this.getClass().getResourceAsStream(propertiesFile2);
	        properties2.load(inputStream);	        
	        version = properties2.getProperty("coldfusion.version");	        
	        preproxy.setVariable("$BUILD_NUMBER$", version);
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }

	    // For example, prefix "hf" and version "11" give "hf-11".
	    preproxy.setVariable("$HOTFIX_NAME$", preproxy.substitute("$HOTFIX_NAME_PREFIX$") + "-" + version);
	    
	    String hf_appliesto = preproxy.substitute("$HOTFIX_APPLIES_TO$");
	    
	    // Matching ignores case. "both" and any unrecognised value set both flags to true, each
	    // single target name sets only its own flag, and a null value sets neither.
	    if(hf_appliesto != null ){
	    	if (hf_appliesto.equalsIgnoreCase("both")) {
		    	preproxy.setVariable("$HOTFIX_APIMANAGER$","true");
	    		preproxy.setVariable("$HOTFIX_COLDFUSION$","true");
		    }else if (hf_appliesto.equalsIgnoreCase("apimanager")){
		    	preproxy.setVariable("$HOTFIX_APIMANAGER$","true");
		    	preproxy.setVariable("$HOTFIX_COLDFUSION$","false");
		    } else if(hf_appliesto.equalsIgnoreCase("coldfusion")){
		    	preproxy.setVariable("$HOTFIX_COLDFUSION$","true");
		    	preproxy.setVariable("$HOTFIX_APIMANAGER$","false");
		    }else{
		    	preproxy.setVariable("$HOTFIX_APIMANAGER$","true");
	    		preproxy.setVariable("$HOTFIX_COLDFUSION$","true");
		    }
	    }
		
	}
	
	@Override
	public void uninstall(UninstallerProxy proxy) throws InstallException {		
	}
}
