/*
 * Backs up and logs the file changes of a hotfix applied to one or more server instances, and
 * optionally to an API manager installation, as an installer custom code action. install reads
 * installer variables through installerProxy and maps each file of the hotfix distribution onto
 * its destination under each chosen instance root. It copies the existing destination files into a
 * per-instance backup folder and writes one Added, Modified or Removed line per path into a log
 * file. It also moves surplus update files, listed files and listed web-root directories into the
 * backups. The static listing helpers walk a directory tree and, on Solaris, first delete entries
 * that match an excluded suffix.
 */
package com.adobe.utils;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;

/**
 * All install-time work happens in install; the static listing helpers also read installerProxy,
 * so their suffix filtering depends on the installer variables.
 */
public class Logger extends CustomCodeAction { 
	
	/**
	 * Recursively walk a directory tree and return a list of all Files found;
	 * the list is sorted using File.compareTo().
	 * 
	 * @param aStartingDir is a valid directory, which can be read.
	 */
	public static List<File> getFileListing(File aStartingDir)
		    throws FileNotFoundException {
		    // Validation runs only on the top directory; subdirectories reached by recursion are
		    // listed without these checks.
		    validateDirectory(aStartingDir);
		    List<File> result = getFileListingNoSort(aStartingDir);
		    // File.compareTo orders by path name, so a directory sorts before its own contents,
		    // e.g. /a before /a/b.txt.
		    Collections.sort(result);
		    return result;
		  }

		  /**
		   * Returns every entry under aStartingDir, directories included, in pre-order: each entry
		   * is followed by its own subtree.
		   */
		  private static List<File> getFileListingNoSort(File aStartingDir)
		    throws FileNotFoundException {
		    List<File> result = new ArrayList<File>();
		    String osName = System.getProperty("os.name").toLowerCase();
		    FileFilter filter = null;
		    File[] filesAndDirs = null;
		    // Read again on every recursive call, so the suffix deletion below repeats at each
		    // directory level.
		    String suffixesToExclude = installerProxy.substitute("$DO_NOT_INSTALL_FILELIST_SUFFIX$");
		    if (suffixesToExclude != null && !suffixesToExclude.equals("")) {
		    	// Deletion happens only when the OS name contains sunos or solaris and the suffix
		    	// variable is non-empty; elsewhere the tree is listed untouched.
		    	if (osName != null && (osName.contains("sunos")|| osName.contains("solaris"))) {
		    		// The whole variable is one suffix, not a comma list: a value of .bak matches
		    		// x.bak, and a directory whose name ends in it is deleted too.
		    		filter = FileFilterUtils.suffixFileFilter( suffixesToExclude );
		    		filesAndDirs = aStartingDir.listFiles(filter);
		    		for (int i=0; i< filesAndDirs.length; i++) {
			    		FileUtils.deleteQuietly(filesAndDirs[i]);
			    	}
		  		}
		  	}
		    
		    // Listed again after the deletions so that removed entries do not appear in the
		    // result.
		    filesAndDirs = aStartingDir.listFiles();
		    List<File> filesDirs = Arrays.asList(filesAndDirs);
		    for(File file : filesDirs) {
		      result.add(file); //always add, even if directory
		      // Anything that is not a plain file is treated as a directory and descended into.
		      if ( ! file.isFile() ) {
		        //must be a directory
		        //recursive call!
		        List<File> deeperList = getFileListingNoSort(file);
		        result.addAll(deeperList);
		      }
		    }
		    return result;
		  }
		  
