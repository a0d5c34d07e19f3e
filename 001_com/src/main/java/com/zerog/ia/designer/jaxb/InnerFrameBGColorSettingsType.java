/*
 * Binds the inner frame's background: a nested color element plus a flag. The flag is written as
 * the useBackgroundColor attribute of this element, not as a child element.
 */
package com.zerog.ia.designer.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for InnerFrameBGColorSettingsType complex type: the inner frame's background color, if used.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InnerFrameBGColorSettingsType", propOrder = { "colorsettings" })
public class InnerFrameBGColorSettingsType {

	@XmlElement(required = true)
	public ColorSettingsType colorsettings;
	// Marshal_IAThemeConfig sets this to true on every save, and updateTableValues does not read
	// it.
	@XmlAttribute(name = "useBackgroundColor", required = true)
	public boolean useBackgroundColor;

	public ColorSettingsType getColorsettings() { return colorsettings; }
	public void setColorsettings(ColorSettingsType value) { this.colorsettings = value; }
	public boolean isUseBackgroundColor() { return useBackgroundColor; }
	public void setUseBackgroundColor(boolean value) { this.useBackgroundColor = value; }
}
