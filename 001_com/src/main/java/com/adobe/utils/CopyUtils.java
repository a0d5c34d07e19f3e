/*
 * Performs installer file work: copying, moving, deleting and emptying files and directories
 * through Commons IO FileUtils, listing directory trees, and inserting lines into XML
 * configuration files. Most file operations get a CustomError service from the IAProxy and build
 * their messages from keys looked up with installerProxy.getValue. They end with customMsg.log(),
 * after either a description or a remedy and appended errors has been set. The copyDirectory and
 * setFilePerm pair shares the filelist map, so they must run on the same instance and in that
 * order. The XML editors find a marker line, then hand the whole-file rewrite to updateFile.
 */
package com.adobe.utils;

import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.IAProxy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Almost every member is static and can be called without an instance. An instance is needed only
 * to carry filelist from copyDirectory to setFilePerm.
 */
public class CopyUtils {

    /**
     * Keyed by the target File; the value is a Boolean telling whether that target was writable
     * before copyDirectory touched it. A target recorded twice keeps the last value put, and
     * entries are never removed, so calling setFilePerm again repeats the same work.
     */
    HashMap filelist = new HashMap();

    /**
     * Moves a single file, but only when the source exists and the destination does not. Otherwise
     * nothing is moved and log runs with no description set here. IOException text is appended at
     * level 97 and the stack trace is printed; log runs on both paths.
     */
    public static void moveFile(String source, String destination, IAProxy installerProxy)
    {
        CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
        try {
            File srcFile = new File(source);
            File destFile = new File(destination);
            // The absent-destination check means an existing destination file is left alone
            // instead of reaching FileUtils.moveFile, which refuses to overwrite.
            if (srcFile.exists() && !destFile.exists()) {
                FileUtils.moveFile(srcFile, new File(destination));
                customMsg.setLogDescription(installerProxy.getValue("MoveFile.Msg") + System.lineSeparator() + installerProxy.getValue("Source.Msg") + source + System.lineSeparator() + installerProxy.getValue("Destination.Msg") + destination);
            }
        } catch (IOException e) {
            customMsg.appendError(e.getMessage(), 97);
            e.printStackTrace();
        }
        
        customMsg.log();
    }

    /**
     * Copies one file, overwriting the destination; a missing source is skipped with no error. On
     * IOException it sets a backup label and remedy, then appends both a looked-up message and the
     * exception text at the chosen level.
     */
    public static void copyFile(String source, String destination, IAProxy installerProxy) {
        CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
        
        // The starting value is always replaced by the branch below. A source such as
        // "/x/PDFgServlet.war" gets 98, and any path without "PDFgServlet" gets 96.
        int errorLevel = 98;
        if (source.contains("PDFgServlet")) {
            errorLevel = 98;
        } else {
            errorLevel = 96;
        }
        
        try {
            File srcFile = new File(source);
            if (srcFile.exists()) {
                FileUtils.copyFile(srcFile, new File(destination));
                customMsg.setLogDescription(installerProxy.getValue("CopyFile.Msg") + System.lineSeparator() + installerProxy.getValue("Source.Msg")+source+ System.lineSeparator() + installerProxy.getValue("Destination.Msg")+destination);
            }
        } catch (IOException e) {
            customMsg.setLogDescription(installerProxy.getValue("CopyFile.BackupFilesLabel"));
            customMsg.setRemedialText(installerProxy.getValue("CopyFile.BackupFilesRemedy"));
            customMsg.appendError(installerProxy.getValue("CopyFile.BackupFilesMessage"), errorLevel);
            customMsg.appendError(e.getMessage(), errorLevel);
        }
        
        customMsg.log();
    }

