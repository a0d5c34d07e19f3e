// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package com.zerog.ia.installer.actions;

import java.util.Enumeration;
import java.util.Vector;

/** A group of actions. */
public class ActionGroup {
	private final String name;
	private final Vector children = new Vector();

	public ActionGroup(String name) {
		this.name = name;
	}

	public String getVisualNameSelf() { return name; }
	public void add(Object action) { children.add(action); }
	public Enumeration getVisualChildren() { return children.elements(); }
}
