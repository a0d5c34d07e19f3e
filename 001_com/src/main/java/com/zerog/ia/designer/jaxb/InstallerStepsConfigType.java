package com.zerog.ia.designer.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for InstallerStepsConfigType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="InstallerStepsConfigType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="showInstallerSteps" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="installerStepsType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="installerStepsPanel">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="beveledBorder" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *                   &lt;element name="scaleWidth" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *                   &lt;element name="backgroundcolorsettings">
 *                     &lt;complexType>
 *                       &lt;complexContent>
 *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                           &lt;sequence>
 *                             &lt;element name="backgroundColorType" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *                             &lt;element name="color" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                           &lt;/sequence>
 *                           &lt;attribute name="useBackgroundColor" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *                         &lt;/restriction>
 *                       &lt;/complexContent>
 *                     &lt;/complexType>
 *                   &lt;/element>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="panelImage">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="filePath" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                   &lt;element name="configureLabels">
 *                     &lt;complexType>
 *                       &lt;complexContent>
 *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                           &lt;sequence>
 *                             &lt;element name="labelList" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                             &lt;element name="autoPopulate" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *                             &lt;element name="topOfOffset" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *                             &lt;element name="labelTextWrap" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *                             &lt;element name="allowVerticalScroll" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *                             &lt;element name="activeStep">
 *                               &lt;complexType>
 *                                 &lt;complexContent>
 *                                   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                                     &lt;sequence>
 *                                       &lt;element name="iconImagePath" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                                       &lt;element name="fontsettings" type="{}FontSettingsType"/>
 *                                     &lt;/sequence>
 *                                   &lt;/restriction>
 *                                 &lt;/complexContent>
 *                               &lt;/complexType>
 *                             &lt;/element>
 *                             &lt;element name="completedStep">
 *                               &lt;complexType>
 *                                 &lt;complexContent>
 *                                   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                                     &lt;sequence>
 *                                       &lt;element name="iconImagePath" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                                       &lt;element name="fontsettings" type="{}FontSettingsType"/>
 *                                     &lt;/sequence>
 *                                   &lt;/restriction>
 *                                 &lt;/complexContent>
 *                               &lt;/complexType>
 *                             &lt;/element>
 *                             &lt;element name="upcomingStep">
 *                               &lt;complexType>
 *                                 &lt;complexContent>
 *                                   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                                     &lt;sequence>
 *                                       &lt;element name="iconImagePath" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                                       &lt;element name="fontsettings" type="{}FontSettingsType"/>
 *                                     &lt;/sequence>
 *                                   &lt;/restriction>
 *                                 &lt;/complexContent>
 *                               &lt;/complexType>
 *                             &lt;/element>
 *                           &lt;/sequence>
 *                         &lt;/restriction>
 *                       &lt;/complexContent>
 *                     &lt;/complexType>
 *                   &lt;/element>
 *                 &lt;/sequence>
 *                 &lt;attribute name="useSpecifiedImage" use="required" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="installProgressPanel">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="imageOption" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *                   &lt;element name="filePath" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="progressLabel">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="labelOption" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                   &lt;element name="labelToSelect" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                 &lt;/sequence>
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
@XmlType(name = "InstallerStepsConfigType", propOrder = { "showInstallerSteps", "installerStepsType",
		"installerStepsPanel", "panelImage", "installProgressPanel", "progressLabel" })
public class InstallerStepsConfigType {

	@XmlElement(required = true)
	public String showInstallerSteps;
	@XmlElement(required = true)
	public String installerStepsType;
	@XmlElement(required = true)
	public InstallerStepsConfigType.InstallerStepsPanel installerStepsPanel;
	@XmlElement(required = true)
	public InstallerStepsConfigType.PanelImage panelImage;
	@XmlElement(required = true)
	public InstallerStepsConfigType.InstallProgressPanel installProgressPanel;
	@XmlElement(required = true)
	public InstallerStepsConfigType.ProgressLabel progressLabel;

