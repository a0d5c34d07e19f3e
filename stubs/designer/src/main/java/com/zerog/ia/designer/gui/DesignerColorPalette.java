// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package com.zerog.ia.designer.gui;

import java.awt.Color;

public class DesignerColorPalette {
	public static Color getDarkTheme_One_Dark() {
		return new Color(40, 44, 52);
	}
}
