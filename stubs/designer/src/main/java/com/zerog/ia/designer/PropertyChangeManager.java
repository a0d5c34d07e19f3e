// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package com.zerog.ia.designer;

import java.beans.PropertyChangeEvent;

/** Marks the project changed when one of its objects changes. */
public class PropertyChangeManager {
	private boolean changed;

	public void propertyChange(PropertyChangeEvent event) {
		changed = true;
	}
}