	/**
	 * Gets the value of the showInstallerSteps property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getShowInstallerSteps() {
		return showInstallerSteps;
	}

	/**
	 * Sets the value of the showInstallerSteps property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setShowInstallerSteps(String value) {
		this.showInstallerSteps = value;
	}

	/**
	 * Gets the value of the installerStepsType property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getInstallerStepsType() {
		return installerStepsType;
	}

	/**
	 * Sets the value of the installerStepsType property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setInstallerStepsType(String value) {
		this.installerStepsType = value;
	}

	/**
	 * Gets the value of the installerStepsPanel property.
	 * 
	 * @return possible object is
	 *         {@link InstallerStepsConfigType.InstallerStepsPanel }
	 * 
	 */
	public InstallerStepsConfigType.InstallerStepsPanel getInstallerStepsPanel() {
		return installerStepsPanel;
	}

	/**
	 * Sets the value of the installerStepsPanel property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link InstallerStepsConfigType.InstallerStepsPanel }
	 * 
	 */
	public void setInstallerStepsPanel(InstallerStepsConfigType.InstallerStepsPanel value) {
		this.installerStepsPanel = value;
	}

	/**
	 * Gets the value of the panelImage property.
	 * 
	 * @return possible object is {@link InstallerStepsConfigType.PanelImage }
	 * 
	 */
	public InstallerStepsConfigType.PanelImage getPanelImage() {
		return panelImage;
	}

	/**
	 * Sets the value of the panelImage property.
	 * 
	 * @param value
	 *            allowed object is {@link InstallerStepsConfigType.PanelImage }
	 * 
	 */
	public void setPanelImage(InstallerStepsConfigType.PanelImage value) {
		this.panelImage = value;
	}

	/**
	 * Gets the value of the installProgressPanel property.
	 * 
	 * @return possible object is
	 *         {@link InstallerStepsConfigType.InstallProgressPanel }
	 * 
	 */
	public InstallerStepsConfigType.InstallProgressPanel getInstallProgressPanel() {
		return installProgressPanel;
	}

	/**
	 * Sets the value of the installProgressPanel property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link InstallerStepsConfigType.InstallProgressPanel }
	 * 
	 */
	public void setInstallProgressPanel(InstallerStepsConfigType.InstallProgressPanel value) {
		this.installProgressPanel = value;
	}

	/**
	 * Gets the value of the progressLabel property.
	 * 
	 * @return possible object is
	 *         {@link InstallerStepsConfigType.ProgressLabel }
	 * 
	 */
	public InstallerStepsConfigType.ProgressLabel getProgressLabel() {
		return progressLabel;
	}