		  /**
		   * Checks run in the order null, existence, type, readability; only a missing directory
		   * raises the checked FileNotFoundException, and the others raise
		   * IllegalArgumentException.
		   */
		  private static void validateDirectory (File aDirectory) throws FileNotFoundException {
		    if (aDirectory == null) {
		      throw new IllegalArgumentException("Directory should not be null.");
		    }
		    if (!aDirectory.exists()) {
		      throw new FileNotFoundException("Directory does not exist: " + aDirectory);
		    }
		    if (!aDirectory.isDirectory()) {
		      throw new IllegalArgumentException("Is not a directory: " + aDirectory);
		    }
		    if (!aDirectory.canRead()) {
		      throw new IllegalArgumentException("Directory cannot be read: " + aDirectory);
		    }
		  }

	  
	@Override  
    public void install(InstallerProxy proxy) throws InstallException { 
	    Map instMap = null;
	    String osName = System.getProperty("os.name").toLowerCase();
	    String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
	    String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
	    String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
	    String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
	   
	    
	    // A J2EE install has a single instance, the default name mapped to the CF instance root;
	    // otherwise names and roots come from the server instance XML.
	    if(j2eeConst.equals(installerType)) {
		    instMap = new HashMap();
		    instMap.put(defaultInstName, cfInstRoot);
	    } else{
	    	
	    	String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
	    	instMap = InstanceList.getInst(servInstXML);
	    	
	    }
	    
	    String distPath = installerProxy.substitute("$INSTALLER_DATA_DIR$");
	    
	    String instList = installerProxy.substitute("$INSTANCE_LIST$");
	    // Each comma-separated, trimmed name is looked up in instMap to get the root that replaces
	    // cfInstRoot in every destination path below.
	    StringTokenizer instTokens = new StringTokenizer(instList,",");
	    while(instTokens.hasMoreTokens()) {
		    String instanceName = instTokens.nextToken().trim();
		    String currentInstRoot = (String) instMap.get(instanceName);
		    String distDataDir = "";
		    
		    String destUpdatesHotFix = installerProxy.substitute("$UPDATES_HOTFIX$");
		    String destDocrootHotFix = installerProxy.substitute("$DOC_ROOT$");
		    String destLibHotFix = installerProxy.substitute("$LIB_HOTFIX$");
		    String destUpdatesFile = installerProxy.substitute("$DEST_UPDATES_FILE$");
		    String installUpdatesDir = installerProxy.substitute("$INSTALL_UPDATES_DIR$");
		    String hotfixFile = installerProxy.substitute("$INSTALL_LOG_FILE$");
		    String hotfixBackUpDirS = installerProxy.substitute("$USER_MAGIC_FOLDER_5$");
		   
		    String hotfixWebRootBackUpDirS = installerProxy.substitute("$WEBROOT_BACKUP_DIR$");
		    	
		    // String.replace swaps every occurrence: with cfInstRoot /opt/cf/cfusion and instance
		    // root /opt/cf/inst2, /opt/cf/cfusion/lib/updates becomes /opt/cf/inst2/lib/updates.
		    destUpdatesHotFix = destUpdatesHotFix.replace(cfInstRoot, currentInstRoot);
		    destDocrootHotFix = destDocrootHotFix.replace(cfInstRoot, currentInstRoot);
		    destLibHotFix = destLibHotFix.replace(cfInstRoot, currentInstRoot);
		    hotfixBackUpDirS = hotfixBackUpDirS.replace(cfInstRoot, currentInstRoot);
		    hotfixFile = hotfixFile.replace(cfInstRoot, currentInstRoot);
		    hotfixWebRootBackUpDirS = hotfixWebRootBackUpDirS.replace(cfInstRoot, currentInstRoot);
		    
		    try {
				File hotfixBackupDirF = new File(hotfixBackUpDirS);
				// The backup folder is emptied and recreated for each instance, so backups from an
				// earlier run are discarded before new ones are taken.
				CopyUtils.deleteDir(hotfixBackUpDirS, installerProxy);
				FileUtils.forceMkdir(hotfixBackupDirF);
				File startingDirectory = new File(distPath);
				List<File> files = getFileListing(startingDirectory);
				File hotfixLog = new File(hotfixFile);
				// The log file is truncated and rewritten, with one tab-separated line per path.
				FileWriter filewrite = new FileWriter(hotfixLog);
				 	  
			    for(File file : files) {
			    	if(file.isFile()) {
				    	String filePath = file.toString();
				    	
				    	// The order of tests matters: an updates path outside CFIDE goes to the
				    	// updates folder even if it also contains cfusion or wwwroot, and a file
				    	// matching none keeps its distribution path.
				    	if(filePath.contains("updates") && !filePath.contains("CFIDE")) {
				    		distDataDir = installerProxy.substitute("$UPDATES_DATA_DIR$");
				    		filePath = filePath.replace(distDataDir, destUpdatesHotFix);
				    	} else if(filePath.contains("cfusion")) {
				    		distDataDir = installerProxy.substitute("$CFUSION_DATA_DIR$");
				    		filePath = filePath.replace(distDataDir, destLibHotFix);
				    	} else if (filePath.contains("wwwroot")) {
				    		distDataDir = installerProxy.substitute("$DOC_DATA_DIR$");
				    		filePath = filePath.replace(distDataDir, destDocrootHotFix);
				    		// Web-root files get a second backup under the web-root backup folder,
				    		// taken only once.
				    		String wwwrootBackupPath = filePath.replace(destDocrootHotFix, hotfixWebRootBackUpDirS);				    		
				    		File wwwrootBackupFile = new File(wwwrootBackupPath);
				    		if (!wwwrootBackupFile.exists()) { 				    			
				    			CopyUtils.copyFile(filePath, wwwrootBackupPath, installerProxy);
				    		}
				    	}
				    	
				    	// Mirrors the destination relative to the instance root, e.g.
				    	// /opt/cf/inst2/lib/x.jar becomes B/lib/x.jar for backup folder B; a path
				    	// without the instance root is unchanged, so no backup is made.
				    	String curntBackupFilePath = filePath.replace(currentInstRoot, hotfixBackUpDirS);
				    	if (!filePath.contentEquals(curntBackupFilePath)) {
					    	File curntBackupFile = new File(curntBackupFilePath);
					    	// An existing backup is never overwritten, so the first copy saved
					    	// stays.
					    	if (!curntBackupFile.exists()) {				    				
					    		CopyUtils.copyFile(filePath, curntBackupFilePath, installerProxy);				    	
					    	}
				    	}
				    	
				    	// Nothing in this loop writes to filePath, so the status reflects the
				    	// destination as found before the hotfix.
				    	if (new File(filePath).exists()) {
				    		filewrite.write("Modified:\t" + filePath + "\r\n");
				    	} else {
				    		filewrite.write("Added:\t" + filePath + "\r\n");
				    	}
				    }
			    }
			    
			    
			    File updatesDirectory = new File(destUpdatesHotFix);
			    // If the updates folder is missing, FileNotFoundException jumps to the catch below
			    // and the remaining steps for this instance are skipped.
			    List<File> updatesFiles = getFileListing(updatesDirectory);
			    
			    for(File file : updatesFiles) {			    	
			    	if(file.isFile()) {
			    		String filePath = file.toString();
			    		String curntUpdatesBackupFilePath = filePath.replace(currentInstRoot, hotfixBackUpDirS);
				    	File curntUpdatesBackupFile = new File(curntUpdatesBackupFilePath);
				    	// Update files whose backup was taken in the loop above stay in place;
				    	// every other update file is moved into the backup and logged as removed.
				    	if (!curntUpdatesBackupFile.exists()) {
				    		//move the existing update into the backup directory
				    		CopyUtils.moveFileToNewFilePath(filePath, curntUpdatesBackupFilePath, installerProxy);		
				    		filewrite.write("Removed:\t" + filePath + "\r\n");
				    	}
			    	}
			    }
			    
			    
			    //Remove specified files from lib, updates,etc
			    String filesForDelList =  installerProxy.substitute("$DELETE_FILES_LIB$");
			    StringTokenizer filesForDel = new StringTokenizer(filesForDelList,",");
			    while(filesForDel.hasMoreTokens()) {
			    	// Entries are appended to the instance root untrimmed and without a separator,
			    	// so each entry must begin with its own separator.
			    	String filePath = currentInstRoot + filesForDel.nextToken();
			    	// A file is logged only if present, and it is then moved into the backup
			    	// unless a backup of it already exists.
			    	if (new File(filePath).exists()) {
			    		filewrite.write("Removed:\t" + filePath + "\r\n");
			    	} 
			    	
			    	String curntUpdatesBackupFilePath = filePath.replace(currentInstRoot, hotfixBackUpDirS);
			    	File curntUpdatesBackupFile = new File(curntUpdatesBackupFilePath);
			    	if (!curntUpdatesBackupFile.exists()) { 				    		
			    		CopyUtils.moveFileToNewFilePath(filePath, curntUpdatesBackupFilePath, installerProxy);		
			    	}
			    	
			    }
			    
			    //Remove specifed directories from wwwroot directory
			    String webDirsForDelList =  installerProxy.substitute("$DELETE_DIRS_WROOT$");
			    StringTokenizer webDirsForDel = new StringTokenizer(webDirsForDelList,",");
			    while(webDirsForDel.hasMoreTokens()) {
			    	// Each directory is moved into the web-root backup folder and logged as
			    	// removed whether or not it existed.
			    	String filePath = destDocrootHotFix + webDirsForDel.nextToken();
			    	String curntUpdatesBackupFilePath = filePath.replace(destDocrootHotFix, hotfixWebRootBackUpDirS);
			    	CopyUtils.moveFilesToFolder(filePath, curntUpdatesBackupFilePath, installerProxy);			    	
			    	filewrite.write("Removed:\t" + filePath + "\r\n");			    	
			    }
			    
			    filewrite.flush();
				filewrite.close();
									
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}		    	
	    }
	    
	   
	    // Runs once, after all instances, and only when both variables are exactly true.
	    if(installerProxy.substitute("$HOTFIX_APIMANAGER$").equals("true") && installerProxy.substitute("$APIMANAGER_EXISTS$").equals("true")) {
	    	try {
	    		
		    	String apiManagerInstHomePath = installerProxy.substitute("$APIMANAGER_PATH$");
		    	// Canonical paths let the prefix replacements below match, because listing from a
		    	// canonical start yields entries that begin with the same canonical text.
		    	apiManagerInstHomePath = new File(apiManagerInstHomePath).getCanonicalPath();
		    	String apiManagerBackUpPathHome = installerProxy.substitute("$APIMANAGER_BACKUP_PATH$");
		    	apiManagerBackUpPathHome = new File(apiManagerBackUpPathHome).getCanonicalPath();
		    	String apiManagerBackUpPathDirName = installerProxy.substitute("$APIMANAGER_BACKUP_DIRNAME$");
		    	String apiManagerInstFilesSrcPath = installerProxy.substitute("$APIMANAGER_DATA_DIR$");
		    	apiManagerInstFilesSrcPath = new File(apiManagerInstFilesSrcPath).getCanonicalPath();
		    	String logFile = apiManagerBackUpPathHome + "/hotfix_filelist.log";
		    	String apimanagerUpdatesPath = apiManagerInstHomePath + "/lib/updates";
		    	File apiMgrBackupPathHomeF = new File(apiManagerBackUpPathHome);
		    	// The backup home is removed if present and then recreated, so each run starts
		    	// with an empty backup.
		    	if (apiMgrBackupPathHomeF.exists()) {
		    		CopyUtils.deleteDir(apiManagerBackUpPathHome, installerProxy);
		    	}

		    	apiMgrBackupPathHomeF.mkdirs();
		    	// hotfix_filelist.log is written inside the backup home that was just recreated.
		    	FileWriter apifilewrite = new FileWriter(logFile);
		    	File startingDirectoryUpds = new File(apimanagerUpdatesPath);
		    	List<File> updateDirfiles = null; 
		    	
		    	try {
		    		// Unlike the instance section, a missing lib/updates folder is caught here,
		    		// leaving the list null so that this step is skipped.
		    		updateDirfiles = getFileListing(startingDirectoryUpds);
		    	} catch(FileNotFoundException e) {
		    		e.printStackTrace();
		    	}
		    	
		    	if (updateDirfiles != null) {
		    		// Every installed update file is moved to the matching path under the backup
		    		// home, with no check for an existing backup.
		    		for(File file : updateDirfiles) {
		    			String filePath = file.toString();
		    			String backup = filePath.replace(apiManagerInstHomePath,apiManagerBackUpPathHome);		    		
		    			if(file.isFile()) {		    			
		    				CopyUtils.moveFileToNewFilePath(filePath, backup, installerProxy);
		    				apifilewrite.write("Removed:\t" + filePath + "\r\n");
		    			}
		    		}
		    	}

		    	File startingDirectory = new File(apiManagerInstFilesSrcPath);
		    	List<File> files = null;		    	
		    	try {
		    		files = getFileListing(startingDirectory);
		    	} catch (FileNotFoundException e) {
		    		e.printStackTrace();
				}
		    	
		    	if (files != null) {
		    		for(File file: files) {
		    			String filePath = file.toString();		    						    			
		    			if(file.isFile()) {
		    				// Maps a data-dir file to its installed path and then to its backup
		    				// path, e.g. D/lib/a.jar becomes H/lib/a.jar and then B/lib/a.jar for
		    				// data dir D, home H and backup B.
		    				String apiInstallFilePath = filePath.replace(apiManagerInstFilesSrcPath, apiManagerInstHomePath);
		    				String apiMgrBackUpFilePath = apiInstallFilePath.replace(apiManagerInstHomePath, apiManagerBackUpPathHome);
		    				// Paths containing updates are moved out to the backup; the others are
		    				// copied, leaving the installed file in place.
		    				if (apiInstallFilePath.contains("updates")) {
				    			CopyUtils.moveFileToNewFilePath(apiInstallFilePath, apiMgrBackUpFilePath, installerProxy);
				    			if (new File(apiInstallFilePath).exists()) {
				    	    		apifilewrite.write("Modified:\t" + apiInstallFilePath + "\r\n");
				    	    	} else {
				    	    		apifilewrite.write("Added:\t" + apiInstallFilePath + "\r\n");
				    	    	}
		    				} else {
		    					CopyUtils.copyFile(apiInstallFilePath, apiMgrBackUpFilePath, installerProxy);
		    					if (new File(apiInstallFilePath).exists()) {
				    	    		apifilewrite.write("Modified:\t" + apiInstallFilePath + "\r\n");
				    	    	} else {
				    	    		apifilewrite.write("Added:\t" + apiInstallFilePath + "\r\n");
				    	    	}
		    				}
		    			}
		    		}
		    	}
		    	
		    	//Remove specified files from lib, updates, etc
			    String filesForDelListApi =  installerProxy.substitute("$DELETE_FILES_LIB_APIM$");
			    StringTokenizer filesForDelApi = new StringTokenizer(filesForDelListApi,",");
			    while(filesForDelApi.hasMoreTokens()) {
			    	// Uses the same untrimmed concatenation as the instance section; a file is
			    	// moved and logged only when no backup of it exists yet.
			    	String filePath = apiManagerInstHomePath + filesForDelApi.nextToken();
			    	String curntUpdatesBackupFilePath = filePath.replace(apiManagerInstHomePath, apiManagerBackUpPathHome);			    	
			    	File curntUpdatesBackupFile = new File(curntUpdatesBackupFilePath);
			    	if (!curntUpdatesBackupFile.exists()) { 				    		
			    		CopyUtils.moveFileToNewFilePath(filePath, curntUpdatesBackupFilePath, installerProxy);	
			    		apifilewrite.write("Removed:\t" + filePath + "\r\n");
			    	}			    	
			    }

		    	apifilewrite.flush();
		    	apifilewrite.close();
		    	
			}catch (IOException ioe) {
				ioe.printStackTrace();			
			}
	    }				
    } 
	
	/**
	 * No work is done on uninstall.
	 */
	@Override  
	public void uninstall(UninstallerProxy proxy) throws InstallException { 
	}
	
	/**
	 * Both status-message methods return null, so no custom text is supplied.
	 */
	@Override
	public String getInstallStatusMessage() {
	    return null;
	}
	
	          
    @Override
    public String getUninstallStatusMessage() {
        return null;
    }
}
