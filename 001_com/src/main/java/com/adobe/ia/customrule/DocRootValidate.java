/*
 * Strips every double-quote character from four installer variables. Each value is read through
 * the installer proxy, cleaned, and written back under the same name; uninstall does nothing.
 */
package com.adobe.ia.customrule;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

/** 
 * Removes quotation marks (") from the values of the $USER_INSTALL_DIR$,
 * $DOC_ROOT$, $CF_INSTANCE_ROOT$ and $INSTANCE_LIST$ variables.
 * 
 * eg: "c:\Program Files (x86)\Adobe" --> c:\Program Files (x86)\Adobe
 */

public class DocRootValidate extends CustomCodeAction{
	@Override
	public String getInstallStatusMessage() {return null;}

	@Override
	public String getUninstallStatusMessage() {return null;}

	@Override
	public void install(InstallerProxy ip) throws InstallException {
		String iDir = installerProxy.substitute("$USER_INSTALL_DIR$");
		String dRoot = installerProxy.substitute("$DOC_ROOT$");
		String cRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
		String iList = installerProxy.substitute("$INSTANCE_LIST$");
		
		// The replace call removes all quotes, not only enclosing ones: a value such as "C:\Adobe"
		// loses both quotes, and a quote in the middle is removed as well.
		iDir = iDir.replace("\"", "");
		installerProxy.setVariable("$USER_INSTALL_DIR$", iDir);
		
		
		dRoot = dRoot.replace("\"", "");
		installerProxy.setVariable("$DOC_ROOT$", dRoot);

		cRoot = cRoot.replace("\"", "");
		installerProxy.setVariable("$CF_INSTANCE_ROOT$", cRoot);
		
		// In a comma-separated instance list each entry's quotes go too, so "a","b" becomes a,b.
		iList = iList.replace("\"", "");
		installerProxy.setVariable("$INSTANCE_LIST$", iList);

	}

	@Override
	public void uninstall(UninstallerProxy up) throws InstallException {}
}
