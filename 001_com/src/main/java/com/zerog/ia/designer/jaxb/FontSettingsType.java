/*
 * Binds a font's name, size, style and nested color for JAXB, marshalled from the public fields in
 * propOrder sequence. Marshal_IAThemeConfig fills only name and size, so style keeps its default 0
 * and colorsettings is left unset when a theme is written.
 */
package com.zerog.ia.designer.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for FontSettingsType complex type: a font's name, size and style, and its color.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FontSettingsType", propOrder = { "name", "size", "style", "colorsettings" })
public class FontSettingsType {

	@XmlElement(required = true)
	public String name;
	// These are primitives, so an element missing from a parsed file reads back as 0 rather than
	// null.
	public int size;
	public int style;
	@XmlElement(required = true)
	public ColorSettingsType colorsettings;

	public String getName() { return name; }
	public void setName(String value) { this.name = value; }
	public int getSize() { return size; }
	public void setSize(int value) { this.size = value; }
	public int getStyle() { return style; }
	public void setStyle(int value) { this.style = value; }
	public ColorSettingsType getColorsettings() { return colorsettings; }
	public void setColorsettings(ColorSettingsType value) { this.colorsettings = value; }
}
