package com.zerog.ia.designer.jaxb;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.zerog.ia.designer.jaxb package. 
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups.  Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _Iathemeconfiguaration_QNAME = new QName("", "iathemeconfiguaration");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.zerog.ia.designer.jaxb
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link OuterFrameBGImageSettingsType }
     * 
     */
    public OuterFrameBGImageSettingsType createOuterFrameBGImageSettingsType() {
        return new OuterFrameBGImageSettingsType();
    }

    /**
     * Create an instance of {@link OuterInstallerConfigType }
     * 
     */
    public OuterInstallerConfigType createOuterInstallerConfigType() {
        return new OuterInstallerConfigType();
    }

    /**
     * Create an instance of {@link InstallerStepsConfigType }
     * 
     */
    public InstallerStepsConfigType createInstallerStepsConfigType() {
        return new InstallerStepsConfigType();
    }

    /**
     * Create an instance of {@link InstallerStepsConfigType.PanelImage }
     * 
     */
    public InstallerStepsConfigType.PanelImage createInstallerStepsConfigTypePanelImage() {
        return new InstallerStepsConfigType.PanelImage();
    }

    /**
     * Create an instance of {@link InstallerStepsConfigType.PanelImage.ConfigureLabels }
     * 
     */
    public InstallerStepsConfigType.PanelImage.ConfigureLabels createInstallerStepsConfigTypePanelImageConfigureLabels() {
        return new InstallerStepsConfigType.PanelImage.ConfigureLabels();
    }

    /**
     * Create an instance of {@link InstallerStepsConfigType.InstallerStepsPanel }
     * 
     */
    public InstallerStepsConfigType.InstallerStepsPanel createInstallerStepsConfigTypeInstallerStepsPanel() {
        return new InstallerStepsConfigType.InstallerStepsPanel();
    }

    /**
     * Create an instance of {@link IAThemeConfigurationType }
     * 
     */
    public IAThemeConfigurationType createIAThemeConfigurationType() {
        return new IAThemeConfigurationType();
    }

    /**
     * Create an instance of {@link InnerInstallerConfigType }
     * 
     */
    public InnerInstallerConfigType createInnerInstallerConfigType() {
        return new InnerInstallerConfigType();
    }

    /**
     * Create an instance of {@link InnerFrameBGColorSettingsType }
     * 
     */
    public InnerFrameBGColorSettingsType createInnerFrameBGColorSettingsType() {
        return new InnerFrameBGColorSettingsType();
    }

    /**
     * Create an instance of {@link RuntimeButtonConfigType }
     * 
     */
    public RuntimeButtonConfigType createRuntimeButtonConfigType() {
        return new RuntimeButtonConfigType();
    }

    /**
     * Create an instance of {@link ProgressBarConfigType }
     * 
     */
    public ProgressBarConfigType createProgressBarConfigType() {
        return new ProgressBarConfigType();
    }

    /**
     * Create an instance of {@link FontSettingsType }
     * 
     */
    public FontSettingsType createFontSettingsType() {
        return new FontSettingsType();
    }

    /**
     * Create an instance of {@link ColorSettingsType }
     * 
     */
    public ColorSettingsType createColorSettingsType() {
        return new ColorSettingsType();
    }

    /**
     * Create an instance of {@link OuterFrameBGImageSettingsType.ScaleToFit }
     * 
     */
    public OuterFrameBGImageSettingsType.ScaleToFit createOuterFrameBGImageSettingsTypeScaleToFit() {
        return new OuterFrameBGImageSettingsType.ScaleToFit();
    }

    /**
     * Create an instance of {@link OuterInstallerConfigType.InstallerSize }
     * 
     */
    public OuterInstallerConfigType.InstallerSize createOuterInstallerConfigTypeInstallerSize() {
        return new OuterInstallerConfigType.InstallerSize();
    }

    /**
     * Create an instance of {@link OuterInstallerConfigType.FrameLessWindow }
     * 
     */
    public OuterInstallerConfigType.FrameLessWindow createOuterInstallerConfigTypeFrameLessWindow() {
        return new OuterInstallerConfigType.FrameLessWindow();
    }

    /**
     * Create an instance of {@link InstallerStepsConfigType.InstallProgressPanel }
     * 
     */
    public InstallerStepsConfigType.InstallProgressPanel createInstallerStepsConfigTypeInstallProgressPanel() {
        return new InstallerStepsConfigType.InstallProgressPanel();
    }

    /**
     * Create an instance of {@link InstallerStepsConfigType.ProgressLabel }
     * 
     */
    public InstallerStepsConfigType.ProgressLabel createInstallerStepsConfigTypeProgressLabel() {
        return new InstallerStepsConfigType.ProgressLabel();
    }

    /**
     * Create an instance of {@link InstallerStepsConfigType.PanelImage.ConfigureLabels.ActiveStep }
     * 
     */
    public InstallerStepsConfigType.PanelImage.ConfigureLabels.ActiveStep createInstallerStepsConfigTypePanelImageConfigureLabelsActiveStep() {
        return new InstallerStepsConfigType.PanelImage.ConfigureLabels.ActiveStep();
    }

    /**
     * Create an instance of {@link InstallerStepsConfigType.PanelImage.ConfigureLabels.CompletedStep }
     * 
     */
    public InstallerStepsConfigType.PanelImage.ConfigureLabels.CompletedStep createInstallerStepsConfigTypePanelImageConfigureLabelsCompletedStep() {
        return new InstallerStepsConfigType.PanelImage.ConfigureLabels.CompletedStep();
    }

    /**
     * Create an instance of {@link InstallerStepsConfigType.PanelImage.ConfigureLabels.UpcomingStep }
     * 
     */
    public InstallerStepsConfigType.PanelImage.ConfigureLabels.UpcomingStep createInstallerStepsConfigTypePanelImageConfigureLabelsUpcomingStep() {
        return new InstallerStepsConfigType.PanelImage.ConfigureLabels.UpcomingStep();
    }

    /**
     * Create an instance of {@link InstallerStepsConfigType.InstallerStepsPanel.Backgroundcolorsettings }
     * 
     */
    public InstallerStepsConfigType.InstallerStepsPanel.Backgroundcolorsettings createInstallerStepsConfigTypeInstallerStepsPanelBackgroundcolorsettings() {
        return new InstallerStepsConfigType.InstallerStepsPanel.Backgroundcolorsettings();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IAThemeConfigurationType }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "iathemeconfiguaration")
    public JAXBElement<IAThemeConfigurationType> createIathemeconfiguaration(IAThemeConfigurationType value) {
        return new JAXBElement<IAThemeConfigurationType>(_Iathemeconfiguaration_QNAME, IAThemeConfigurationType.class, null, value);
    }

}