	/**
	 * Sets the value of the progressLabel property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link InstallerStepsConfigType.ProgressLabel }
	 * 
	 */
	public void setProgressLabel(InstallerStepsConfigType.ProgressLabel value) {
		this.progressLabel = value;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "labelOption", "labelToSelect" })
	public static class ProgressLabel {

		@XmlElement(required = true)
		public String labelOption;
		@XmlElement(required = true)
		public String labelToSelect;

		public String getLabelOption() {
			return labelOption;
		}

		public void setLabelOption(String value) {
			this.labelOption = value;
		}

		public String getLabelToSelect() {
			return labelToSelect;
		}

		public void setLabelToSelect(String value) {
			this.labelToSelect = value;
		}

	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "filePath", "configureLabels" })
	public static class PanelImage {

		@XmlElement(required = true)
		public String filePath;
		@XmlElement(required = true)
		public InstallerStepsConfigType.PanelImage.ConfigureLabels configureLabels;
		@XmlAttribute(name = "useSpecifiedImage", required = true)
		public boolean useSpecifiedImage;

		public String getFilePath() {
			return filePath;
		}

		public void setFilePath(String value) {
			this.filePath = value;
		}

		public InstallerStepsConfigType.PanelImage.ConfigureLabels getConfigureLabels() {
			return configureLabels;
		}

		public void setConfigureLabels(InstallerStepsConfigType.PanelImage.ConfigureLabels value) {
			this.configureLabels = value;
		}

		public boolean isUseSpecifiedImage() {
			return useSpecifiedImage;
		}

		public void setUseSpecifiedImage(boolean value) {
			this.useSpecifiedImage = value;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "labelList", "autoPopulate", "topOfOffset", "labelTextWrap",
				"allowVerticalScroll", "activeStep", "completedStep", "upcomingStep" })
		public static class ConfigureLabels {

			@XmlElement(required = true)
			public String labelList;
			public boolean autoPopulate;
			public int topOfOffset;
			public boolean labelTextWrap;
			public boolean allowVerticalScroll;
			@XmlElement(required = true)
			public InstallerStepsConfigType.PanelImage.ConfigureLabels.ActiveStep activeStep;
			@XmlElement(required = true)
			public InstallerStepsConfigType.PanelImage.ConfigureLabels.CompletedStep completedStep;
			@XmlElement(required = true)
			public InstallerStepsConfigType.PanelImage.ConfigureLabels.UpcomingStep upcomingStep;

			/**
			 * Gets the value of the allowVerticalScroll property.
			 * 
			 */
			public boolean isAllowVerticalScroll() {
				return allowVerticalScroll;
			}

			/**
			 * Sets the value of the allowVerticalScroll property.
			 * 
			 */
			public void setAllowVerticalScroll(boolean value) {
				this.allowVerticalScroll = value;
			}

			/**
			 * Gets the value of the labelList property.
			 * 
			 * @return possible object is {@link String }
			 * 
			 */
			public String getLabelList() {
				return labelList;
			}

			/**
			 * Sets the value of the labelList property.
			 * 
			 * @param value
			 *            allowed object is {@link String }
			 * 
			 */
			public void setLabelList(String value) {
				this.labelList = value;
			}

			/**
			 * Gets the value of the autoPopulate property.
			 * 
			 */
			public boolean isAutoPopulate() {
				return autoPopulate;
			}

			/**
			 * Sets the value of the autoPopulate property.
			 * 
			 */
			public void setAutoPopulate(boolean value) {
				this.autoPopulate = value;
			}

			/**
			 * Gets the value of the topOfOffset property.
			 * 
			 */
			public int getTopOfOffset() {
				return topOfOffset;
			}

			/**
			 * Sets the value of the topOfOffset property.
			 * 
			 */
			public void setTopOfOffset(int value) {
				this.topOfOffset = value;
			}

			/**
			 * Gets the value of the labelTextWrap property.
			 * 
			 */
			public boolean isLabelTextWrap() {
				return labelTextWrap;
			}

			/**
			 * Sets the value of the labelTextWrap property.
			 * 
			 */
			public void setLabelTextWrap(boolean value) {
				this.labelTextWrap = value;
			}

			/**
			 * Gets the value of the activeStep property.
			 * 
			 * @return possible object is
			 *         {@link InstallerStepsConfigType.PanelImage.ConfigureLabels.ActiveStep }
			 * 
			 */
			public InstallerStepsConfigType.PanelImage.ConfigureLabels.ActiveStep getActiveStep() {
				return activeStep;
			}

			/**
			 * Sets the value of the activeStep property.
			 * 
			 * @param value
			 *            allowed object is
			 *            {@link InstallerStepsConfigType.PanelImage.ConfigureLabels.ActiveStep }
			 * 
			 */
			public void setActiveStep(InstallerStepsConfigType.PanelImage.ConfigureLabels.ActiveStep value) {
				this.activeStep = value;
			}

			/**
			 * Gets the value of the completedStep property.
			 * 
			 * @return possible object is
			 *         {@link InstallerStepsConfigType.PanelImage.ConfigureLabels.CompletedStep }
			 * 
			 */
			public InstallerStepsConfigType.PanelImage.ConfigureLabels.CompletedStep getCompletedStep() {
				return completedStep;
			}

			/**
			 * Sets the value of the completedStep property.
			 * 
			 * @param value
			 *            allowed object is
			 *            {@link InstallerStepsConfigType.PanelImage.ConfigureLabels.CompletedStep }
			 * 
			 */
			public void setCompletedStep(InstallerStepsConfigType.PanelImage.ConfigureLabels.CompletedStep value) {
				this.completedStep = value;
			}

			/**
			 * Gets the value of the upcomingStep property.
			 * 
			 * @return possible object is
			 *         {@link InstallerStepsConfigType.PanelImage.ConfigureLabels.UpcomingStep }
			 * 
			 */
			public InstallerStepsConfigType.PanelImage.ConfigureLabels.UpcomingStep getUpcomingStep() {
				return upcomingStep;
			}

			/**
			 * Sets the value of the upcomingStep property.
			 * 
			 * @param value
			 *            allowed object is
			 *            {@link InstallerStepsConfigType.PanelImage.ConfigureLabels.UpcomingStep }
			 * 
			 */
			public void setUpcomingStep(InstallerStepsConfigType.PanelImage.ConfigureLabels.UpcomingStep value) {
				this.upcomingStep = value;
			}

			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "iconImagePath", "fontsettings" })
			public static class UpcomingStep {

				@XmlElement(required = true)
				public String iconImagePath;
				@XmlElement(required = true)
				public FontSettingsType fontsettings;

				public String getIconImagePath() {
					return iconImagePath;
				}

				public void setIconImagePath(String value) {
					this.iconImagePath = value;
				}

				public FontSettingsType getFontsettings() {
					return fontsettings;
				}

				public void setFontsettings(FontSettingsType value) {
					this.fontsettings = value;
				}

			}

			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "iconImagePath", "fontsettings" })
			public static class CompletedStep {

				@XmlElement(required = true)
				public String iconImagePath;
				@XmlElement(required = true)
				public FontSettingsType fontsettings;

				public String getIconImagePath() {
					return iconImagePath;
				}

				public void setIconImagePath(String value) {
					this.iconImagePath = value;
				}

				public FontSettingsType getFontsettings() {
					return fontsettings;
				}

				public void setFontsettings(FontSettingsType value) {
					this.fontsettings = value;
				}

			}

			@XmlAccessorType(XmlAccessType.FIELD)
			@XmlType(name = "", propOrder = { "iconImagePath", "fontsettings" })
			public static class ActiveStep {

				@XmlElement(required = true)
				public String iconImagePath;
				@XmlElement(required = true)
				public FontSettingsType fontsettings;

				public String getIconImagePath() {
					return iconImagePath;
				}

				public void setIconImagePath(String value) {
					this.iconImagePath = value;
				}

				public FontSettingsType getFontsettings() {
					return fontsettings;
				}

				public void setFontsettings(FontSettingsType value) {
					this.fontsettings = value;
				}

			}

		}

	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "beveledBorder", "scaleWidth", "backgroundcolorsettings" })
	public static class InstallerStepsPanel {

		public boolean beveledBorder;
		public boolean scaleWidth;
		@XmlElement(required = true)
		public InstallerStepsConfigType.InstallerStepsPanel.Backgroundcolorsettings backgroundcolorsettings;

		public boolean isBeveledBorder() {
			return beveledBorder;
		}

		public void setBeveledBorder(boolean value) {
			this.beveledBorder = value;
		}

		public boolean isScaleWidth() {
			return scaleWidth;
		}

		public void setScaleWidth(boolean value) {
			this.scaleWidth = value;
		}

		public InstallerStepsConfigType.InstallerStepsPanel.Backgroundcolorsettings getBackgroundcolorsettings() {
			return backgroundcolorsettings;
		}

		public void setBackgroundcolorsettings(
				InstallerStepsConfigType.InstallerStepsPanel.Backgroundcolorsettings value) {
			this.backgroundcolorsettings = value;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "", propOrder = { "backgroundColorType", "color" })
		public static class Backgroundcolorsettings {

			public int backgroundColorType;
			@XmlElement(required = true)
			public String color;
			@XmlAttribute(name = "useBackgroundColor", required = true)
			public boolean useBackgroundColor;

			public int getBackgroundColorType() {
				return backgroundColorType;
			}

			public void setBackgroundColorType(int value) {
				this.backgroundColorType = value;
			}

			public String getColor() {
				return color;
			}

			public void setColor(String value) {
				this.color = value;
			}

			public boolean isUseBackgroundColor() {
				return useBackgroundColor;
			}

			public void setUseBackgroundColor(boolean value) {
				this.useBackgroundColor = value;
			}

		}

	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "imageOption", "filePath" })
	public static class InstallProgressPanel {

		public int imageOption;
		@XmlElement(required = true)
		public String filePath;

		public int getImageOption() {
			return imageOption;
		}

		public void setImageOption(int value) {
			this.imageOption = value;
		}

		public String getFilePath() {
			return filePath;
		}

		public void setFilePath(String value) {
			this.filePath = value;
		}

	}

}
