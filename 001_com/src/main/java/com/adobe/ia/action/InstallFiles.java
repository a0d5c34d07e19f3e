/*
 * Passes three staged folders, each named by an installer variable, to
 * CopyUtils.moveFolderToFolder at install time. The $CFUSION_DATA_DIR$ folder goes to the
 * $FILES_ONLY_DIR$ root, $UPDATES_DATA_DIR$ goes to its cfusion/lib and $DOC_DATA_DIR$ goes to its
 * cfusion folder. Uninstall does nothing.
 */
package com.adobe.ia.action;

import com.adobe.utils.CopyUtils;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.GUIAccess;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

/**
 * This class will handle the installation of IFix files like Data files. 
 * 
 */
public class InstallFiles extends CustomCodeAction {
	private GUIAccess gui;

	  public String getInstallStatusMessage(){
			return null;
		}
		public String getUninstallStatusMessage(){
			return null;
		}
		    
		public void install(InstallerProxy ip) throws InstallException{
			// destination path
			String destinationDir = ip.substitute("$FILES_ONLY_DIR$");

			// DataFiles
			String cfusionDataFilesFolder = ip.substitute("$CFUSION_DATA_DIR$");

			// Updates Directory
			String updatesDataFilesFolder = ip.substitute("$UPDATES_DATA_DIR$");

			// Docs
			String docsDataFilesFolder = ip.substitute("$DOC_DATA_DIR$");

			CopyUtils.moveFolderToFolder(cfusionDataFilesFolder, destinationDir, ip);
			
			// Subpaths are joined with '/', which java.io also accepts on Windows.
			CopyUtils.moveFolderToFolder(updatesDataFilesFolder, destinationDir + "/cfusion/lib", ip);

			CopyUtils.moveFolderToFolder(docsDataFilesFolder, destinationDir + "/cfusion", ip);
			
			System.out.println("Moved all abort now:");
		}

		public void uninstall(UninstallerProxy up) throws InstallException{

		}
}
