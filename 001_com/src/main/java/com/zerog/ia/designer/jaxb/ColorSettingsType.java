/*
 * Holds one color string for JAXB. Field access means the public field is what gets marshalled,
 * and the getter and setter only read and write it.
 */
package com.zerog.ia.designer.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for ColorSettingsType complex type: a color as #RRGGBB.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ColorSettingsType", propOrder = { "color" })
public class ColorSettingsType {

	@XmlElement(required = true)
	public String color;

	public String getColor() {
		return color;
	}

	public void setColor(String value) {
		this.color = value;
	}
}
