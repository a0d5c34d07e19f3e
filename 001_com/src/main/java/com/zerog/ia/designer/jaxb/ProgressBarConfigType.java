package com.zerog.ia.designer.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ProgressBarConfigType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="ProgressBarConfigType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="progressBarColorSettings" type="{}ColorSettingsType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProgressBarConfigType", propOrder = { "progressBarColorSettings" })
public class ProgressBarConfigType {

	@XmlElement(required = true)
	public ColorSettingsType progressBarColorSettings;

	/**
	 * Gets the value of the progressBarColorSettings property.
	 * 
	 * @return possible object is {@link ColorSettingsType }
	 * 
	 */
	public ColorSettingsType getProgressBarColorSettings() {
		return progressBarColorSettings;
	}

	/**
	 * Sets the value of the progressBarColorSettings property.
	 * 
	 * @param value
	 *            allowed object is {@link ColorSettingsType }
	 * 
	 */
	public void setProgressBarColorSettings(ColorSettingsType value) {
		this.progressBarColorSettings = value;
	}

}
