/*
 * Applies a hotfix's files to each selected server instance and reverses them on uninstall.
 * install and uninstall both build a map from instance name to root and rewrite per-instance
 * destinations by replacing $CF_INSTANCE_ROOT$ with that instance's root. install can copy API
 * manager data first. For each instance it then deletes the listed web-root directories and lib
 * files, copies the updates, docroot and lib data, moves the bundled jetty folder to where the
 * add-on services are found, and stores the updates file in the backup folder. uninstall deletes
 * the added files, restores the backed-up files and removes the backup. It then restores the API
 * manager from the backup path that APIManagerPaths set.
 */
package com.adobe.ia.action;

import com.adobe.utils.CopyUtils;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class InstallData extends CustomCodeAction
{
	/**
	 * Substituted when the action object is constructed, not when install or uninstall runs.
	 */
	String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
	
	@Override
    public String getInstallStatusMessage(){ return null; }
    
    @Override
    public String getUninstallStatusMessage(){ return null; }

    @Override
	public void install(InstallerProxy installerProxy) throws InstallException {

    	Map instMap = null;
		String os = System.getProperty("os.name").toLowerCase();
		String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
		String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
		String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
		String updatesDirName = installerProxy.substitute("$UPDATES_DIR_NAME$");
		
		//apimanager data
        String apimanagerPathsrcTmp = installerProxy.substitute("$APIMANAGER_DATA_DIR$");
        String apimanagerPathDest = installerProxy.substitute("$APIMANAGER_PATH$");

		// For the J2EE installer type the map holds one entry, so only a name equal to
		// $CF_DEF_INST_NAME$ resolves to a root.
		if (j2eeConst.equals(installerType)) {
			instMap = new HashMap();
			instMap.put(defaultInstName, cfInstRoot);
		}
		else {
			instMap = InstanceList.getInst(servInstXML);
		}
		
		String srcUpdatesDataDir = installerProxy.substitute("$UPDATES_DATA_DIR$"); 
		String srcDocDataDir = installerProxy.substitute("$DOC_DATA_DIR$");
		String srcCfusionDataDir = installerProxy.substitute("$CFUSION_DATA_DIR$");
		String srcUpdatesFile = installerProxy.substitute("$SRC_UPDATES_FILE$");
		
		// tools.jar is looked up relative to the running JRE's home and is copied only on Mac,
		// further down.
		String toolsJarPath = System.getProperty("java.home")+"/../lib/tools.jar";
		
		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		StringTokenizer instTokens = new StringTokenizer (instList, ",");

        // copy apimanager paths
        if (installerProxy.substitute("$HOTFIX_APIMANAGER$").equals("true") &&
                installerProxy.substitute("$APIMANAGER_EXISTS$").equals("true")) {
            // This copy runs once, before the per-instance loop, and only when the hotfix targets
            // the API manager and APIManagerPaths found its core.jar.
            CopyUtils.copyFolder(apimanagerPathsrcTmp, apimanagerPathDest, installerProxy);
        }
		
		while (instTokens.hasMoreTokens()) {
			String instanceName = instTokens.nextToken().trim();
			String currentInstRoot = (String) instMap.get(instanceName);
			
			String destUpdatesHotFix = installerProxy.substitute("$UPDATES_HOTFIX$");
			// Example: with $CF_INSTANCE_ROOT$ /cf/cfusion and current root /cf/inst2,
			// /cf/cfusion/u/hotfix becomes /cf/inst2/u/hotfix. A path that does not contain the
			// root is left unchanged. The docroot and lib paths are rewritten the same way at each
			// point of use.
			destUpdatesHotFix = destUpdatesHotFix.replace(cfInstRoot, currentInstRoot);
			String destDocrootHotFix = installerProxy.substitute("$DOC_ROOT$");
			String destLibHotFix = installerProxy.substitute("$LIB_HOTFIX$");
			String destUpdatesFile = installerProxy.substitute("$DEST_UPDATES_FILE$");
			String destUpdatesDir = installerProxy.substitute("$INSTALL_UPDATES_DIR$");
			String installBackUpDir = installerProxy.substitute("$USER_MAGIC_FOLDER_5$");
			
			//cleaning lib files and dirs 
	        String filesForDelList = installerProxy.substitute("$DELETE_FILES_LIB$");
	        // This tokenizer is consumed only after the lib data copy below, so the listed lib
	        // files are deleted after the new content has been copied.
	        StringTokenizer filesForDel = new StringTokenizer (filesForDelList, ",");

			String webRootfilesForDelList = installerProxy.substitute("$DELETE_DIRS_WROOT$");
			StringTokenizer webRootfilesForDel = new StringTokenizer (webRootfilesForDelList, ",");
			while (webRootfilesForDel.hasMoreElements()){
				String dir = webRootfilesForDel.nextToken();
				// Each token is appended to the docroot without a separator or trimming, so an
				// entry must begin with a path separator and have no surrounding spaces.
				CopyUtils.deleteDir(destDocrootHotFix.replace(cfInstRoot, currentInstRoot) + dir, installerProxy);
			}
			
			//Delete the cfclasses folder for updateLevel < 3
			String installedUpdLevel = installerProxy.substitute("$INSTALLED_UPDATE_LEVEL$");
			// parseInt throws on an empty or non-numeric level, and nothing here catches it, so
			// install stops. Example: level 2 deletes WEB-INF/cfclasses, while level 3 keeps it.
			if (Integer.parseInt(installedUpdLevel) < 3){
				String dirForDelete = "/WEB-INF/cfclasses";
				CopyUtils.deleteDir(destDocrootHotFix.replace(cfInstRoot, currentInstRoot) + dirForDelete, installerProxy);
			}
			
			//copy files to updates/hotfix dir
			CopyUtils copyUtils = new CopyUtils();
			// Each copy uses its own CopyUtils instance, followed by setFilePerm on that same
			// instance.
			copyUtils.copyDirectory(new File(srcUpdatesDataDir), new File(destUpdatesHotFix), installerProxy);
			copyUtils.setFilePerm(installerProxy);
			
			//copy doc files 
			CopyUtils copyUtils2 = new CopyUtils();
			copyUtils2.copyDirectory(new File(srcDocDataDir), new File(destDocrootHotFix.replace(cfInstRoot, currentInstRoot)), installerProxy);
			copyUtils2.setFilePerm(installerProxy);
			
			//move jetty to where the add-on services are installed
			String cfRoot =  destLibHotFix.replace(cfInstRoot, currentInstRoot);
			installBackUpDir = installBackUpDir.replace(cfInstRoot, currentInstRoot);
			

			String jettyFolderNameWinMac = "ColdFusionAdd-onServices";
			String jettyFolderNameUnix = "coldfusionaddonservices";
			String jeeOrStandaloneMacPath = installerProxy.substitute("$PROGRAMS_DIR$") + "/" + jettyFolderNameWinMac;
			String jeeOrStandaloneWinPath = installerProxy.substitute("$SYSTEM_DRIVE_ROOT$") + "/" + jettyFolderNameWinMac;
            String defaultLnxPath = "/opt/" + jettyFolderNameUnix;
			// The fallback target is the parent of the per-instance backup folder.
			String jettyNotInstalledPaths = installBackUpDir + "/../";
			
			try {
				// Locations are tried in order: the lib hotfix path, the programs folder, the
				// system drive root, then /opt. The first one holding webapps/PDFgServlet wins.
				// Except in the first case, the data jetty folder is first moved to a sibling with
				// the product folder name, and that sibling is then moved into the parent
				// location.
				if(new File(cfRoot +  "/jetty/webapps/PDFgServlet").exists()){
				CopyUtils.moveFolderToFolder(srcCfusionDataDir+"/jetty", cfRoot, installerProxy);
				} else if (new File(jeeOrStandaloneMacPath + "/webapps/PDFgServlet").exists()) { //Mac Jee, Standalone
				CopyUtils.moveFolderToFolder(srcCfusionDataDir+"/jetty", srcCfusionDataDir+"/../"+jettyFolderNameWinMac,  installerProxy);
				CopyUtils.moveFolderToFolder(srcCfusionDataDir+"/../"+jettyFolderNameWinMac, installerProxy.substitute("$PROGRAMS_DIR$"),  installerProxy);
				} else if (new File(jeeOrStandaloneWinPath + "/webapps/PDFgServlet").exists()) { //Windows Jee, Standalone
                CopyUtils.moveFolderToFolder(srcCfusionDataDir+"/jetty", srcCfusionDataDir+"/../"+jettyFolderNameWinMac,  installerProxy);
                CopyUtils.moveFolderToFolder(srcCfusionDataDir+"/../"+jettyFolderNameWinMac, installerProxy.substitute("$SYSTEM_DRIVE_ROOT$"),  installerProxy);
				} else if (new File(defaultLnxPath + "/webapps/PDFgServlet").exists()) { //if Unix/linux standalone : default path - /opt/coldfusionaddonservices/ - if not replace with installbackupdir path
				CopyUtils.moveFolderToFolder(srcCfusionDataDir+"/jetty", srcCfusionDataDir+"/../"+jettyFolderNameUnix,  installerProxy);
				CopyUtils.moveFolderToFolder(srcCfusionDataDir+"/../"+jettyFolderNameUnix, "/opt/",  installerProxy);
			} else { 
				CopyUtils.moveFolderToFolder(srcCfusionDataDir+"/jetty", jettyNotInstalledPaths,  installerProxy);
			}
			} catch (Exception e) { 
				// Any exception in the chain above sends jetty to the fallback location instead;
				// an exception from this move is not caught.
				CopyUtils.moveFolderToFolder(srcCfusionDataDir+"/jetty", jettyNotInstalledPaths,  installerProxy);
			}
			
			//copy libs files with the exception to jetty
			try {
			CopyUtils copyUtils3 = new CopyUtils();
			// This copy runs after the jetty move, so a successfully moved jetty folder is no
			// longer in the source data. Any copy failure is ignored.
			copyUtils3.copyDirectory(new File(srcCfusionDataDir), new File(destLibHotFix.replace(cfInstRoot, currentInstRoot)), installerProxy);
			copyUtils3.setFilePerm(installerProxy);
			} catch (Exception e){
				//nothing
			}
			while (filesForDel.hasMoreElements()) {
				String file = filesForDel.nextToken();
				// The same appending rule applies as for web-root entries: each file token is
				// joined directly to the rewritten lib path.
				CopyUtils.deleteFile(destLibHotFix.replace(cfInstRoot, currentInstRoot)+file, installerProxy);
			}
			
			//copy tools.jar to the instance lib on Mac
			destUpdatesFile = destUpdatesFile.replace(cfInstRoot, currentInstRoot);
			// The test is case-sensitive on the JVM's os.name value.
			if(System.getProperty("os.name").contains("Mac")) {
				CopyUtils.copyFileToFolder(toolsJarPath, currentInstRoot+"/lib", installerProxy);			    
			}
			
			// The updates file is copied only when the instance has none, so an existing one is
			// kept; copy failures are ignored.
			if (!new File(destUpdatesFile).exists()) {
				try{
				CopyUtils.copyFileToFolder(srcUpdatesFile, destUpdatesDir.replace(cfInstRoot, currentInstRoot), installerProxy);
				}catch(Exception e){
					//nothing
				}
			}
			
			File updatesFile = new File(destUpdatesFile);
			// Passing false as ownerOnly makes the file writable for all users; the boolean result
			// is not checked.
			updatesFile.setWritable(true, false);
			
			// A failure to back up the updates file is ignored, and the loop moves on to the next
			// instance.
			try {
				//copy destupdates file to InstallBackUpDir
				CopyUtils.copyFileToFolder(destUpdatesFile, installBackUpDir + "/" + updatesDirName, installerProxy);
			} catch (Exception e) {
				//nothing
			}
		}
    }

    @Override
	public void uninstall(UninstallerProxy proxy) throws InstallException {
    	Map instMap = null;
		
		// This relative path segment is cut out of backup file paths to get each file's original
		// location.
		String bakupDirRelPathFromInstRoot = installerProxy.substitute("$BACKUP_REL_PATH$");
		String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
		String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
		String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
		String destLibHotFix = installerProxy.substitute("$LIB_HOTFIX$");
    	
    	if (j2eeConst.equals(installerType)) {
			instMap = new HashMap();
			instMap.put(defaultInstName, cfInstRoot);
		}
		else {
			instMap = InstanceList.getInst(servInstXML);
		}
		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		StringTokenizer instTokens = new StringTokenizer (instList, ",");
		while (instTokens.hasMoreTokens()) {
			String instanceName = instTokens.nextToken().trim();
			String currentInstRoot = (String) instMap.get(instanceName);
            // Instances whose root directory no longer exists are skipped entirely.
            if( new File(currentInstRoot).exists()){

                String destwebRootBackupDir = installerProxy.substitute("$WEBROOT_BACKUP_DIR$");
                String destBackupHotFix = installerProxy.substitute("$USER_MAGIC_FOLDER_5$");
                String docrootHotFix = installerProxy.substitute("$DOC_ROOT$");
                String destUpdatesHotFix = installerProxy.substitute("$UPDATES_HOTFIX$");
                destwebRootBackupDir = destwebRootBackupDir.replace(cfInstRoot, currentInstRoot);
                destBackupHotFix = destBackupHotFix.replace(cfInstRoot, currentInstRoot);
                docrootHotFix = docrootHotFix.replace(cfInstRoot, currentInstRoot);
                destUpdatesHotFix = destUpdatesHotFix.replace(cfInstRoot, currentInstRoot);

                String filesForDelList = installerProxy.substitute("$UNINSTALL_ADDED_FILES_LIB$");
                StringTokenizer filesForDel = new StringTokenizer (filesForDelList, ",");
                // A FileNotFoundException anywhere in this block silently ends work on this
                // instance, and other exceptions print a stack trace. In both cases the loop
                // continues with the next instance.
                try{
                    while (filesForDel.hasMoreElements()) {
                        String file = filesForDel.nextToken();
                        CopyUtils.deleteFile(destLibHotFix.replace(cfInstRoot, currentInstRoot)+file, uninstallerProxy);
                    }

                    String DirForDelList = installerProxy.substitute("$UNINSTALL_ADDED_DIRS_WROOT$");
                    String destDocrootHotFix = installerProxy.substitute("$DOC_ROOT$");
                    StringTokenizer DirForDel = new StringTokenizer (DirForDelList, ",");
                    while (DirForDel.hasMoreElements()){
                        String dir = DirForDel.nextToken();
                        CopyUtils.deleteDir(destDocrootHotFix.replace(cfInstRoot, currentInstRoot)+dir, uninstallerProxy);
                    }

                    // The updates hotfix folder is cleaned before the docroot backup is copied
                    // back.
                    CopyUtils.cleanUpDir(destUpdatesHotFix, uninstallerProxy);

                    //copy files from backup to doc Root
                    CopyUtils.copyFolder(destwebRootBackupDir, docrootHotFix, uninstallerProxy);

                    File FdestBackupHotFix = new File(destBackupHotFix);
                    // Only regular files from the listing are restored; directory entries are
                    // skipped.
                    List<File> files = CopyUtils.getFileListing(FdestBackupHotFix);

                    String filePath = null;
                    for (File file : files) {
                        if (file.isFile()) {

                            filePath = file.toString();
                            try{
                                // Example: with relative segment <rel>,
                                // root/WEB-INF/cfusion<rel>/wwwroot/a.cfm goes back to root/a.cfm,
                                // and root<rel>/lib/b.jar goes back to root/lib/b.jar. replace
                                // removes every occurrence of the segment.
                                if (filePath.contains("WEB-INF"+File.separator+"cfusion"+bakupDirRelPathFromInstRoot+File.separator+"wwwroot")) {
                                    // A copy followed by a delete acts as a move. A failure on one
                                    // file is ignored and does not stop the remaining files.
                                    CopyUtils.copyFile(filePath, filePath.replace("WEB-INF"+File.separator+"cfusion"+bakupDirRelPathFromInstRoot+File.separator+"wwwroot", ""), uninstallerProxy);
                                    CopyUtils.deleteFile(filePath, uninstallerProxy); } else {
                                    CopyUtils.copyFile(filePath, filePath.replace(bakupDirRelPathFromInstRoot, ""), uninstallerProxy);
                                    CopyUtils.deleteFile(filePath, uninstallerProxy);
                                }
                            } catch (Exception e){
                                //nothing
                            }
                        }
                    }

                    // The backup folder is removed only after all its files have been processed.
                    CopyUtils.deleteDir(destBackupHotFix, uninstallerProxy);
                } catch (FileNotFoundException e) {
                    //do nothing
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		}
        // apimanager uninstaller
        if (installerProxy.substitute("$HOTFIX_APIMANAGER$").equals("true") &&
                installerProxy.substitute("$APIMANAGER_EXISTS$").equals("true")) {
            // This block runs once, after all instances, and compares canonical forms of the
            // backup and home paths.
            try {
                String apiManagerBackUpPathHome = installerProxy.substitute("$APIMANAGER_BACKUP_PATH$");
               File FdestBackupHotFix = new File(apiManagerBackUpPathHome);
               apiManagerBackUpPathHome = FdestBackupHotFix.getCanonicalPath();
                String apiMangerHome = installerProxy.substitute("$APIMANAGER_PATH$");
                File servaRoot= new File(apiMangerHome);
              apiMangerHome = servaRoot.getCanonicalPath();
                File startingDirectory= new File(apiManagerBackUpPathHome);
                List<File> files = null;
                String filesForDelListAPI = installerProxy.substitute("$UNINSTALL_ADDED_FILES_LIB_APIM$");
                StringTokenizer filesForDelAPI = new StringTokenizer (filesForDelListAPI, ",");

                while (filesForDelAPI.hasMoreElements()) {
                    String file = filesForDelAPI.nextToken();
                    // Replacing apiMangerHome with itself leaves the string unchanged, so each
                    // listed token is appended to the canonical API manager home.
                    CopyUtils.deleteFile(apiMangerHome.replace(apiMangerHome, apiMangerHome)+file, uninstallerProxy);
                }

                // cleanup updates folder
               CopyUtils.cleanUpOnlyFilesInDir(apiMangerHome + "/lib/updates", uninstallerProxy);
               CopyUtils.cleanUpOnlyFilesInDir(apiMangerHome + "/lib/updates/hotfix", uninstallerProxy);
                //get list of backup files
                try {
                   // If the backup folder is missing, files stays null and the restore below is
                   // skipped.
                   files = CopyUtils.getFileListing(startingDirectory);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                if(files != null){
                    for (File file : files) {
                        String filePath = file.toString();
                        // The whole backup tree is copied back once for every directory entry in
                        // the listing; a listing with no directories copies nothing.
                        if(file.isDirectory()){
                            CopyUtils.copyFolder(apiManagerBackUpPathHome, apiMangerHome, uninstallerProxy);
                        }
                    }
                }
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        // end apimanager uninstaller
    }
}
