package com.zerog.ia.designer.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for RuntimeButtonConfigType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="RuntimeButtonConfigType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="displayColorSettings" type="{}ColorSettingsType"/>
 *         &lt;element name="hoverColorSettings" type="{}ColorSettingsType"/>
 *         &lt;element name="selectColorSettings" type="{}ColorSettingsType"/>
 *         &lt;element name="disableColorSettings" type="{}ColorSettingsType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RuntimeButtonConfigType", propOrder = { "displayColorSettings", "hoverColorSettings",
		"selectColorSettings", "disableColorSettings" })
public class RuntimeButtonConfigType {

	@XmlElement(required = true)
	public ColorSettingsType displayColorSettings;
	@XmlElement(required = true)
	public ColorSettingsType hoverColorSettings;
	@XmlElement(required = true)
	public ColorSettingsType selectColorSettings;
	@XmlElement(required = true)
	public ColorSettingsType disableColorSettings;

	/**
	 * Gets the value of the displayColorSettings property.
	 * 
	 * @return possible object is {@link ColorSettingsType }
	 * 
	 */
	public ColorSettingsType getDisplayColorSettings() {
		return displayColorSettings;
	}

	/**
	 * Sets the value of the displayColorSettings property.
	 * 
	 * @param value
	 *            allowed object is {@link ColorSettingsType }
	 * 
	 */
	public void setDisplayColorSettings(ColorSettingsType value) {
		this.displayColorSettings = value;
	}

	/**
	 * Gets the value of the hoverColorSettings property.
	 * 
	 * @return possible object is {@link ColorSettingsType }
	 * 
	 */
	public ColorSettingsType getHoverColorSettings() {
		return hoverColorSettings;
	}

	/**
	 * Sets the value of the hoverColorSettings property.
	 * 
	 * @param value
	 *            allowed object is {@link ColorSettingsType }
	 * 
	 */
	public void setHoverColorSettings(ColorSettingsType value) {
		this.hoverColorSettings = value;
	}

	/**
	 * Gets the value of the selectColorSettings property.
	 * 
	 * @return possible object is {@link ColorSettingsType }
	 * 
	 */
	public ColorSettingsType getSelectColorSettings() {
		return selectColorSettings;
	}

	/**
	 * Sets the value of the selectColorSettings property.
	 * 
	 * @param value
	 *            allowed object is {@link ColorSettingsType }
	 * 
	 */
	public void setSelectColorSettings(ColorSettingsType value) {
		this.selectColorSettings = value;
	}

	/**
	 * Gets the value of the disableColorSettings property.
	 * 
	 * @return possible object is {@link ColorSettingsType }
	 * 
	 */
	public ColorSettingsType getDisableColorSettings() {
		return disableColorSettings;
	}

	/**
	 * Sets the value of the disableColorSettings property.
	 * 
	 * @param value
	 *            allowed object is {@link ColorSettingsType }
	 * 
	 */
	public void setDisableColorSettings(ColorSettingsType value) {
		this.disableColorSettings = value;
	}

}