    /**
     * The destination is created first, even when the source turns out to be missing. The copy
     * itself runs only when the source exists, and the success description is set in both cases.
     */
    public static void copyFolder(String source, String destination, IAProxy installerProxy)
    {
        File srcDir = null;
        File destDir = null;
        CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
        try {
            srcDir = new File(source);
            destDir = new File(destination);

            // Create the destination directory if it doesn't exist.
            if (!destDir.exists()) {
                FileUtils.forceMkdir(destDir);
            }
            
            if(srcDir.exists())
            {	
            	// Writability is read before setWritable changes it, so the restore step below
            	// reflects the folder's original state.
            	boolean destWritable = destDir.canWrite();
            	if(!destWritable)
            	{
            		// The second argument limits the change to the owner's write permission.
            		destDir.setWritable(true, true);
            	}
                FileUtils.copyDirectory(srcDir, destDir);
                // A destination that was read-only is set back to read-only, except when its path
                // contains "hf-updates". For example, an unwritable ".../hf-updates/lib" stays
                // writable after the copy.
                if(!destWritable && !(destDir.toString().contains("hf-updates")))
            	{
            		destDir.setReadOnly();
            	}
                
            }

            customMsg.setLogDescription(installerProxy.getValue("CopyDir.Msg") + System.lineSeparator() + installerProxy.getValue("Source.Msg")+srcDir + System.lineSeparator() + installerProxy.getValue("Destination.Msg")+destination);
        } catch (IOException e) {
            // Both error appends use level 96 and name the source in the label and the destination
            // in the message.
            customMsg.setLogDescription(installerProxy.getValue("CopyFile.ErrorLabel")+srcDir);
            customMsg.setRemedialText(installerProxy.getValue("CopyFile.ErrorRemedy"));
            customMsg.appendError(installerProxy.getValue("CopyFile.ErrorMessage")+destDir,96);
            customMsg.appendError(e.getMessage(),96);
        }
        customMsg.log();
    }

    /**
     * Copies a tree by hand, one recursive call per entry. Directories are created when absent,
     * their prior writability is recorded in filelist, and they are made owner-writable, with a
     * log line saying whether that worked. Files are streamed byte for byte. Permissions are not
     * restored here; setFilePerm does that later from filelist. Each call logs once, so a tree of
     * n entries logs n times.
     */
    public void copyDirectory(File sourceLocation, File targetLocation, IAProxy installerProxy) {
        CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
    	if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }
            //Create a map to store the location and read/write permission
        	boolean targetWritable = targetLocation.canWrite();
        	{
        		// Newly created directories are recorded too. These usually record true, so
        		// setFilePerm leaves them as they are.
        		filelist.put(targetLocation, targetWritable);
        		if(!targetWritable)
        		{
        		// The boolean result only decides which message key is logged; the copy goes on
        		// either way.
        		boolean setTowrite = targetLocation.setWritable(true, true);
        		if(setTowrite) {
        			customMsg.setLogDescription(installerProxy.getValue("FolderPermission.ToWrite") + targetLocation);
        		} else {
        			customMsg.setLogDescription(installerProxy.getValue("FolderPermission.ToWriteFailed") + targetLocation);
        		}
        	}
        	}

