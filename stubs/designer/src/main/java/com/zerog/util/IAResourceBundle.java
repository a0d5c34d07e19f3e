// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package com.zerog.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** The design application's strings: from its bundle, or the key where the bundle lacks it. */
public class IAResourceBundle {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.zerog.util.IAResourceBundle");

	public static String getValue(String key) {
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
