package com.zerog.ia.designer.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for OuterInstallerConfigType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="OuterInstallerConfigType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="backgroundimagesettings" type="{}OuterFrameBGImageSettingsType"/>
 *         &lt;element name="fontsettings" type="{}FontSettingsType"/>
 *         &lt;element name="beveledLogo" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="installerSize">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="width" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *                   &lt;element name="height" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="frameLessWindow">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="minimizeButtonPath" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                   &lt;element name="closeButtonPath" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                 &lt;/sequence>
 *                 &lt;attribute name="useFrameLess" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OuterInstallerConfigType", propOrder = { "backgroundimagesettings", "fontsettings", "beveledLogo",
		"installerSize", "frameLessWindow" })
public class OuterInstallerConfigType {

	@XmlElement(required = true)
	public OuterFrameBGImageSettingsType backgroundimagesettings;
	@XmlElement(required = true)
	public FontSettingsType fontsettings;
	public boolean beveledLogo;
	@XmlElement(required = true)
	public OuterInstallerConfigType.InstallerSize installerSize;
	@XmlElement(required = true)
	public OuterInstallerConfigType.FrameLessWindow frameLessWindow;

	/**
	 * Gets the value of the backgroundimagesettings property.
	 * 
	 * @return possible object is {@link OuterFrameBGImageSettingsType }
	 * 
	 */
	public OuterFrameBGImageSettingsType getBackgroundimagesettings() {
		return backgroundimagesettings;
	}

	/**
	 * Sets the value of the backgroundimagesettings property.
	 * 
	 * @param value
	 *            allowed object is {@link OuterFrameBGImageSettingsType }
	 * 
	 */
	public void setBackgroundimagesettings(OuterFrameBGImageSettingsType value) {
		this.backgroundimagesettings = value;
	}

	/**
	 * Gets the value of the fontsettings property.
	 * 
	 * @return possible object is {@link FontSettingsType }
	 * 
	 */
	public FontSettingsType getFontsettings() {
		return fontsettings;
	}

	/**
	 * Sets the value of the fontsettings property.
	 * 
	 * @param value
	 *            allowed object is {@link FontSettingsType }
	 * 
	 */
	public void setFontsettings(FontSettingsType value) {
		this.fontsettings = value;
	}

	public boolean isBeveledLogo() {
		return beveledLogo;
	}

	public void setBeveledLogo(boolean value) {
		this.beveledLogo = value;
	}

	/**
	 * Gets the value of the installerSize property.
	 * 
	 * @return possible object is
	 *         {@link OuterInstallerConfigType.InstallerSize }
	 * 
	 */
	public OuterInstallerConfigType.InstallerSize getInstallerSize() {
		return installerSize;
	}

	/**
	 * Sets the value of the installerSize property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link OuterInstallerConfigType.InstallerSize }
	 * 
	 */
	public void setInstallerSize(OuterInstallerConfigType.InstallerSize value) {
		this.installerSize = value;
	}

	/**
	 * Gets the value of the frameLessWindow property.
	 * 
	 * @return possible object is
	 *         {@link OuterInstallerConfigType.FrameLessWindow }
	 * 
	 */
	public OuterInstallerConfigType.FrameLessWindow getFrameLessWindow() {
		return frameLessWindow;
	}

	/**
	 * Sets the value of the frameLessWindow property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link OuterInstallerConfigType.FrameLessWindow }
	 * 
	 */
	public void setFrameLessWindow(OuterInstallerConfigType.FrameLessWindow value) {
		this.frameLessWindow = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "width", "height" })
	public static class InstallerSize {

		public int width;
		public int height;

		public int getWidth() {
			return width;
		}

		public void setWidth(int value) {
			this.width = value;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int value) {
			this.height = value;
		}

	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "minimizeButtonPath", "closeButtonPath" })
	public static class FrameLessWindow {

		@XmlElement(required = true)
		public String minimizeButtonPath;
		@XmlElement(required = true)
		public String closeButtonPath;
		@XmlAttribute(name = "useFrameLess", required = true)
		public boolean useFrameLess;

		public String getMinimizeButtonPath() {
			return minimizeButtonPath;
		}

		public void setMinimizeButtonPath(String value) {
			this.minimizeButtonPath = value;
		}

		public String getCloseButtonPath() {
			return closeButtonPath;
		}

		public void setCloseButtonPath(String value) {
			this.closeButtonPath = value;
		}

		public boolean isUseFrameLess() {
			return useFrameLess;
		}

		public void setUseFrameLess(boolean value) {
			this.useFrameLess = value;
		}

	}

}
