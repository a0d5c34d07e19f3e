/*
 * Installer action that records the install moment in two variables: a readable timestamp with
 * weekday and zone offset, and an underscore-separated form. Both are formatted from one Date, so
 * they show the same instant.
 */
package com.adobe.utils;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InstallDateTime extends CustomCodeAction {

	public InstallDateTime() {
		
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
	public void install(InstallerProxy preproxy) throws InstallException {
		
		Date date = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss Z");
		String dateformat = formatter.format(date);
		preproxy.setVariable("$INSTALL_TIMEDATE$", dateformat);
		
		// This second form holds only digits and underscores, with no spaces, colons or zone sign.
		formatter = new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss");
		dateformat = formatter.format(date);		
		preproxy.setVariable("$INSTALL_TIMEDATE_2$", dateformat);
	}

	@Override
	public void uninstall(UninstallerProxy proxy) throws InstallException {		
	}
}
