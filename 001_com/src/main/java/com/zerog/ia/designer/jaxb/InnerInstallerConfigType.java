/*
 * Groups the inner frame's settings (background, font, buttons and progress bar), marshalled in
 * propOrder sequence from the public fields. Marshal_IAThemeConfig sets background, font and
 * progress bar but leaves runtimeButtonConfig unset. Unmarshal_IAThemeConfig reads the same three
 * through chained getters, so a section present without one of them throws NullPointerException
 * there.
 */
package com.zerog.ia.designer.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for InnerInstallerConfigType complex type: the inner frame's background, font, buttons and progress bar.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InnerInstallerConfigType", propOrder = { "backgroundcolorsettings", "fontsettings", "runtimeButtonConfig",
		"progressBarConfig" })
public class InnerInstallerConfigType {

	@XmlElement(required = true)
	public InnerFrameBGColorSettingsType backgroundcolorsettings;
	@XmlElement(required = true)
	public FontSettingsType fontsettings;
	// addDataOfIFC never fills this, so it stays null and is left out of a written theme.
	@XmlElement(required = true)
	public RuntimeButtonConfigType runtimeButtonConfig;
	@XmlElement(required = true)
	public ProgressBarConfigType progressBarConfig;

	public InnerFrameBGColorSettingsType getBackgroundcolorsettings() { return backgroundcolorsettings; }
	public void setBackgroundcolorsettings(InnerFrameBGColorSettingsType value) { this.backgroundcolorsettings = value; }
	public FontSettingsType getFontsettings() { return fontsettings; }
	public void setFontsettings(FontSettingsType value) { this.fontsettings = value; }
	public RuntimeButtonConfigType getRuntimeButtonConfig() { return runtimeButtonConfig; }
	public void setRuntimeButtonConfig(RuntimeButtonConfigType value) { this.runtimeButtonConfig = value; }
	public ProgressBarConfigType getProgressBarConfig() { return progressBarConfig; }
	public void setProgressBarConfig(ProgressBarConfigType value) { this.progressBarConfig = value; }
}
