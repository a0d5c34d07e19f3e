/*
 * Root content of a theme: three nested sections, marshalled in propOrder sequence from the public
 * fields. Marshal_IAThemeConfig.addDataOfIFC creates and sets all three.
 * Unmarshal_IAThemeConfig.updateTableValues skips any section that is null, because a parsed file
 * may lack one even though each is marked required.
 */
package com.zerog.ia.designer.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for IAThemeConfigurationType complex type: a theme, the settings of the installer's inner and outer
 * frames and of its steps panel.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IAThemeConfigurationType", propOrder = { "innerinstallerconfig", "outerinstallerconfig", "installerstepsconfig" })
public class IAThemeConfigurationType {

	@XmlElement(required = true)
	public InnerInstallerConfigType innerinstallerconfig;
	@XmlElement(required = true)
	public OuterInstallerConfigType outerinstallerconfig;
	@XmlElement(required = true)
	public InstallerStepsConfigType installerstepsconfig;

	// These are plain accessors. A getter returns null until the matching setter or unmarshalling
	// has filled the section.
	public InnerInstallerConfigType getInnerinstallerconfig() { return innerinstallerconfig; }
	public void setInnerinstallerconfig(InnerInstallerConfigType value) { this.innerinstallerconfig = value; }
	public OuterInstallerConfigType getOuterinstallerconfig() { return outerinstallerconfig; }
	public void setOuterinstallerconfig(OuterInstallerConfigType value) { this.outerinstallerconfig = value; }
	public InstallerStepsConfigType getInstallerstepsconfig() { return installerstepsconfig; }
	public void setInstallerstepsconfig(InstallerStepsConfigType value) { this.installerstepsconfig = value; }
}
