/*
 * Loads the version class from the jar at $CFUSION_JAR_PATH$ through its own class loader and
 * reads the major and minor versions by reflection. It stores them as major.minor in
 * $CF_VERSION_RUNTIME$, or Invalid on any failure.
 */
package com.adobe.ia.action;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Reads the major and minor version of the ColdFusion runtime found at
 * $CFUSION_JAR_PATH$ and stores it in $CF_VERSION_RUNTIME$.
 */

public class VersionCheck extends CustomCodeAction {
	@Override
	public String getInstallStatusMessage() {
		return null;
	}

	@Override
	public String getUninstallStatusMessage() {
		return null;
	}

	@Override
	public void install(InstallerProxy ip) throws InstallException {
		String cfRuntimeMajor = "";
		String cfRuntimeMinor = "";

		String cfRuntimePath = installerProxy.substitute("$CFUSION_JAR_PATH$");
		try {
			File file = new File(cfRuntimePath);
			URI uri = file.toURI();			
			URL url = uri.toURL();
			
            URLClassLoader urlLoader = new URLClassLoader(new URL[] {url});
            
            // Get the Major and Minor versions of the ColdFusion by Reflection with explicit Classloader
            Class version = Class.forName("coldfusion.Version", true, urlLoader);
            // The Class object is the invoke target, so these calls succeed only for static
            // getters; otherwise, or if the String cast fails, control reaches the catch.
            Method method = version.getDeclaredMethod("getMajor", new Class[0]);
        	cfRuntimeMajor = (String)method.invoke(version, new Object[0]);
        	method = version.getDeclaredMethod("getMinor", new Class[0]);
        	cfRuntimeMinor = (String)method.invoke(version, new Object[0]);        
        	urlLoader.close();
                
		} 
		catch (Exception exception) {
			// Any failure records Invalid and returns, so the success assignment is skipped.
			installerProxy.setVariable("$CF_VERSION_RUNTIME$", "Invalid");
			exception.printStackTrace();
			return;
		}
		// For example, 11 and 0 give 11.0.
		installerProxy.setVariable("$CF_VERSION_RUNTIME$", cfRuntimeMajor + "." + cfRuntimeMinor);
	}

	@Override
	public void uninstall(UninstallerProxy up) throws InstallException {
	}
}
