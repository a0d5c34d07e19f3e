/*
 * Sets $UPDATE_TOOLS_JAR$ by comparing the class-file major version in the tools.jar found beside
 * cfusion.jar with the running JVM's version. install builds the jar path and opens it. It reads
 * the header of the first .class entry it meets and stops after that one entry. If the jar cannot
 * be opened, the flag becomes "false" and nothing else happens. Uninstall does nothing.
 */
package com.adobe.ia.action;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JavaVersionCheck extends CustomCodeAction {
	  public String getInstallStatusMessage(){
			return null;
		}

		public String getUninstallStatusMessage(){
			return null;
		}
		public void install(InstallerProxy ip) throws InstallException{
			// tools.jar is looked up beside cfusion.jar
			String toolsJarFile = installerProxy.substitute("$CFUSION_JAR_PATH$");
			// Example: /x/lib/cfusion.jar becomes /x/lib/tools.jar.
			toolsJarFile = toolsJarFile.replace("cfusion.jar", "tools.jar");

			JarFile jarFile = null;
			try{
				jarFile = new JarFile(toolsJarFile);
			}catch(IOException e){
				installerProxy.setVariable("$UPDATE_TOOLS_JAR$", "false");
				return;
			}
			
			int majorVersion = 0;
			
			Enumeration<JarEntry> e = jarFile.entries();
			while (e.hasMoreElements() ) {
				
				JarEntry file = e.nextElement();
				
				InputStream in = null;
				DataInputStream dis = null;
			
				// Manifest, directory and resource entries are skipped with continue, so the first
				// class entry in the jar's order decides the result.
				if (file.getName().endsWith(".class")) {
					try{
						in = jarFile.getInputStream(file);
					}catch(IOException io){
					}
					
					dis = new DataInputStream(in);
				} else {
					continue;
				}
			
				try{
					// Each readUnsignedShort reads two bytes; 0xCAFE and 0xBABE print as "cafe"
					// and "babe", so a valid header joins to "cafebabe".
					String 	first4bytes = Integer.toHexString(dis.readUnsignedShort())
									+ Integer.toHexString(dis.readUnsignedShort());

					// Check the magic number, then read the minor and major version.
					if (!first4bytes.equalsIgnoreCase("cafebabe")) {
						// Only IOException is caught below, so this exception leaves install.
						throw new IllegalArgumentException(
								"NOT a Java .class file.");
					}
					
					// Skip the minor version.
					dis.readUnsignedShort();
					
					// If a read failed earlier, majorVersion stays 0 for the comparison below.
					majorVersion = dis.readUnsignedShort();
					
					if (dis != null) {
						dis.close();
					}

					if (in != null) {
						in.close();
					}

					if (jarFile != null) {
						jarFile.close();
					}

				}catch(IOException io){
				}

				// Current Java Version
				String javaVersion = System.getProperty("java.class.version");
				double javaVersionD = Double.valueOf(javaVersion);
				int javaVersionI = (int)javaVersionD;

				// Example: a running version of "52.0" gives 52. A class with major version 51
				// sets "true", and one with 52 or above sets "false". Any other running version
				// sets "false".
				if(javaVersionI > majorVersion && javaVersionI == 52){
					installerProxy.setVariable("$UPDATE_TOOLS_JAR$", "true");
				}else{
					installerProxy.setVariable("$UPDATE_TOOLS_JAR$", "false");
				}
				break;
				
			}
		}

		public void uninstall(UninstallerProxy up) throws InstallException{

		}
}