            // Each child name is joined to both the source and target directories, so the target
            // mirrors the source's relative layout at every depth.
            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]), installerProxy);
            }
        } else {

            InputStream in = null;
            OutputStream out = null;
            
            try {

                // Existing target files are made writable and overwritten instead of deleted.
                if (targetLocation.exists()) {
                	boolean targetWritable = targetLocation.canWrite();
                	{
                		// Only targets that already exist are recorded. Files created by this copy
                		// never enter filelist and are never set read-only later.
                		filelist.put(targetLocation, targetWritable);
                		if(!targetWritable)
                		{
                		targetLocation.setWritable(true, true);
                		}
                	}
                }

                in = new FileInputStream(sourceLocation);
                // FileOutputStream truncates an existing target, which is why the target is made
                // writable first and then overwritten in place rather than deleted.
                out = new FileOutputStream(targetLocation);

                // The 1024-byte buffer only sets the chunk size. A 2500-byte file is written as
                // 1024, 1024 and 452 bytes, then read returns -1 and the loop stops.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (IOException e) {
                customMsg.setLogDescription(installerProxy.getValue("CopyFile.ErrorLabel")+sourceLocation);
                customMsg.setRemedialText(installerProxy.getValue("CopyFile.ErrorRemedy"));
                customMsg.appendError(installerProxy.getValue("CopyFile.ErrorMessage")+targetLocation,96);
                customMsg.appendError(e.getMessage(),96);
            } finally {
                // Each close is guarded separately and its exception ignored, so a failure closing
                // the input still lets the output be closed.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) { }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) { }
                }
            }
        }
        customMsg.log();
    }
    /**
     * Walks filelist and calls setReadOnly on every entry recorded as not writable; entries
     * recorded true are untouched. Results are reported only for directories, as read or
     * read-failed messages, and all of them are logged once at the end. HashMap iteration order is
     * unspecified, so entries are processed in no particular order.
     */
    public void setFilePerm(IAProxy installerProxy) {
    	CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
    	for (Object key : filelist.keySet()) {
           File filePathKey = (File)key;
           Boolean filePathWritable =(Boolean) filelist.get(key);
           // The stored Boolean is auto-unboxed here.
           if(!filePathWritable)
           {
        	   boolean setToRead = filePathKey.setReadOnly();
        	   if(filePathKey.isDirectory()){
        		   if(setToRead) {
        			   customMsg.appendMessage(installerProxy.getValue("FolderPermission.ToRead")+ filePathKey +"\n");
        		   } else {
        			   customMsg.appendMessage(installerProxy.getValue("FolderPermission.ToReadFailed")+filePathKey+"\n");
        		   }
        	   }
           }
    	}
    	customMsg.log();
    }
    /**
     * With the createDestDir argument set to true, the destination is created if needed, and the
     * source ends up as a subdirectory inside it. For example, source "/a/lib" and destination
     * "/b" give "/b/lib". The source is made owner-writable first, and the description is set even
     * when the source is absent.
     */
    public static void moveFolderToFolder(String source, String destination, IAProxy installerProxy)
    {
        CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
        try {
            File srcDir = new File(source);
            File destDir = new File(destination);
            if (srcDir.exists()) {
            	srcDir.setWritable(true, true);
                FileUtils.moveDirectoryToDirectory(srcDir, destDir, true);
            }
            customMsg.setLogDescription(installerProxy.getValue("MoveDir.Msg") + System.lineSeparator() + installerProxy.getValue("Source.Msg")+srcDir + System.lineSeparator() + installerProxy.getValue("Destination.Msg")+destination);
        } catch (IOException e) {
            customMsg.appendError(e.getMessage(), 97);
        }
        customMsg.log();
    }
    /**
     * Unlike moveFolderToFolder, the source's contents are copied straight into the destination
     * rather than nested under the source's name, and then the source is deleted.
     */
    public static void moveFilesToFolder(String source, String destination, IAProxy installerProxy)
    {
        CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
        try {
            File srcDir = new File(source);
            File destDir = new File(destination);
            if (srcDir.exists()) {
            	srcDir.setWritable(true, true);
                FileUtils.copyDirectory(srcDir, destDir);
            }
            
            // Reached only if the copy did not throw, so a failed copy keeps the source. deleteDir
            // gets its own CustomError and logs separately, and it treats an already absent source
            // as done.
            deleteDir(source, installerProxy);
            
            customMsg.setLogDescription(installerProxy.getValue("MoveDir.Msg") + System.lineSeparator() + installerProxy.getValue("Source.Msg")+srcDir + System.lineSeparator() + installerProxy.getValue("Destination.Msg")+destination);
        } catch (IOException e) {
            customMsg.appendError(e.getMessage(), 97);
        }
        customMsg.log();
    }
    /**
     * Deletes a directory and everything under it. A path that does not exist still gets the
     * delete message logged as if it succeeded.
     */
    public static void deleteDir(String delDir, IAProxy installerProxy)
    {
        CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
        try {
            File delDirF = new File(delDir);
            if (delDirF.exists()) {
            	delDirF.setWritable(true, true);
                FileUtils.deleteDirectory(delDirF);
            }
            customMsg.setLogDescription(installerProxy.getValue("Delete.Msg") + delDir);
        } catch (IOException e) {
            customMsg.setLogDescription(installerProxy.getValue("DeleteDir.ErrorLabel"));
            customMsg.setRemedialText(installerProxy.getValue("DeleteDir.ErrorRemedy"));
            customMsg.appendError(installerProxy.getValue("DeleteDir.ErrorMessage")+delDir,97);
            customMsg.appendError(e.getMessage(),97);
        }
        customMsg.log();
    }
    /**
     * FileUtils.forceDelete removes a directory tree as well as a plain file. The error path
     * reuses the DeleteDir message keys with level 97.
     */
    public static void deleteFile(String delFile, IAProxy installerProxy)
    {
        CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
        try {
            File delFileF = new File(delFile);
            if (delFileF.exists()) {
            	delFileF.setWritable(true, true);
                FileUtils.forceDelete(delFileF);
            }
            customMsg.setLogDescription(installerProxy.getValue("Delete.Msg") + delFile);
        } catch (IOException e) {
            customMsg.setLogDescription(installerProxy.getValue("DeleteDir.ErrorLabel"));
            customMsg.setRemedialText(installerProxy.getValue("DeleteDir.ErrorRemedy"));
            customMsg.appendError(installerProxy.getValue("DeleteDir.ErrorMessage")+delFile,97);
            customMsg.appendError(e.getMessage(),97);
        } catch (Exception e) {
          
        }
        customMsg.log();
    }
    /**
     * This method will clean up all files and sub dir inside the given dir.
     *
     * @param cleanUpDir
     */
    public static void cleanUpDir(String cleanUpDir, IAProxy installerProxy) {
        CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
        try {
            final File cleanUpDirF = new File(cleanUpDir);
            if (cleanUpDirF.exists()) {
            	cleanUpDirF.setWritable(true, true);
                FileUtils.cleanDirectory(cleanUpDirF);
                customMsg.setLogDescription(installerProxy.getValue("CleanDir.Msg") + cleanUpDir);
            }
        } catch (IOException e) {
            customMsg.setLogDescription(installerProxy.getValue("CleanDir.ErrorLabel"));
            customMsg.setRemedialText(installerProxy.getValue("CleanDir.ErrorRemedy"));
            customMsg.appendError(installerProxy.getValue("CleanDir.ErrorMessage")+cleanUpDir,97);
            customMsg.appendError(e.getMessage(),97);
        }
        customMsg.log();
    }
    /**
     * This method will clean up all files ONLY inside the given dir. It will NOT delete any sub directory inside the given dir
     *
     * @param cleanUpDir
     */
    public static void cleanUpOnlyFilesInDir(String cleanUpDir, IAProxy installerProxy) {
        // getFileListing descends into every level, so the loop deletes regular files at all
        // depths while leaving every directory in place. A missing directory causes a
        // FileNotFoundException, which is printed, leaves files null and logs nothing. Other
        // validation failures are IllegalArgumentException and are not caught here.
        CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
        List<File> files = null;
        try {
            files = getFileListing(new File(cleanUpDir));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    try {
                        FileUtils.forceDelete(file);
                    } catch (IOException e) {
                        customMsg.setLogDescription(installerProxy.getValue("CleanDir.ErrorLabel"));
                        customMsg.setRemedialText(installerProxy.getValue("CleanDir.ErrorRemedy"));
                        customMsg.appendError(installerProxy.getValue("CleanDir.ErrorMessage")+cleanUpDir, 97);
                        customMsg.appendError(e.getMessage(), 97);
                    }
                    // log runs once per file visited, inside the loop, not once per call.
                    customMsg.log();
                }
            }
        }
    }

    /**
     * Copies one file into a folder using the same error-level rule and the same "hf-updates"
     * exception as copyFolder. Nothing happens and no description is set when the source file is
     * missing.
     */
    public static void copyFileToFolder(String sourceFile, String destinationDir, IAProxy installerProxy)
	{
	 // The destination folder is made writable for the copy and set back to read only afterwards.
	 int errorLevel = 98;
    
       CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
       if (sourceFile.contains("PDFgServlet")) {
           errorLevel = 98;
       } else {
           errorLevel = 96;
       }
       try {
           File srcFile = new File(sourceFile);
           File destDir = new File(destinationDir);
           
           if (srcFile.exists()) {
           	// Captured before any permission change so the read-only restore below applies only to
           	// folders that started unwritable.
           	boolean destWritable = destDir.canWrite();
           	if(!destWritable)
           	{
           		destDir.setWritable(true, true);
           	}
               FileUtils.copyFileToDirectory(srcFile, destDir);
               if(!destWritable && !(destDir.toString().contains("hf-updates")))
           	{
           		destDir.setReadOnly();
           	}
               customMsg.setLogDescription(installerProxy.getValue("CopyFileToFolder.Msg") + System.lineSeparator() + installerProxy.getValue("Source.Msg") + sourceFile + System.lineSeparator() + installerProxy.getValue("Destination.Msg") + destinationDir);

           }
       } catch (IOException e) {
           customMsg.setLogDescription(installerProxy.getValue("CopyFile.BackupFilesLabel"));
           customMsg.setRemedialText(installerProxy.getValue("CopyFile.BackupFilesRemedy"));
           customMsg.appendError(installerProxy.getValue("CopyFile.BackupFilesMessage"), errorLevel);
           customMsg.appendError(e.getMessage(), errorLevel);
       }
       customMsg.log();	
	}
    
    /* Move the source file to a new file path */
    public static void moveFileToNewFilePath(String sourceFile, String destinationFile, IAProxy installerProxy)
    {
        CustomError customMsg = (CustomError) installerProxy.getService(CustomError.class);
        try {
            File srcFile = new File(sourceFile);
            File destFile = new File(destinationFile);
            
            if (srcFile.exists()) {
            	srcFile.getParentFile().setWritable(true, true);
            	srcFile.setWritable(true, true);
                FileUtils.moveFile(srcFile, destFile);
                customMsg.setLogDescription(installerProxy.getValue("MoveFileToNewPath.Msg") + System.lineSeparator() + installerProxy.getValue("Source.Msg")+sourceFile+ System.lineSeparator() + installerProxy.getValue("Destination.Msg")+destinationFile);
            }
        } catch (IOException e) {
            customMsg.setLogDescription(installerProxy.getValue("CopyFile.ErrorBackupLabel"));
            customMsg.setRemedialText(installerProxy.getValue("CopyFile.ErrorBackupRemedy"));
            
            int errorLevel;
            if(sourceFile.contains("PDFgServlet"))
            	errorLevel = 98;
            else
            	errorLevel = 96;
            
            customMsg.appendError(installerProxy.getValue("CopyFile.ErrorBackupMessage1")+" "+ sourceFile +" "+installerProxy.getValue("CopyFile.ErrorBackupMessage2")+" "+destinationFile,errorLevel);
        }
        
        customMsg.log();
    }

    /**
     * Reviews the directory, looking for files.
     * <br/>
     * This solution drills down into subdirectories as needed.
     *
     * @param aStartingDir
     * - valid, starting directory.
     */
    public static List<File> getFileListing(File aStartingDir) throws FileNotFoundException {
        // Passing a null filter lists every entry.
        return getFileListing(aStartingDir, null);
    }

    /**
     * Reviews the directory, looking for files.
     * <br/>
     * This solution drills down into subdirectories as needed.
     *
     * @param aStartingDir
     * - valid, starting directory.
     */
    public static List<File> getFileListing(File aStartingDir, FileFilter filter) throws FileNotFoundException {
        // Validation runs before any listing, so a bad starting point fails fast with one of
        // validateDirectory's exceptions.
        validateDirectory(aStartingDir);
        List<File> result = getFileListingNoSort(aStartingDir, filter);
        // File sorts by pathname, so a directory comes before its own contents: "/d/a" sorts ahead
        // of "/d/a/x" because it is a prefix of it.
        Collections.sort(result);
        return result;
    }

    /**
     * Each entry is added, and then anything that is not a regular file is descended into. The
     * filter is applied at every level, so a directory the filter rejects is never entered.
     */
    private static List<File> getFileListingNoSort(File aStartingDir, FileFilter filter) throws FileNotFoundException {
        List<File> result = new ArrayList<File>();
        File[] filesAndDirs = null;
        if (filter == null) {
            filesAndDirs = aStartingDir.listFiles();
        } else {
            filesAndDirs = aStartingDir.listFiles(filter);
        }
        List<File> filesDirs = Arrays.asList(filesAndDirs);
        for (File file : filesDirs) {
            result.add(file);
            if (!file.isFile()) {
                // Must be a directory.
                // Recursive call.
                List<File> deeperList = getFileListingNoSort(file, filter);
                result.addAll(deeperList);
            }
        }
        return result;
    }

    /**
     * Checks run in order: null, existence, is a directory, readable. Only the missing-directory
     * case throws the checked FileNotFoundException; the rest throw IllegalArgumentException.
     */
    public static void validateDirectory(File aDirectory) throws FileNotFoundException {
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

    /**
     * Update the context file
     *
     * @param filePath
     * @param defaultInstName
     * @param instanceName
     */
    public static void updateContextXML(String filePath, String defaultInstName, String instanceName) {
        try {

            FileReader confReader = null;
            BufferedReader confbuff = null;
            String line = null;
            // When the instance differs from the default, the path is rewritten first. For
            // example, ".../inst1/conf/context.xml" with default "inst1" and instance "srv2"
            // becomes ".../srv2/conf/context.xml".
            if (!instanceName.equals(defaultInstName)) {
                filePath = filePath.replace(defaultInstName, instanceName);
            }

            File contextxmlfile = new File(filePath);
            confReader = new FileReader(contextxmlfile);
            confbuff = new BufferedReader(confReader);

            // Stops at the first line containing the empty-pathname Manager element. If there is
            // none, line ends up null and the file is not changed.
            while ((line = confbuff.readLine()) != null) {
                if (line.contains("<Manager pathname=\"\" />")) {
                    break;
                }
            }
            String s = line;

            if (s != null) {
            // s equals line here, so this replace simply produces the line followed by a CRLF and
            // the commented-out DeltaManager element.
            s = s.replace(line, line + "\r\n" + "<!--<Manager notifyListenersOnReplication=\"true\" className=\"org.apache.catalina.ha.session.DeltaManager\" expireSessionsOnShutdown=\"false\"/>-->");

            // updateFile replaces every occurrence of the matched line, including its exact
            // leading whitespace. The check string stops a second insertion when the comment is
            // already in the file. Passing false means the instance-name branch of updateFile is
            // not used.
            updateFile(filePath, line, s, "<!--<Manager notifyListenersOnReplication=\"true\" className=\"org.apache.catalina.ha.session.DeltaManager\" expireSessionsOnShutdown=\"false\"/>-->",false, defaultInstName, instanceName);
            }

            confbuff.close();
            confReader.close();
        } catch (IOException ioe) {
            System.err.println("Error: " + ioe.getMessage());
        }
    }

    /**
     * Update the context file for tomcat 8.5
     *
     * @param filePath
     * @param defaultInstName
     * @param instanceName
     */
    public static void updateContextXML2(String filePath, String defaultInstName, String instanceName) {
        try {

            FileReader confReader = null;
            BufferedReader confbuff = null;
            String line = null;
            // The path is rewritten as in updateContextXML before the file is opened.
            if (!instanceName.equals(defaultInstName)) {
                filePath = filePath.replace(defaultInstName, instanceName);
            }
            File contextxmlfile = new File(filePath);
            confReader = new FileReader(contextxmlfile);
            confbuff = new BufferedReader(confReader);

            // Stops at the first line containing the WatchedResource element for WEB-INF/web.xml;
            // without one, no change is made.
            while ((line = confbuff.readLine()) != null) {
                if (line.contains("<WatchedResource>WEB-INF/web.xml</WatchedResource>")) {
                    break;
                }
            }
            String s = line;

            if (s != null) {
            s = s.replace(line, line + "\r\n"+"<!-- Default cookie processor class in 8.5.x is Rfc6265CookieProcessor "+"\r\n"+
                    "\tChanging it to LegacyCookieProcessor as previous versions of Tomcat have"+"\r\n"+
                    "\tbeen using it. New implementation is breaking cookie implementation -->"+"\r\n"+
                    "\t<CookieProcessor className=\"org.apache.tomcat.util.http.LegacyCookieProcessor\" />");
            
            // The CookieProcessor element is the check string, so if it appears anywhere in the
            // file the explanatory comment and the element are not added again.
            updateFile(filePath, line, s, "<CookieProcessor className=\"org.apache.tomcat.util.http.LegacyCookieProcessor\" />", false, defaultInstName, instanceName);
            }

            confbuff.close();
            confReader.close();
        } catch (IOException ioe) {
            System.err.println("Error: " + ioe.getMessage());
        }
    }

    /**
     *
     * @param filePath
     * @param targetStr
     * @param replaceWithStr
     * @param checkPreExistStr
     * @param replaceInstanceName
     * @param defaultInstName
     * @param currentInstanceName
     */
    public static void updateFile(String filePath, String targetStr, String replaceWithStr, String checkPreExistStr, boolean replaceInstanceName, String defaultInstName, String currentInstanceName) {
        File jvmConffile = new File(filePath);

        FileReader confReader = null;
        BufferedReader confbuff = null;
        FileWriter fileWriteConf = null;
        BufferedWriter outconf = null;
        try {
            confReader = new FileReader(jvmConffile);
            confbuff = new BufferedReader(confReader);

            StringBuffer confsb = new StringBuffer();
            String line;
            while ((line = confbuff.readLine()) != null) {
                confsb.append(line + System.lineSeparator());
            }

            fileWriteConf = new FileWriter(jvmConffile);
            outconf = new BufferedWriter(fileWriteConf);
            String configUpdated = confsb.toString();

            // Instance names are replaced everywhere only when the default appears and the current
            // name does not. For example, a file mentioning "inst1" but not "srv2" has every
            // "inst1" changed. If "srv2" already occurs anywhere, nothing is changed, which
            // prevents a second renaming. checkPreExistStr is ignored on this branch.
            if (replaceInstanceName && !defaultInstName.equals(currentInstanceName)) {
                if (configUpdated.contains(defaultInstName) && !configUpdated.contains(currentInstanceName)) {
                    configUpdated = configUpdated.replace(defaultInstName, currentInstanceName);
                }
                outconf.write(configUpdated);
            }else if (!configUpdated.contains(checkPreExistStr)) {
                configUpdated = configUpdated.replace(targetStr, replaceWithStr);
                outconf.write(configUpdated);
            } else {
                outconf.write(configUpdated);
            }
            // Flushes the buffered writer so the new content reaches the file before the streams
            // are closed.
            outconf.flush();

        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        } finally {
            try {
                if (confReader != null) {
                    confReader.close();
                }
                if (confbuff != null) {
                    confbuff.close();
                }
                if (fileWriteConf != null) {
                    fileWriteConf.close();
                }
                if (outconf != null) {
                    outconf.close();
                }
            } catch (IOException e) {
                System.err.println("Error: " + e.getMessage());
            }
        }
    }

    /**
     * An empty entry point; running the class directly does nothing.
     */
    public static void main(String[] args) {
    }
}
