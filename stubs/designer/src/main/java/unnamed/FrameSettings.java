// STAND-IN for the installer builder's design application, which is a host program that is not rebuilt.
package unnamed;

import javax.swing.DefaultComboBoxModel;

import com.zerog.ia.designer.util.InstallPanelsDialog;
import com.zerog.ia.installer.InstallFrameConfigurator;
import com.zerog.ia.installer.Installer;

/**
 * The property table of one area of the installer's frame, over the project's frame configurator. An edit
 * makes the settings an unsaved theme, which the screen lists and selects.
 */
public abstract class FrameSettings {
	protected final InstallFrameConfigurator ifc;
	private final InstallFrameCustomSettingsPanel panel;
	private final PropertyGroup group = new PropertyGroup();
	private PropertyTable table;

	protected FrameSettings(Installer installer, InstallFrameCustomSettingsPanel panel) {
		ifc = installer.getInstallFrameConfigurator();
		this.panel = panel;
		ifc.addChangeListener(group::changed);
	}

	protected void row(String name, String label, java.util.function.Supplier<Object> getter, java.util.function.Consumer<String> setter) {
		group.add(new PropertyRow(name, label, getter, value -> {
			setter.accept(value);
			DesignerComboBox themes = panel.getThemeCombo();
			String unsaved = InstallPanelsDialog.unsavedThemeName;
			if (((DefaultComboBoxModel<Object>) themes.getModel()).getIndexOf(unsaved) == -1)
				themes.addItem(unsaved);
			themes.selectItem(unsaved);
		}));
	}

	public PropertyGroup getPropertyGroup() {
		return group;
	}

	public void setTable(PropertyTable table) {
		this.table = table;
	}
}
