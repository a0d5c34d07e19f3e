/*
 * Finds where this tool's jar lives and derives its working paths from that, extracts helper
 * binaries from the jar, and runs external commands. extractExe picks the 32- or 64-bit
 * ExecuteAppCmd.exe by os.arch and unpacks it through extractProxy into a temp folder.
 * executeCommand drains the child's output on background threads before waiting for it, while exec
 * only waits for the exit code. getWSProxyFilePath builds on getProxyFilesPath and deleteDirectory
 * to hand out one directory per key, optionally wiped and recreated.
 */
package coldfusion.tagext.net.websocket.server.proxy.ui;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class ProxyUtils {

		
		private static final String JAR_FILENAME = "wsproxyconfig.jar";
		/**
		 * Folders inside the jar holding the 64- and 32-bit ExecuteAppCmd.exe; extractExe picks
		 * one by os.arch.
		 */
		private static final String JNI_EXE_PATH_64 = "IIS/intel-win64/";
		private static final String JNI_EXE_PATH = "IIS/intel-win/";
		final static String JNI_APPCMD_EXE = "ExecuteAppCmd.exe";		
		/**
		 * CONFIG and BASENAME form the config/wsproxy tail of the path built by getProxyFilesPath.
		 */
		private static final String CONFIG = "config";
		final static String BASENAME = "wsproxy";

		/**
		 * chmod runs only when the separator is '/', so on Windows these two methods do nothing.
		 */
		public static void makeExecutable(String file) {
			if(File.separatorChar == '/') {
			 exec("chmod", "+x", file);
			}
		 }
		public static void makeExecutableAndWritable(String file) {
			if(File.separatorChar == '/') {
			 exec("chmod", "777", file);
			}
		 }

		/**
		 * Returns the child's exit code, or -1 when the process can't be started or the wait is
		 * interrupted; its output is not read here.
		 */
		public static int exec(String... command) {
			    int exitValue = -1;
				try {
					Process p = Runtime.getRuntime().exec(command);
					try {
						p.waitFor();
						exitValue = p.exitValue();
					} catch (InterruptedException e) {
					}
				} catch (IOException e1) {
				}
				return exitValue;
			}
		
		/**
		 * Reads stdout and stderr on two background threads so the child is not left blocked on a
		 * full pipe while executeCommand waits.
		 */
		private static void consumeStreams(Process p) {
			consumeStream(p.getInputStream(), false);
			consumeStream(p.getErrorStream(), true);
		}

		private static void consumeStream(final InputStream in, final boolean log) {
			new Thread(new Runnable() {
				public void run() {
					byte[] buff = new byte[512];
					try {
						int read;
						while ((read = in.read(buff)) != -1) {
							// Each chunk read, up to 512 bytes, is decoded with the default
							// charset and printed to standard output.
							String data = new String(buff, 0, read);
							System.out.println(data);
						}
					} catch (IOException e) {
					} finally {
						try {
							in.close();
						} catch (IOException e) {
							;
						}
					}
				}
			}).start();
		}

		/***
		 * Executes command and the command output and error streams are consumed here.
		 *  
		 * @param cmd
		 * @return
		 */
		public static int executeCommand(String[] cmd) throws IOException {
			Runtime r = Runtime.getRuntime();
			Process p = r.exec(cmd);
			// The readers start before waitFor so the wait can finish even when the child writes a
			// lot.
			consumeStreams(p);
			try {
				p.waitFor();
			} catch (InterruptedException e) {
				;
			}
			// A nonzero exit prints a privileges hint and returns -1; a zero exit returns 0.
			if (p.exitValue() != 0) {
				System.out.println("Error while configuring proxy for IIS. Make sure you have administrator privileges");
				return -1;
			}
			p.destroy();
			return 0;
		}
		
		private static String getJarDir() {

			// Path of the jar holding ProxyInstaller, e.g. file:/C:/app/lib/x.jar gives
			// /C:/app/lib/x.jar.
			return URI.create(ProxyInstaller.class.getProtectionDomain().getCodeSource()
					.getLocation().toString()).getPath();
		}				
		
		/***
		 * Extract the proxy module for IIS/Apache for given relative filename.
		 * 
		 * @param resource
		 *            is the file path inside the jar
		 * @param dest
		 * @param override
		 * @return
		 * @throws IOException
		 */
		static boolean extractProxy(String resource, String dest, boolean override)
				throws IOException {
			boolean isExtracted = false;

			// get the payload jar file
			String jarFileName = getJarDir();

			// On Windows the URI path's leading slash is dropped: "/C:/app/lib/x.jar" becomes
			// "C:/app/lib/x.jar".
			if ((File.separatorChar != '/')&& (jarFileName.startsWith("/")))
				jarFileName = jarFileName.substring(1);

			File destFile = new File(jarFileName);
			
				destFile = new File(dest);			
			JarUtils jar = new JarUtils(jarFileName);
			// Copies the jar entry to dest and marks it executable on Unix; true is returned
			// whenever no IOException is thrown.
			jar.extractToFile(resource, dest);
			makeExecutable(dest);
			isExtracted = true;

			return isExtracted;
		}
		
		/***
		 * Extract the ExecuteAppCmd.exe from the payload and returns the relative path
		 * @return
		 * @throws IOException
		 */
		static String extractExe() throws IOException {
			String resource = null;
			String tmpDir = null;
			String osArch = System.getProperty("os.arch");
			// Any arch string containing "64", such as "amd64", selects the 64-bit folder; "x86"
			// falls through to 32-bit.
			if (osArch.indexOf("64") != -1) {
				resource = JNI_EXE_PATH_64 + JNI_APPCMD_EXE;
				tmpDir = System.getProperty("java.io.tmpdir") + File.separator + "ExecuteAppCmd" 
						+ File.separator + JNI_APPCMD_EXE;
			} else {
				// system is 32 bit or does not matter, so extract 32
				resource = JNI_EXE_PATH + JNI_APPCMD_EXE;
				tmpDir = System.getProperty("java.io.tmpdir") + File.separator + "ExecuteAppCmd" 
						+ File.separator + JNI_APPCMD_EXE;
			}
			//Create a directory to extract ExecuteAppCmd.exe 
			File f = new File(System.getProperty("java.io.tmpdir") + File.separator + "ExecuteAppCmd");
			// Returns null when the temp folder is missing and can't be made; extraction errors
			// propagate as IOException.
			if(!f.exists())
			{
				if(!f.mkdir())
					return null;
			}
			// extract
			extractProxy(resource, tmpDir, true);
			return tmpDir;
		}

		static String getProxyFilesPath() {
			String jarFile = URI.create(WSProxyConfigParser.class.getProtectionDomain()
					.getCodeSource().getLocation().toString()).getPath();
			if ((File.separatorChar != '/') && (jarFile.startsWith("/")))
				jarFile = jarFile.substring(1);
			File temp = new File(jarFile);
			// Three parents up from the jar file, e.g. /opt/app/lib/ui/x.jar gives
			// /opt/app/config/wsproxy.
			String dir = temp.getParentFile().getParentFile().getParentFile()
					+ File.separator + ProxyUtils.CONFIG + File.separator + BASENAME;
		
			return dir;
		}
		
		/*** delete whole directory tree
		 * @param path
		 * @return
		 */
		static boolean deleteDirectory(String path) {
		    File dir = new File(path);
		    if (dir.exists() && dir.isDirectory()) {
		        String[] files = dir.list();
		        int len = files.length;
		        // Depth-first: children are removed before the directory itself, and only the
		        // final delete decides the result; a path that is missing or not a directory
		        // returns false.
		        for (int i = 0; i < len; i++) {
		            File f = new File(dir, files[i]);
		            if (f.isDirectory()) {
		            	deleteDirectory(f.getAbsolutePath());
		            }
		            else {
		            	f.delete();
		            }
		        }
		        return dir.delete();
		    }
		    return false;
		}
		
		static String getWSProxyFilePath(String key, boolean reCreate)
		{
			String path = getProxyFilesPath();
			
			File f = new File(path + File.separator + key);
			// With reCreate false the path is returned without looking at the disk.
			if(!reCreate)
				return f.getAbsolutePath();
			
			//If directory exists, delete old information. 
			if(f.exists())
			{
				// An existing directory is wiped and recreated empty; null comes back if either
				// step fails.
				if(deleteDirectory(f.getAbsolutePath()))
				{
					if(f.mkdirs())
						return f.getAbsolutePath();
				}
				return null;
			}
			else if(f.mkdirs())
			{
				return f.getAbsolutePath();
			}
			return null;
		}
}
