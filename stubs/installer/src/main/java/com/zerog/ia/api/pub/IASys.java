// STAND-IN for the installer runtime's console (the runtime is a host program that is not rebuilt).
package com.zerog.ia.api.pub;

import java.io.PrintStream;

public class IASys {

	public static PrintStream out = System.out;
	public static PrintStream err = System.err;
}
