/*
 * Runs external commands for installer custom code and returns what they print to standard output
 * as one string, with line breaks dropped. exec takes a single command line and gives the process
 * up to two minutes before killing it. execStringArray takes a ready-split argument array, drains
 * the output first and then waits with no limit. Both read output only when wait is true, and when
 * a proxy is given they also hand the captured text to the installer's error-logging service.
 * isServiceExists and isServiceRunning build on exec and decide by a substring test on its output.
 */
package com.adobe.utils;

import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.IASys;
import com.zerog.ia.api.pub.InstallerProxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class Executes {

	/**
	 * Returns "" when the command cannot be started or when wait is false, since str stays null in
	 * both cases. Otherwise it returns the standard-output lines joined without separators, so
	 * lines "a" and "b" give "ab".
	 */
	public static String exec(String command, boolean wait, InstallerProxy proxy) {

		Process p;
		StringBuffer str = null;
		int exitStatus = -1;
		try {			
			p = Runtime.getRuntime().exec(command);
			try {				
				if(wait) {
					// A process still alive after two minutes is killed and then waited on, so
					// exitValue below reads a finished process.
					if (!p.waitFor(2, TimeUnit.MINUTES)) {
						p.destroyForcibly().waitFor();
					}
					exitStatus = p.exitValue();										
					InputStream is = p.getErrorStream();
					InputStream is1 = p.getInputStream();
					InputStreamReader isp = new InputStreamReader(is1);
					InputStreamReader isp2 = new InputStreamReader(is);
					BufferedReader brp = new BufferedReader(isp);
					BufferedReader brp2 = new BufferedReader(isp2);
					String inpstr = null;
					String errstr = null;
					StringBuffer errstr1 = null;					
					str = new StringBuffer();
					errstr1 = new StringBuffer();
					// The error stream is drained first and its text is kept only locally; only
					// standard output reaches the result.
					while((errstr = brp2.readLine()) != null) {						
						errstr1.append(errstr);
					}
					while((inpstr = brp.readLine()) != null) {						
						str.append(inpstr);
					}
					brp.close();
					brp2.close();
				}
			} catch (InterruptedException ie) {
			}
		} catch (IOException ioe) {
			IASys.err.println("IOException while executing the command:"+command);			
			return "";
		}
		if (str != null) {
			// A failure in the logging service is printed and does not change the result; the same
			// text is returned either way.
			if (proxy != null) {
				try {
					CustomError customMsg = (CustomError) proxy.getService(CustomError.class);
					customMsg.setLogDescription(str.toString());
					customMsg.log();
				} catch (Exception e) {
					e.printStackTrace();
					return str.toString();
				}
			}			
			return str.toString();
		} else {
			return "";
		}
	}

	/**
	 * Same contract as exec, but the arguments come already split, so an argument containing
	 * spaces needs no quoting; the wait has no time limit.
	 */
	public static String execStringArray(String[] command, boolean wait, InstallerProxy proxy) {

		Process p;
		StringBuffer str = null;
		int exitStatus = -1;
		try {			
			p = Runtime.getRuntime().exec(command);
			try {				
				if(wait) {
					InputStream is = p.getErrorStream();
					InputStream is1 = p.getInputStream();
					InputStreamReader isp = new InputStreamReader(is1);
					InputStreamReader isp2 = new InputStreamReader(is);
					BufferedReader brp = new BufferedReader(isp);
					BufferedReader brp2 = new BufferedReader(isp2);
					String inpstr = null;
					String errstr = null;
					StringBuffer errstr1 = null;					
					str = new StringBuffer();
					errstr1 = new StringBuffer();
					// the output is read before waiting, so that a command with much output cannot fill its pipe and block
					while((inpstr = brp.readLine()) != null) {						
						str.append(inpstr);
					}
					while((errstr = brp2.readLine()) != null) {						
						errstr1.append(errstr);
					}
					brp.close();
					brp2.close();
					p.waitFor();
					exitStatus = p.exitValue();
				}
			} catch (InterruptedException ie) {
			}
		} catch (IOException ioe) {
			IASys.err.println("IOException while executing the command:"+Arrays.toString(command));			
			return "";
		}
		if (str != null) {
			if (proxy != null) {
				try {
					CustomError customMsg = (CustomError) proxy.getService(CustomError.class);
					customMsg.setLogDescription(str.toString());
					customMsg.log();
				} catch (Exception e) {
					e.printStackTrace();
					return str.toString();
				}
			}			
			return str.toString();
		} else {
			return "";
		}
	}
	
	/**
	 * serviceName is run as a whole command line, and the result is true when its output contains
	 * srvRoot.
	 */
	public static boolean isServiceExists(String serviceName, String srvRoot, InstallerProxy proxy) {
		String resultStr = exec(serviceName, true, proxy);		
		if (resultStr.contains(srvRoot)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Any output without "stopped", in any letter case, counts as running, including the ""
	 * returned when the command fails to start.
	 */
	public static boolean isServiceRunning(String serviceName, InstallerProxy proxy) {
		String resultStr = exec(serviceName, true, proxy);
		if (resultStr.toLowerCase().contains("stopped")) {
			return false;
		}
		return true;
	}

	public static void main(String[] args) {
		String command = "C:\\ColdFusion10\\cfusion\\bin\\coldfusion stop";
	}
}
