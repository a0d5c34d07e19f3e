package com.zerog.ia.designer.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for OuterFrameBGImageSettingsType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="OuterFrameBGImageSettingsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="filePath" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="scaleToFit">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;attribute name="width" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *                 &lt;attribute name="height" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="mirrorForRTL" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *       &lt;attribute name="useBackgroundImage" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OuterFrameBGImageSettingsType", propOrder = { "filePath", "scaleToFit", "mirrorForRTL" })
public class OuterFrameBGImageSettingsType {

	@XmlElement(required = true)
	public String filePath;
	@XmlElement(required = true)
	public OuterFrameBGImageSettingsType.ScaleToFit scaleToFit;
	public boolean mirrorForRTL;
	@XmlAttribute(name = "useBackgroundImage", required = true)
	public boolean useBackgroundImage;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String value) {
		this.filePath = value;
	}

	public OuterFrameBGImageSettingsType.ScaleToFit getScaleToFit() {
		return scaleToFit;
	}

	public void setScaleToFit(OuterFrameBGImageSettingsType.ScaleToFit value) {
		this.scaleToFit = value;
	}

	public boolean isMirrorForRTL() {
		return mirrorForRTL;
	}

	public void setMirrorForRTL(boolean value) {
		this.mirrorForRTL = value;
	}

	/**
	 * Indicator to use specified background image
	 * 
	 */
	public boolean isUseBackgroundImage() {
		return useBackgroundImage;
	}

	public void setUseBackgroundImage(boolean value) {
		this.useBackgroundImage = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class ScaleToFit {

		@XmlAttribute(name = "width", required = true)
		public boolean width;
		@XmlAttribute(name = "height", required = true)
		public boolean height;

		public boolean isWidth() {
			return width;
		}

		public void setWidth(boolean value) {
			this.width = value;
		}

		public boolean isHeight() {
			return height;
		}

		public void setHeight(boolean value) {
			this.height = value;
		}

	}

}
