/*
 * Builds a designer panel for styling installer frames. The left side holds a theme selector with
 * import, save and delete buttons, an installer-area selector that swaps in one of three property
 * tables, and an HTML help pane; the right side shows a live preview of one install panel.
 * Construction creates the listeners first, then the theme and help side, then the preview side.
 * comboListener handles both area switching and theme switching, loading themes from folders under
 * the themes location or from an unsaved snapshot kept in InstallPanelsDialog's shared map.
 * refreshPreview rebuilds the preview by reflection from the selected panel action.
 */
package unnamed;

import com.zerog.ia.designer.PropertyChangeManager;
import com.zerog.ia.designer.gui.DesignerColorPalette;
import com.zerog.ia.designer.jaxb.IAThemeConfigurationType;
import com.zerog.ia.designer.jaxb.ObjectFactory;
import com.zerog.ia.designer.jaxb.schema.Marshal_IAThemeConfig;
import com.zerog.ia.designer.jaxb.schema.Unmarshal_IAThemeConfig;
import com.zerog.ia.designer.util.InstallPanelsDialog;
import com.zerog.ia.installer.Installer;
import com.zerog.ia.installer.MaintModeConfiguration;
import com.zerog.ia.installer.actions.ActionGroup;
import com.zerog.ia.installer.actions.InstallFinishAction;
import com.zerog.ia.installer.actions.InstallPanelAction;
import com.zerog.ia.installer.actions.IntroAction;
import com.zerog.ia.installer.actions.LicenseAgrAction;
import com.zerog.ia.installer.actions.MinimalUIAction;
import com.zerog.ia.installer.actions.UninstallAllOrFeaturesAction;
import com.zerog.ia.installer.actions.UninstallCompleteAction;
import com.zerog.ia.installer.actions.UninstallIntroAction;
import com.zerog.ia.installer.util.ZGPathManager;
import com.zerog.ui.gui.iStandardDialog;
import com.zerog.util.IAResourceBundle;
import com.zerog.util.ZGUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicInternalFrameUI;
import javax.swing.table.AbstractTableModel;
import javax.xml.bind.JAXBException;

/**
 * Lays out the whole customizer and owns its state. The static accessors at the bottom give the
 * anonymous listeners and the inner table listener access to private fields and methods through a
 * panel instance.
 */
public class InstallFrameCustomSettingsPanel extends GridBagPanel {
	/**
	 * Window whose content pane is shown in the preview area when the panel is built; it is cast
	 * to PreviewFrame.
	 */
	private PreviewWindow hostWindow;
	public transient Installer installer = null;
	/**
	 * Preview built by refreshPreview for the selected panel action; stays null until a preview
	 * has been created.
	 */
	private PreviewWindow previewDialog = null;
	private DesignerDialog ownerDialog;
	private GridBagPanel mainPanel;
	private GridBagPanel framePanel;
	private GridBagPanel installerPanel;
	private GridBagPanel auxPanel;
	private DesignerScrollPane topScroll;
	private HtmlHelpPane helpPane;
	private DesignerLabel installerLabel;
	private DesignerComboBox installerCombo;
	private DesignerLabel panelLabel;
	private DesignerComboBox panelCombo;
	private GridBagPanel panelSelectorPanel;
	private GridBagPanel previewHolder;
	private DesignerScrollPane previewScroll;
	private ItemListener comboListener;
	private ActionListener buttonListener;
	private PropertyTable selectionTable;
	private JSplitPane splitPane;
	/**
	 * Index in panelCombo of the last panel that previewed successfully. refreshPreview reverts to
	 * it when a new selection cannot be rendered.
	 */
	private int lastSelectedIndex = 0;
	/**
	 * Folder of bundled help pages under the substituted $IA_HOME$ path, ending in a separator;
	 * showHelpFile falls back to its no-data page.
	 */
	public String helpDirectory = new StringBuilder()
			.append(ZGPathManager.getInstance().getSubstitutedFilePath("$IA_HOME$")).append(File.separatorChar)
			.append("ia-help-transform").append(File.separatorChar).append("input-doc-xmls").append(File.separatorChar)
			.append("samle_html_Files").append(File.separatorChar).toString();
	/**
	 * The four phase labels serve as display prefixes in the panel combo and are stored on each
	 * action as its install phase; refreshPreview compares against the two uninstall labels to
	 * tell install from uninstall.
	 */
	private String preInstallLabel = "Pre-Install :";
	private String postInstallLabel = "Post-Install :";
	private String preUninstallLabel = "Pre-UnInstall :";
	private String postUninstallLabel = "Post-UnInstall :";
	private GridBagPanel themePanel;
	private DesignerLabel themeLabel;
	private DesignerComboBox themeCombo;
	private DesignerButton importButton;
	private DesignerButton saveButton;
	/**
	 * Method names invoked by reflection in refreshPreview: the first on ordinary panel actions,
	 * the second on plain InstallPanelAction instances, which take themselves as the argument.
	 */
	private String installPanelMethodName = "getInstallPanel";
	private String customCodeInstallPanelMethodName = "getCustomCodeInstallPanel";

	/**
	 * addPanelActions lists an element in the combo only if this method exists and returns a
	 * String.
	 */
	private static String visualNameMethodName = "getVisualNameSelf";
	private static String innerFrameLabel = IAResourceBundle
			.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.innerFrame");
	private static String installerStepsLabel = IAResourceBundle
			.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.installerSteps");
	private static String outerFrameLabel = IAResourceBundle
			.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.outerFrame");
	/**
	 * Maps each theme name in the combo to the folder that holds its contents, with a trailing
	 * separator; filled by populateThemeCombo and saveTheme, emptied per entry by delete.
	 */
	private Map<String, String> themeLocations = new HashMap();
	private DesignerButton deleteButton;
	private DesignerDialog saveDialog;
	/**
	 * Save-dialog name checks use this separately from themeNamePattern, because the pattern's
	 * escaped colon leaves the backslash allowed by the regex.
	 */
	private CharSequence backslash = "\\";
	/**
	 * Regex that a theme name must match in full: any run of characters other than / : * ? " < >
	 * |.
	 */
	private String themeNamePattern = "[^//\\:*?\"<>|]*";
	private String baseThemeName = "IATheme";
	private PropertyTable stepTable;
	private PropertyTable labelTable;
	private PropertyTable finalTable;
	private String defaultThemeName = "InstallAnyWhere Theme";
	/**
	 * Suffix of the contents folder inside each theme folder, e.g. "blue" keeps its data in
	 * "blue/blue_contents".
	 */
	private String contentsSuffix = "_contents";
	/**
	 * Name of the saved theme the unsaved working theme was derived from; it is recorded as the
	 * unsaved theme's base when that theme is first selected.
	 */
	private String currentBaseTheme = "";

	private DesignerButton closeButton;

	/**
	 * Takes the base of any unsaved theme from the frame configurator, ignoring null or empty
	 * values, then builds all components. hostWindow must be a PreviewFrame, because its content
	 * pane is embedded.
	 */
	public InstallFrameCustomSettingsPanel(PreviewWindow hostWindow, Installer installer, DesignerDialog ownerDialog) {
		this.hostWindow = hostWindow;
		this.installer = installer;
		this.ownerDialog = ownerDialog;
		if ((installer.getInstallFrameConfigurator().getBaseThemeOfUnsavedTheme() != null)
				&& (!"".equalsIgnoreCase(installer.getInstallFrameConfigurator().getBaseThemeOfUnsavedTheme()))) {
			this.currentBaseTheme = installer.getInstallFrameConfigurator().getBaseThemeOfUnsavedTheme();
		}
		buildComponents();
	}

	private void buildComponents() {
		createPanels();

		layoutPanels();
	}

	/**
	 * The main panel gets all extra width (weightx 1); the preview column keeps its preferred
	 * width and only stretches vertically.
	 */
	private void layoutPanels() {
		add(this.mainPanel, 0, 0, 1, 1, GridBagConstraints.BOTH, new Insets(0, 10, 0, 0), GridBagConstraints.WEST, 1.0D, 1.0D);
		add(this.framePanel, 1, 0, 1, 1, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), GridBagConstraints.EAST, 0.0D, 1.0D);
	}

	/**
	 * Order matters. createInstallerPanels builds the listeners that createHelpPanels attaches to
	 * the theme buttons and theme combo. createHelpPanels also creates installerCombo, which needs
	 * to exist before its listener is added below.
	 */
	private void createPanels() {
		createInstallerPanels();

		this.mainPanel = new GridBagPanel();
		createHelpPanels();

		this.framePanel = new GridBagPanel();
		createPreviewArea();

		// Listener is added after the three area items, so filling the combo does not build any
		// tables.
		this.installerCombo.addItemListener(this.comboListener);

		// Selecting an area through the listener builds that area's property table and puts it in
		// the top of the split pane.
		this.installerCombo.selectItem("Inner Installer Frame");

		this.installerCombo.setPrototypeDisplayValue(this.defaultThemeName);

		setPreviewBackground(DesignerColorPalette.getDarkTheme_One_Dark());
	}

	/**
	 * Only the help pane is recolored; the preview area keeps its own background.
	 */
	private void setPreviewBackground(Color color) {
		this.helpPane.setBackground(color);
	}

	/**
	 * The viewport size depends on whether the configurator shows a frameless window: 602x402
	 * without a frame, 617x434 with one. refreshPreview applies the same two sizes.
	 */
	private void createPreviewArea() {
		this.panelSelectorPanel = new GridBagPanel();

		this.previewHolder = new GridBagPanel();

		this.previewScroll = new DesignerScrollPane(20, 30);
		this.previewScroll.add(this.previewHolder);
		if (this.installer.getInstallFrameConfigurator().isDisplayFramelessWindow()) {
			this.previewScroll.getViewport().setPreferredSize(new Dimension(602, 402));
		} else {
			this.previewScroll.getViewport().setPreferredSize(new Dimension(617, 434));
		}

		// The selector and scroll pane are placed before they are filled; createPhaseSelector adds
		// the combo afterwards.
		layoutButtons();

		createPhaseSelector();

		addPreviewContent();
	}

	/**
	 * Shows the host window's content until refreshPreview builds a panel-specific preview.
	 */
	private void addPreviewContent() {
		if ((this.hostWindow != null) && (this.previewDialog == null)) {
			this.previewHolder.add(((PreviewFrame) this.hostWindow).getContentPane());
		}
	}

	/**
	 * Fills panelCombo with previewable panel actions from the four installer phases in order:
	 * pre-install, post-install, pre-uninstall, post-uninstall. Phases whose action list is null
	 * are skipped.
	 */
	private void createPhaseSelector() {

		this.panelLabel = new DesignerLabel(
				IAResourceBundle.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.panelToPreview"));
		this.panelLabel.setFont(DesignerFonts.LABEL_FONT);

		this.panelCombo = new DesignerComboBox();
		this.panelCombo.setFont(DesignerFonts.LABEL_FONT);
		this.panelCombo.setPrototypeDisplayValue(
				"Pre-Install :Panel: Choose Alias, Link, Shortcut Folder: Choose Shortcut Folder");

		Vector preInstallActions = this.installer.getPreInstallActions();
		if (preInstallActions != null) {
			addPanelActions(preInstallActions.elements(), this.preInstallLabel);
		}

		Vector postInstallActions = this.installer.getPostInstallActions();
		if (postInstallActions != null) {
			addPanelActions(postInstallActions.elements(), this.postInstallLabel);
		}

		Vector preUninstallActions = this.installer.getPreUninstallActions();
		if (preUninstallActions != null) {
			addPanelActions(preUninstallActions.elements(), this.preUninstallLabel);
		}

		Vector postUninstallActions = this.installer.getPostUninstallActions();
		if (postUninstallActions != null) {
			addPanelActions(postUninstallActions.elements(), this.postUninstallLabel);
		}

		// Shows each action as its phase label followed by its visual name, e.g. "Pre-Install :"
		// plus the name; the placeholder string is shown as is.
		this.panelCombo.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if ((value instanceof InstallPanelAction)) {
					InstallPanelAction action = (InstallPanelAction) value;
					setText(action.getInstallPhase() + action.getVisualName());
				} else if ((value instanceof String)) {
					setText((String) value);
				}
				return this;
			}
		});
		// The refresh is deferred to the event queue so the combo finishes updating its selection
		// before refreshPreview reads it.
		this.panelCombo.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				if (event.getSource() == InstallFrameCustomSettingsPanel
						.getInstallPanelCombo(InstallFrameCustomSettingsPanel.this)) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							InstallFrameCustomSettingsPanel.this.refreshPreview();
						}
					});
				}
			}
		});
		// With no previewable panels, a placeholder string is added; refreshPreview returns early
		// for any String item.
		if (this.panelCombo.getModel().getSize() > 0) {
			this.panelCombo.setSelectedIndex(0);
		} else {
			this.panelCombo.addItem("No panel added");
		}
		this.panelSelectorPanel.add(this.panelLabel, 0, 0, 1, 1, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), GridBagConstraints.WEST, 1.0D, 0.0D);

		this.panelSelectorPanel.add(this.panelCombo, 1, 0, 1, 1, GridBagConstraints.NONE, new Insets(2, 30, 2, 2), GridBagConstraints.WEST, 1.0D, 0.0D);
	}

	/**
	 * Walks the enumeration and stamps each listed action with the phase label. Action groups are
	 * descended recursively through their visual children. Any exception for an element, such as a
	 * missing getVisualNameSelf, skips only that element.
	 */
	private void addPanelActions(Enumeration enumeration, String phase) {
		while (enumeration.hasMoreElements()) {
			Object element = enumeration.nextElement();
			Class cls = element.getClass();
			try {
				// When maintenance mode support is on, UninstallAllOrFeaturesAction entries are
				// left out; without a maintenance configuration every panel action is listed.
				MaintModeConfiguration mmconf = this.installer.getMaintModeConfigs();
				boolean maintModeEnabled = false;
				if (mmconf != null) {
					maintModeEnabled = mmconf.isMaintModeSupportEnabled();
				}
				// Only InstallPanelAction elements whose visual-name method returns a String go
				// into the combo.
				if ((cls.getMethod(visualNameMethodName).invoke(element) instanceof String)
						&& (element instanceof InstallPanelAction)) {
					if (!maintModeEnabled) {

						this.panelCombo.addItem(element);
						((InstallPanelAction) element).setInstallPhase(phase);
					} else if (!(element instanceof UninstallAllOrFeaturesAction)) {

						this.panelCombo.addItem(element);
						((InstallPanelAction) element).setInstallPhase(phase);
					}
				} else if (((element instanceof ActionGroup)) && (((ActionGroup) element).getVisualChildren() != null)) {
					addPanelActions(((ActionGroup) element).getVisualChildren(), phase);
				}

			} catch (Exception e) {
			}

		}

	}

	/**
	 * Rebuilds the preview for the selected panel action. It gets the panel by reflection, works
	 * out step titles and the highlighted step, creates the preview through InstallPanelsDialog,
	 * adjusts its navigation buttons, and embeds its content pane in previewHolder. Any exception
	 * stops the refresh after printing a message.
	 */
	public void refreshPreview() {
		Object selectedObject = this.panelCombo.getSelectedItem();
		Class selectedClass = null;
		InstallPanelAction installPanelAction = null;
		if ((selectedObject instanceof InstallPanelAction)) {
			installPanelAction = (InstallPanelAction) selectedObject;
			selectedClass = installPanelAction.getClass();
		} else if (((selectedObject instanceof String)) || (selectedObject.equals("No panel added"))) {
			return;
		}
		// Phase is what addPanelActions stamped on the action; the two uninstall labels switch
		// titles, label index and button mode to uninstall.
		String selPhase = installPanelAction.getInstallPhase();
		boolean isInstallPhase = true;
		if ((selPhase.equalsIgnoreCase(this.preUninstallLabel))
				|| (selPhase.equalsIgnoreCase(this.postUninstallLabel))) {
			isInstallPhase = false;
		}
		Class[] methParams = null;
		Object[] methParamInst = null;
		try {
			Object panel;
			// An exact InstallPanelAction, not a subclass, gets its panel from the custom-code
			// method with itself as the argument; subclasses use the no-argument method.
			if ((installPanelAction != null) && (installPanelAction.getClass() == InstallPanelAction.class)) {
				Class[] params = new Class[1];
				params[0] = InstallPanelAction.class;

				panel = selectedClass.getMethod(this.customCodeInstallPanelMethodName, params)
						.invoke(installPanelAction, new Object[] { installPanelAction });
			} else {
				panel = selectedClass.getMethod(this.installPanelMethodName, methParams).invoke(installPanelAction,
						methParamInst);
			}
			// A null or non-InstallPanel result means the panel cannot be previewed.
			if ((panel == null) || (!(panel instanceof InstallPanel))) {
				System.err.println("Could not preview panel.");
				String defaultErrorMsg = IAResourceBundle
						.getValue("Designer.Customizer.AInstallPanelAction.previewDefaultErrMsg");
				// The message is shown only when the selection moved away from the last good
				// index. Reverting the selection re-enters refreshPreview through the combo
				// listener, and that second pass finds the indexes equal and shows no second
				// dialog.
				if (this.panelCombo.getSelectedIndex() != this.lastSelectedIndex) {
					if ((installPanelAction != null) && (installPanelAction.getClass() == InstallPanelAction.class)) {
						JOptionPane.showMessageDialog(this, installPanelAction.getPreviewErrorMsg(),
								IAResourceBundle.getValue("Designer.Customizer.AInstallPanelAction.preview"), JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(this, defaultErrorMsg);
					}
					if ((this.panelCombo != null) && (this.panelCombo.getItemCount() > this.lastSelectedIndex)) {
						this.panelCombo.setSelectedIndex(this.lastSelectedIndex);
					}
				}
			} else {
				String panelImagePath = null;
				// Decoration type 1 passes the installer's panel image, path plus file name, to
				// the preview; other types pass null.
				int type = this.installer.getInstallFrameConfigurator().getDecorationType();
				if (type == 1) {
					panelImagePath = this.installer.getPanelImagePath() + this.installer.getPanelImageName();
				}
				Vector titles = getStepTitles(isInstallPhase);
				// Step index falls back to 0 on any failure, including a panel class without
				// getLabelIndex.
				Integer labelIndex = new Integer(0);
				try {
					labelIndex = getPanelLabelIndex(isInstallPhase, installPanelAction, selectedClass);
				} catch (Exception e) {
					labelIndex = 0;
				}

				// Minimal-UI actions use the minimal preview layout; all other actions use the
				// standard panel preview.
				if ((installPanelAction instanceof MinimalUIAction)) {
					this.previewDialog = InstallPanelsDialog.createMinimalUIPreview(this.installer,
							ownerDialog, installPanelAction.getVisualName(),
							this.installer.getInstallFrameConfigurator(), (MinimalInstallPanel) panel, panelImagePath,
							titles, labelIndex.intValue(), true,
							this.installer.getInstallerInfoData().getInstallerTitle(), selectedObject);
				} else {
					this.previewDialog = InstallPanelsDialog.createPanelPreview(this.installer,
							ownerDialog, installPanelAction.getVisualName(),
							this.installer.getInstallFrameConfigurator(), (InstallPanel) panel, panelImagePath, titles,
							labelIndex.intValue(), this.installer.getInstallerInfoData().getInstallerTitle(),
							selectedObject);
				}

				configurePreviewButtons(installPanelAction, isInstallPhase);
				// previewHolder keeps only the newest preview. A JLayeredPane has no layout
				// manager, so the embedded component is given explicit bounds equal to its
				// preferred size.
				if (this.previewDialog != null) {
					this.previewHolder.removeAll();
					if (this.installer.getInstallFrameConfigurator().isDisplayFramelessWindow()) {
						((JComponent) ownerDialog.getContentPane()).setOpaque(true);
						JLayeredPane pane = new JLayeredPane();
						Container container = ((PreviewFrame) this.previewDialog).getContentPane();
						pane.setPreferredSize(container.getPreferredSize());
						container.setBounds(0, 0, container.getPreferredSize().width,
								container.getPreferredSize().height);
						pane.add(container, JLayeredPane.DEFAULT_LAYER);
						this.previewHolder.add(pane);
						this.previewScroll.getViewport().setPreferredSize(new Dimension(602, 402));
					} else {
						String title = ((PreviewFrame) this.previewDialog).getTitle();
						// Internal frame arguments: not resizable, closable, maximizable,
						// iconifiable. DO_NOTHING_ON_CLOSE keeps the close button from removing
						// the preview, and its title-bar mouse listeners are removed.
						JInternalFrame frame = new JInternalFrame(title, false, true, true, true);
						frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
						removeNorthMouseListeners(frame);
						frame.setContentPane(((PreviewFrame) this.previewDialog).getContentPane());
						frame.setVisible(true);
						JLayeredPane container = new JLayeredPane();
						container.setPreferredSize(frame.getPreferredSize());
						frame.setBounds(0, 0, frame.getPreferredSize().width, frame.getPreferredSize().height);
						container.add(frame, JLayeredPane.DEFAULT_LAYER);
						this.previewHolder.add(container);

						// The default small installer icon is set first; an installer icon, when
						// both its path and name are set, replaces it scaled to 16x16.
						frame.setFrameIcon(
								new ImageIcon(GuiUtil.loadImage("com/zerog/ia/installer/images/installIconSmall.gif")));

						if ((this.installer.getInstallerIconImagePath() != null)
								&& (this.installer.getInstallerIconImageName() != null)) {
							frame.setFrameIcon(new ImageIcon(GuiUtil.loadScaledImage(
									new StringBuilder().append(this.installer.getInstallerIconImagePath())
											.append(this.installer.getInstallerIconImageName()).toString(),
									frame, 16, 16)));
						}
						this.previewScroll.getViewport().setPreferredSize(new Dimension(617, 434));
					}

					this.previewHolder.revalidate();
					this.previewScroll.revalidate();
					this.previewScroll.repaint();
					this.ownerDialog.revalidate();
					this.ownerDialog.repaint();
					// Focus moves to the area combo after each rebuild.
					this.installerCombo.requestFocusInWindow();

					// Recorded only after a preview was embedded, so failed selections never
					// become the revert target.
					this.lastSelectedIndex = this.panelCombo.getSelectedIndex();
				}
			}
		} catch (Exception e) {
			System.err.println("Could not preview panel.");
		}
	}

	/**
	 * Navigation buttons follow the kind of panel. Finish and uninstall-complete panels show the
	 * done label and disable Previous and Cancel. Intro panels disable Previous, and the license
	 * panel disables Next. Uninstall-phase previews also switch the button panel out of install
	 * mode.
	 */
	private void configurePreviewButtons(Object panel, boolean isInstallPhase) {
		if (this.previewDialog != null) {
			NavigationPanel buttonPanel = ((PreviewFrame) this.previewDialog).getNavigationPanel();
			if ((!(panel instanceof InstallFinishAction)) && (!(panel instanceof UninstallCompleteAction))) {
				if (((panel instanceof IntroAction)) || ((panel instanceof UninstallIntroAction))) {
					((DesignerButton) buttonPanel.getPreviousButton()).setEnabled(false);
				} else if ((panel instanceof LicenseAgrAction)) {
					((DesignerButton) buttonPanel.getNextButton()).setEnabled(false);
				}
			} else {
				((DesignerButton) buttonPanel.getNextButton()).setText(NavigationPanel.doneLabel);
				((DesignerButton) buttonPanel.getPreviousButton()).setEnabled(false);
				((DesignerButton) buttonPanel.getCancelButton()).setEnabled(false);
			}

			if (!isInstallPhase) {
				buttonPanel.setInstallMode(false);
			}
		}
	}

	/**
	 * Chooses which step title the preview highlights. For uninstall phases the index is fixed so
	 * it lines up with getStepTitles: with maintenance mode 0, or 1 for the complete panel;
	 * without it 0 for the intro, 2 for the complete panel, 1 otherwise. For install phases the
	 * panel's own getLabelIndex is called by reflection.
	 */
	private Integer getPanelLabelIndex(boolean isStepsPanelInUse, Object panel, Class<? extends Object> panelClass)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Integer labelIndex = new Integer(0);
		MaintModeConfiguration mmconf = this.installer.getMaintModeConfigs();
		if (!isStepsPanelInUse) {
			if (mmconf.isMaintModeSupportEnabled()) {
				labelIndex = new Integer(0);
				if ((panel instanceof UninstallCompleteAction)) {
					labelIndex = new Integer(1);
				}
			} else {
				if ((panel instanceof UninstallIntroAction)) {
					labelIndex = new Integer(0);
				} else if ((panel instanceof UninstallCompleteAction)) {
					labelIndex = new Integer(2);
				} else {
					labelIndex = new Integer(1);
				}
			}
		} else {
			// getMethod throws when the method is missing; refreshPreview catches that and uses
			// index 0.
			Method meth = panelClass.getMethod("getLabelIndex", new Class[0]);
			if (meth != null) {
				labelIndex = (Integer) meth.invoke(panel, new Object[0]);
			}
		}
		return labelIndex;
	}

	/**
	 * Install phases use the installer's ordered install labels. Uninstall phases build two titles
	 * with maintenance mode or three without, matching the indexes from getPanelLabelIndex. A
	 * missing maintenance configuration gives an empty list.
	 */
	private Vector getStepTitles(boolean isInstallPhase) {
		Vector titles = new Vector();

		if (isInstallPhase) {
			titles = this.installer.getOrderedInstallLabels();
		} else {
			MaintModeConfiguration mmconf = this.installer.getMaintModeConfigs();
			if (mmconf != null) {
				if (!mmconf.isMaintModeSupportEnabled()) {
					titles.addElement(IAResourceBundle.getValue("IntroAction.stepTitle"));
					titles.addElement(IAResourceBundle.getValue("UnInstallerFrame.labelStr1"));
					titles.addElement(IAResourceBundle.getValue("UFinal.completeLbl"));
				} else {
					titles.addElement(IAResourceBundle.getValue("MaintenenceModeRuntimePanelSettings.stepTitle"));
					titles.addElement(IAResourceBundle.getValue("MaintModeFinal.completeLbl"));
				}
			}
		}
		return titles;
	}

	/**
	 * On Windows and macOS the preview column has only the selector and preview. Other platforms
	 * add a Close button beneath that disposes the owner dialog.
	 */
	private void layoutButtons() {
		if ((ZGUtil.WIN32) || (ZGUtil.MACOSX)) {
			this.framePanel.add(this.panelSelectorPanel, 0, 0, 1, 1, GridBagConstraints.NONE, new Insets(10, 2, 10, 2), GridBagConstraints.WEST, 0.0D, 0.0D);

			this.framePanel.add(this.previewScroll, 0, 1, 1, 1, GridBagConstraints.NONE, new Insets(10, 10, 2, 10), GridBagConstraints.CENTER, 0.0D, 0.0D);
		} else {
			this.closeButton = new DesignerButton(IAResourceBundle.getValue("Designer.Customizer.close"));

			this.framePanel.add(this.panelSelectorPanel, 0, 0, 1, 1, GridBagConstraints.NONE, new Insets(10, 2, 10, 2), GridBagConstraints.WEST, 0.0D, 0.0D);

			this.framePanel.add(this.previewScroll, 0, 1, 1, 1, GridBagConstraints.NONE, new Insets(10, 10, 2, 10), GridBagConstraints.CENTER, 0.0D, 0.0D);

			this.framePanel.add(this.closeButton, 0, 2, 1, 1, GridBagConstraints.NONE, new Insets(10, 10, 2, 15), GridBagConstraints.EAST, 0.0D, 0.0D);
			this.closeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					InstallFrameCustomSettingsPanel.getDialog(InstallFrameCustomSettingsPanel.this).dispose();
				}
			});
		}
	}

	/**
	 * Creates the button and combo listeners before any component that uses them exists.
	 */
	private void createInstallerPanels() {
		createActionListener();
		createListeners();
	}

	/**
	 * Builds the left column: the area selector, the help pane with link handling, a split pane
	 * for table and help, and the theme row, then lays them out.
	 */
	private void createHelpPanels() {
		this.installerPanel = new GridBagPanel();
		createInstallerAreaPanel();

		this.auxPanel = new GridBagPanel();
		this.helpPane = new HtmlHelpPane() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if ((e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) && (Desktop.isDesktopSupported())) {
					try {
						String description = e.getDescription();
						URL url = e.getURL();
						if (description.startsWith("$IA_HOME$")) {
							String base = ZGPathManager.getInstance().getSubstitutedFilePath("$IA_HOME$").replaceAll(" ",
									"%20");

							StringBuffer bsb = new StringBuffer(description);

							bsb.replace(0, "$IA_HOME$".length(), base);
							String absoluteUrl = bsb.toString();
							if ((absoluteUrl != null) && (absoluteUrl.contains("roottopic_CSH.htm#"))) {
								absoluteUrl = absoluteUrl.replace("roottopic_CSH.htm#", "Content/");
							}

							url = new URL(new StringBuilder().append("file:///").append(absoluteUrl.toString())
									.toString());
						}

						Desktop.getDesktop().browse(url.toURI());
					} catch (IOException e1) {
						MessageDialog helpDialog = new MessageDialog(GuiUtil.getFrame(this),
								"Inline Help ", "", IAResourceBundle.getValue("Designer.PropertySheeet.inLineLinkHelp"));

						helpDialog.setCancelButtonVisible(false);
						helpDialog.setVisible(true);
						e1.printStackTrace();
					} catch (URISyntaxException e1) {
						e1.printStackTrace();
					}
				}
			}
		};
		this.helpPane.setFont(DesignerFonts.LABEL_FONT);
		this.helpPane.setContentType("text/html; charset=utf-8");
		this.helpPane.setEditable(false);
		this.helpPane.setCursor(null);
		this.helpPane.getHeaderComponent().setVisible(false);

		// topScroll is still null here; showTableInScroll sets the top component once an area
		// table is chosen. The divider is fixed: it cannot be dragged, and all extra height goes
		// to the top.
		this.splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, this.topScroll, this.helpPane);
		this.splitPane.setOneTouchExpandable(false);
		this.splitPane.setDividerLocation(0.5D);
		this.splitPane.setEnabled(false);

		this.splitPane.setResizeWeight(1.0D);

		this.themePanel = new GridBagPanel();
		createThemePanel();

		layoutMainPanel();
	}

	/**
	 * Builds the theme row: a read-only combo of theme names and Import, Save and Delete buttons
	 * that share buttonListener. populateThemeCombo fills the combo and sets which buttons are
	 * enabled.
	 */
	private void createThemePanel() {
		this.themeLabel = new DesignerLabel(
				IAResourceBundle.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.theme"));
		this.themeLabel.setFont(DesignerFonts.LABEL_FONT);

		this.themeCombo = new DesignerComboBox();
		this.themeCombo.setFont(DesignerFonts.LABEL_FONT);

		this.themeCombo.setEditable(false);

		this.themeCombo.setPrototypeDisplayValue(this.defaultThemeName);

		this.importButton = new DesignerButton(
				IAResourceBundle.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.import"));
		this.importButton.setMargin(new Insets(2, 4, 2, 4));
		this.importButton.addActionListener(this.buttonListener);

		this.saveButton = new DesignerButton(
				IAResourceBundle.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.saveTheme"));
		this.saveButton.addActionListener(this.buttonListener);
		this.saveButton.setMargin(new Insets(2, 4, 2, 4));

		this.deleteButton = new DesignerButton(
				IAResourceBundle.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.deleteTheme"));
		this.deleteButton.addActionListener(this.buttonListener);
		this.deleteButton.setMargin(new Insets(2, 4, 2, 4));

		populateThemeCombo(this.themeCombo);

		this.themePanel.add(this.themeLabel, 0, 0, 1, 1, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), GridBagConstraints.WEST, 0.0D, 0.0D);

		this.themePanel.add(this.themeCombo, 1, 0, 1, 1, GridBagConstraints.NONE, new Insets(2, 58, 2, 2), GridBagConstraints.WEST, 0.0D, 0.0D);

		this.themePanel.add(this.importButton, 2, 0, 1, 1, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), GridBagConstraints.WEST, 0.0D, 0.0D);

		this.themePanel.add(this.saveButton, 3, 0, 1, 1, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), GridBagConstraints.WEST, 0.0D, 0.0D);

		this.themePanel.add(this.deleteButton, 4, 0, 1, 1, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), GridBagConstraints.WEST, 0.0D, 0.0D);
	}

	/**
	 * Lists a theme only for a folder under the themes location with exactly two entries, named
	 * <folder>_contents and <folder>.ia_theme. For example, "blue" holding "blue_contents" and
	 * "blue.ia_theme" is mapped to "<abs>/blue/blue_contents/". "defaultTheme" maps to the default
	 * theme location when that exists. Nothing is added if the themes folder is missing.
	 */
	private void populateThemeCombo(DesignerComboBox combo) {
		String themesLocation = Unmarshal_IAThemeConfig.IA_THEMES_LOCATION;
		File themesDir = new File(themesLocation);
		Set themeNames = new HashSet();
		if (themesDir.exists()) {
			for (String str : themesDir.list()) {
				File f = new File(themesLocation + File.separator + str);
				if ((f.exists()) && (f.list() != null) && (f.list().length == 2)) {
					String[] list = f.list();
					boolean isValid = false;
					// Each entry must match one of the two expected names; the first mismatch
					// rejects the folder.
					for (String fileName : list) {
						if ((!fileName.equals(new StringBuilder().append(str).append(this.contentsSuffix).toString()))
								&& (!fileName
										.equals(new StringBuilder().append(str).append(".ia_theme").toString()))) {
							isValid = false;
							break;
						}

						isValid = true;
					}

					if (isValid) {
						if (str.equals("defaultTheme")) {
							themeNames.add("defaultTheme");
							if (new File(Unmarshal_IAThemeConfig.DEFAULT_THEME_LOCATION).exists()) {
								this.themeLocations.put("defaultTheme",
										Unmarshal_IAThemeConfig.DEFAULT_THEME_LOCATION);
							}
						} else if (new File(new StringBuilder().append(f.getAbsolutePath()).append(File.separator)
								.append(str).append(this.contentsSuffix).toString()).exists()) {
							themeNames.add(str);
							this.themeLocations.put(str,
									new StringBuilder().append(f.getAbsolutePath()).append(File.separator).append(str)
											.append(this.contentsSuffix).append(File.separator).toString());
						}
					}
				}
			}
			String firstTheme = "";
			String firstThemeLocation = "";
			String themeNameFromIfc;
			// Without a current theme name or location in the configurator, defaultTheme is
			// treated as current.
			if ((this.installer.getInstallFrameConfigurator().getIaCurrentThemeName() == null)
					|| (this.installer.getInstallFrameConfigurator().getIaCurrentThemeLocation() == null)) {
				themeNameFromIfc = "defaultTheme";
				firstThemeLocation = Unmarshal_IAThemeConfig.DEFAULT_THEME_LOCATION;
			} else {
				themeNameFromIfc = this.installer.getInstallFrameConfigurator().getIaCurrentThemeName();
				firstThemeLocation = ZGPathManager.getInstance()
						.getSubstitutedFilePath(this.installer.getInstallFrameConfigurator().getIaCurrentThemeLocation());
			}

			// The unsaved working theme is listed if a snapshot of it exists or if it is the
			// configurator's current theme.
			if ((InstallPanelsDialog.unsavedThemeConfigs.get(InstallPanelsDialog.unsavedThemeName) != null) ||
					(themeNameFromIfc.equalsIgnoreCase(InstallPanelsDialog.unsavedThemeName))) {
				themeNames.add(InstallPanelsDialog.unsavedThemeName);
			}

			// A set removes duplicates, then the names are sorted by String order, which is
			// case-sensitive.
			List list = new ArrayList(themeNames);
			Collections.sort(list);
			for (String name : (List<String>) list) {
				combo.addItem(name);
			}
			// The listener is added after the items, so filling the combo does not load a theme;
			// selecting the current theme afterwards goes through it.
			combo.addItemListener(this.comboListener);
			if (themeNames.contains(themeNameFromIfc)) {
				combo.selectItem(themeNameFromIfc);
			}
			updateThemeButtons(themeNameFromIfc);
		}
	}

	/**
	 * The three area items, inner frame, installer steps and outer frame, are matched by text in
	 * comboListener to pick which table to build.
	 */
	private void createInstallerAreaPanel() {
		this.installerLabel = new DesignerLabel(
				IAResourceBundle.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.installerArea"));
		this.installerLabel.setFont(DesignerFonts.LABEL_FONT);
		this.installerCombo = new DesignerComboBox();
		this.installerCombo.addItem(innerFrameLabel);

		this.installerCombo.addItem(installerStepsLabel);

		this.installerCombo.addItem(outerFrameLabel);

		this.installerCombo.setFont(DesignerFonts.LABEL_FONT);

		this.installerPanel.add(this.installerLabel, 0, 1, 1, 1, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), GridBagConstraints.WEST, 0.0D, 0.0D);

		this.installerPanel.add(this.installerCombo, 1, 1, 1, 1, GridBagConstraints.NONE, new Insets(10, 28, 0, 0), GridBagConstraints.WEST, 0.0D, 0.0D);
	}

	/**
	 * Theme row, then area selector, then the help split pane filling the remaining space.
	 */
	private void layoutMainPanel() {
		this.mainPanel.add(this.themePanel, 0, 0, 1, 1, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), GridBagConstraints.WEST, 0.0D, 0.0D);

		this.mainPanel.add(this.installerPanel, 0, 1, 1, 1, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), GridBagConstraints.WEST, 0.0D, 0.0D);

		addHelpSplit();
	}

	private void addHelpSplit() {
		this.mainPanel.add(this.splitPane, 0, 2, 1, 1, GridBagConstraints.BOTH, new Insets(10, 0, 20, 10), GridBagConstraints.CENTER, 1.0D, 1.0D);
	}

	/**
	 * Wraps a property group in a table with columns 300 and 450 wide. Any click fires a full
	 * data-changed event so edited values redraw, and selecting a row loads its help page.
	 */
	private PropertyTable createPanelTable(PropertyGroup tableModel) {
		final PropertyTable panelTable = new PropertyTable(new PropertyTableModel(tableModel));

		panelTable.getColumnModel().getColumn(0).setPreferredWidth(300);
		panelTable.getColumnModel().getColumn(1).setPreferredWidth(450);
		panelTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				InstallFrameCustomSettingsPanel.this.refreshTable(panelTable);
			}
		});
		panelTable.addSelectionListener(new ThemeTableListener());

		return panelTable;
	}

	private void showHelpFile(String helpFilePath) {
		try {
			String helpPagePath = helpFilePath;
			if (!new File(helpPagePath).exists()) {
				helpPagePath = new StringBuilder().append(this.helpDirectory)
						.append("generalproperties.NoDataFound.html").toString();
			}
			URL url = new URL(new StringBuilder().append("file:///").append(helpPagePath).toString());
			if (url != null) {
				this.helpPane.setPage(url);
				this.helpPane.invalidate();
				this.helpPane.revalidate();
				this.helpPane.repaint();
			}
		} catch (MalformedURLException e) {
			System.err.println(new StringBuilder().append("Error in reading inline help files.").append(e.getMessage())
					.toString());
		}
	}

	public void refreshTable(PropertyTable panelTable) {
		((AbstractTableModel) panelTable.getModel()).fireTableDataChanged();
	}

	/**
	 * One listener for two combos. For the area combo it builds a fresh table for the chosen area,
	 * widens its first column to 350 and shows it. For the theme combo it switches the
	 * configurator to the chosen theme, either a saved theme loaded from disk or the unsaved
	 * working theme kept as a snapshot.
	 */
	private void createListeners() {
		this.comboListener = new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				if (event.getSource() == InstallFrameCustomSettingsPanel
						.getInstallerCombo(InstallFrameCustomSettingsPanel.this)) {
					// Outer frame builds labelTable from OuterFrameSettings, inner frame builds
					// stepTable from InnerFrameSettings, and installer steps builds finalTable
					// from InstallerStepsSettings; each accessor below returns the table its
					// branch just built.
					if (InstallFrameCustomSettingsPanel.getInstallerCombo(InstallFrameCustomSettingsPanel.this)
							.getSelectedItem().toString()
							.equalsIgnoreCase(InstallFrameCustomSettingsPanel.getInstallerAreaKey())) {
						InstallFrameCustomSettingsPanel.showFinalPanel(InstallFrameCustomSettingsPanel.this,
								InstallFrameCustomSettingsPanel.getDialog(InstallFrameCustomSettingsPanel.this));

						InstallFrameCustomSettingsPanel.getInstallTable(InstallFrameCustomSettingsPanel.this)
								.getColumnModel().getColumn(0).setPreferredWidth(350);

						InstallFrameCustomSettingsPanel.showTable(InstallFrameCustomSettingsPanel.this,
								InstallFrameCustomSettingsPanel.getInstallTable(InstallFrameCustomSettingsPanel.this));
					} else if (InstallFrameCustomSettingsPanel.getInstallerCombo(InstallFrameCustomSettingsPanel.this)
							.getSelectedItem().toString()
							.equalsIgnoreCase(InstallFrameCustomSettingsPanel.getInstallerFrameLabel())) {
						InstallFrameCustomSettingsPanel.showActionTable(InstallFrameCustomSettingsPanel.this,
								InstallFrameCustomSettingsPanel.getDialog(InstallFrameCustomSettingsPanel.this));

						InstallFrameCustomSettingsPanel.getUninstallTable(InstallFrameCustomSettingsPanel.this)
								.getColumnModel().getColumn(0).setPreferredWidth(350);

						InstallFrameCustomSettingsPanel.showTable(InstallFrameCustomSettingsPanel.this,
								InstallFrameCustomSettingsPanel.getUninstallTable(InstallFrameCustomSettingsPanel.this));
					} else if (InstallFrameCustomSettingsPanel.getInstallerCombo(InstallFrameCustomSettingsPanel.this)
							.getSelectedItem().toString()
							.equalsIgnoreCase(InstallFrameCustomSettingsPanel.getInstallerStepsLabel())) {
						InstallFrameCustomSettingsPanel.showStepTable(InstallFrameCustomSettingsPanel.this,
								InstallFrameCustomSettingsPanel.getDialog(InstallFrameCustomSettingsPanel.this));

						InstallFrameCustomSettingsPanel.getFinalTable(InstallFrameCustomSettingsPanel.this)
								.getColumnModel().getColumn(0).setPreferredWidth(350);

						InstallFrameCustomSettingsPanel.showTable(InstallFrameCustomSettingsPanel.this,
								InstallFrameCustomSettingsPanel.getFinalTable(InstallFrameCustomSettingsPanel.this));
					}

				} else if ((event.getSource() == InstallFrameCustomSettingsPanel
						.getThemeComboOf(InstallFrameCustomSettingsPanel.this))
						&& (InstallFrameCustomSettingsPanel.getThemeComboOf(InstallFrameCustomSettingsPanel.this)
								.getSelectedString() != null)) {
					final String selThemeName = InstallFrameCustomSettingsPanel
							.getThemeComboOf(InstallFrameCustomSettingsPanel.this).getSelectedString();

					InstallFrameCustomSettingsPanel.updateThemeButtons(InstallFrameCustomSettingsPanel.this,
							selThemeName);

					// Saved theme: record it as base, clear the help pane, store its name and its
					// location in access-path form in the configurator, and notify the property
					// change manager.
					if (!selThemeName.equalsIgnoreCase(InstallPanelsDialog.unsavedThemeName)) {
						InstallFrameCustomSettingsPanel.setBaseTheme(InstallFrameCustomSettingsPanel.this,
								selThemeName);
						InstallFrameCustomSettingsPanel.getHelpPane(InstallFrameCustomSettingsPanel.this).setText("");

						InstallFrameCustomSettingsPanel.this.installer.getInstallFrameConfigurator()
								.setIaCurrentThemeName(selThemeName);
						final String themePath = ZGPathManager.getInstance().getSubstitutedFilePath(
								(String) InstallFrameCustomSettingsPanel
										.getThemeLocations(InstallFrameCustomSettingsPanel.this).get(selThemeName));

						InstallFrameCustomSettingsPanel.this.installer.getInstallFrameConfigurator()
								.setIaCurrentThemeLocation(ZGPathManager.getInstance().createPathBasedOnAccessPath(themePath));

						InstallFrameCustomSettingsPanel.firePropertyChangeOf(InstallFrameCustomSettingsPanel.this,
								InstallFrameCustomSettingsPanel.this.installer, null, null, null);
						// Loading runs later on the event queue. It unmarshals the theme into the
						// installer, resets the area combo to its first item and, if a preview is
						// open, redraws it.
						if (InstallFrameCustomSettingsPanel.getThemeLocations(InstallFrameCustomSettingsPanel.this)
								.containsKey(selThemeName)
								&& InstallFrameCustomSettingsPanel
										.getThemeLocations(InstallFrameCustomSettingsPanel.this)
										.get(selThemeName) != null) {
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									Unmarshal_IAThemeConfig.doUnmarshal(themePath,
											InstallFrameCustomSettingsPanel.this.installer);
									InstallFrameCustomSettingsPanel
											.getInstallerCombo(InstallFrameCustomSettingsPanel.this)
											.setSelectedIndex(0);

									if (InstallPanelsDialog.previewActive) {
										InstallFrameCustomSettingsPanel.this.refreshPreview();
									}
								}
							});

						}

					} else {
						// Unsaved theme has an empty location. The first time it is selected, its
						// base theme is recorded and the configurator's current data is marshalled
						// into a new snapshot stored under the unsaved name.
						InstallFrameCustomSettingsPanel.this.installer.getInstallFrameConfigurator()
								.setIaCurrentThemeName(selThemeName);
						InstallFrameCustomSettingsPanel.this.installer.getInstallFrameConfigurator()
								.setIaCurrentThemeLocation("");
						if (InstallPanelsDialog.unsavedThemeConfigs
								.get(InstallPanelsDialog.unsavedThemeName) == null) {
							InstallFrameCustomSettingsPanel.this.installer.getInstallFrameConfigurator()
									.setBaseThemeOfUnsavedTheme(
											InstallFrameCustomSettingsPanel.getBaseTheme(InstallFrameCustomSettingsPanel.this));
							ObjectFactory objectFactory = new ObjectFactory();
							IAThemeConfigurationType iaThemeConfigurationType = objectFactory
									.createIAThemeConfigurationType();
							Marshal_IAThemeConfig.addDataOfIFC(InstallFrameCustomSettingsPanel.this.installer, null,
									objectFactory, iaThemeConfigurationType);

							InstallPanelsDialog.unsavedThemeConfigs.put(
									InstallPanelsDialog.unsavedThemeName,
									iaThemeConfigurationType);
						} else {
							// Later selections apply the stored snapshot to the installer, re-set
							// the area combo's current index, and redraw any open preview.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									IAThemeConfigurationType iaThemeConfigurationType = InstallPanelsDialog.unsavedThemeConfigs
											.get(InstallPanelsDialog.unsavedThemeName);

									Unmarshal_IAThemeConfig.updateTableValues(null,
											InstallFrameCustomSettingsPanel.this.installer, iaThemeConfigurationType);

									InstallFrameCustomSettingsPanel
											.getInstallerCombo(InstallFrameCustomSettingsPanel.this)
											.setSelectedIndex(InstallFrameCustomSettingsPanel
													.getInstallerCombo(InstallFrameCustomSettingsPanel.this)
													.getSelectedIndex());

									if (InstallPanelsDialog.previewActive) {
										InstallFrameCustomSettingsPanel.this.refreshPreview();
									}
								}
							});
						}
					}
				}
			}
		};
	}

	/**
	 * defaultTheme: no save or delete. Unsaved theme: save only. Any other theme: delete only.
	 */
	private void updateThemeButtons(String selThemeName) {
		if (selThemeName.equals("defaultTheme")) {
			this.saveButton.setEnabled(false);
			this.deleteButton.setEnabled(false);
		} else if (selThemeName.equals(InstallPanelsDialog.unsavedThemeName)) {
			this.saveButton.setEnabled(true);
			this.deleteButton.setEnabled(false);
		} else {
			this.saveButton.setEnabled(false);
			this.deleteButton.setEnabled(true);
		}
	}

	/**
	 * Each call makes a new scroll pane holding the table. Its viewport is as tall as the table's
	 * preferred height, and the help viewport is 100 high at the same width.
	 */
	private void showTableInScroll(PropertyTable table) {
		this.topScroll = new DesignerScrollPane(20, 31);

		this.topScroll.add(table);
		this.splitPane.setTopComponent(this.topScroll);
		this.splitPane.setBottomComponent(this.helpPane);

		this.topScroll.getViewport()
				.setPreferredSize(new Dimension(this.topScroll.getViewport().getPreferredSize().width, table
						.getPreferredSize().height));

		this.helpPane.getViewport()
				.setPreferredSize(new Dimension(this.topScroll.getViewport().getPreferredSize().width, 100));

		this.topScroll.validate();
		this.ownerDialog.revalidate();
		this.ownerDialog.repaint();
	}

	/**
	 * Each model gets the table built from its own property group so it can refresh it later.
	 */
	private void showStepTable(DesignerDialog parent) {
		InstallerStepsSettings model = new InstallerStepsSettings(this.installer, parent, this);
		this.finalTable = createPanelTable(model.getPropertyGroup());
		model.setTable(this.finalTable);
	}

	private void showActionTable(DesignerDialog parent) {
		InnerFrameSettings model = new InnerFrameSettings(this.installer, parent, this);
		this.stepTable = createPanelTable(model.getPropertyGroup());
		model.setTable(this.stepTable);
	}

	private void showFinalTable(Container parent) {
		OuterFrameSettings model = new OuterFrameSettings(this.installer, this.ownerDialog, this);
		this.labelTable = createPanelTable(model.getPropertyGroup());
		model.setTable(this.labelTable);
	}

	/**
	 * Save runs importTheme, which saves the current settings under a name. Import reads a chosen
	 * .ia_theme file into the combo and locations map. Delete asks for confirmation before
	 * removing a theme.
	 */
	private void createActionListener() {
		this.buttonListener = new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (ae.getSource() == InstallFrameCustomSettingsPanel
						.getSaveButton(InstallFrameCustomSettingsPanel.this)) {
					InstallFrameCustomSettingsPanel.importThemeOf(InstallFrameCustomSettingsPanel.this);
				} else if (ae.getSource() == InstallFrameCustomSettingsPanel
						.getImportButton(InstallFrameCustomSettingsPanel.this)) {
					String filePath = InstallFrameCustomSettingsPanel
							.chooseThemeFileOf(InstallFrameCustomSettingsPanel.this);
					if (filePath != null) {
						Unmarshal_IAThemeConfig.importIAThemeConfig(
								InstallFrameCustomSettingsPanel.getThemeComboOf(InstallFrameCustomSettingsPanel.this),
								InstallFrameCustomSettingsPanel.getThemeLocations(InstallFrameCustomSettingsPanel.this),
								filePath, InstallFrameCustomSettingsPanel.this.installer);
					}
				} else if (ae.getSource() == InstallFrameCustomSettingsPanel
						.getDeleteButton(InstallFrameCustomSettingsPanel.this)) {
					final iStandardDialog dialog = DialogFactory.createStandardDialog(
							GuiUtil.getFrame(InstallFrameCustomSettingsPanel.getDialog(InstallFrameCustomSettingsPanel.this)),
							IAResourceBundle.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.deleteTheme"),
							IAResourceBundle.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.deleteSelectedTheme"),
							IAResourceBundle.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.doYouWantToDeleteTheme"),
							0);
					dialog.setDefaultButtonLabel(
							IAResourceBundle.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.yes"));
					dialog.setCancelButtonLabel(
							IAResourceBundle.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.no"));
					dialog.setCancelButtonVisible(true);
					dialog.setModal(true);
					dialog.setVisible(true);
					// Button 1 is the Yes button. When the deleted theme is the base of the listed
					// unsaved theme, the unsaved entry, its snapshot and its base are cleared
					// first. Then the theme leaves the combo and the map, and its folder is
					// deleted.
					if (dialog.getLastButtonPressed() == 1) {
						String selItem = InstallFrameCustomSettingsPanel
								.getThemeComboOf(InstallFrameCustomSettingsPanel.this).getSelectedString();
						DefaultComboBoxModel model = (DefaultComboBoxModel) InstallFrameCustomSettingsPanel
								.getThemeComboOf(InstallFrameCustomSettingsPanel.this).getModel();
						if ((InstallFrameCustomSettingsPanel.this.installer
								.getInstallFrameConfigurator().getBaseThemeOfUnsavedTheme().equalsIgnoreCase(selItem))
								&& (model.getIndexOf(InstallPanelsDialog.unsavedThemeName) != -1)) {
							model.removeElement(InstallPanelsDialog.unsavedThemeName);
							InstallPanelsDialog.unsavedThemeConfigs.put(
									InstallPanelsDialog.unsavedThemeName, null);
							InstallFrameCustomSettingsPanel.this.installer.getInstallFrameConfigurator()
									.setBaseThemeOfUnsavedTheme("");
						}
						if (model.getIndexOf(selItem) != -1) {
							model.removeElement(selItem);
							InstallFrameCustomSettingsPanel.getThemeLocations(InstallFrameCustomSettingsPanel.this)
									.remove(selItem);
							Marshal_IAThemeConfig.deleteFileOrDirectory(new File(
									Unmarshal_IAThemeConfig.IA_THEMES_LOCATION +
											File.separator + selItem));
						}
					}
				}
			}
		};
	}

	/**
	 * Asks for a name through the modal save dialog, which fills slot 1 of the array, and does
	 * nothing if no name came back. A name matching an existing entry in the themes folder,
	 * ignoring case, needs confirmation. Yes saves over it; No opens the dialog again through
	 * recursion.
	 */
	private void importTheme() {
		String[] saveIAThemePath = new String[2];
		saveIAThemePath[0] = Unmarshal_IAThemeConfig.IA_THEMES_LOCATION;
		showSaveDialog(saveIAThemePath);
		if ((saveIAThemePath[1] != null) && (!"".equals(saveIAThemePath[1]))) {
			File themeFolder = new File(saveIAThemePath[0]);
			boolean themeExists = false;
			if (themeFolder.exists()) {
				String[] fileList = themeFolder.list();
				for (String file : fileList) {
					if (file.equalsIgnoreCase(saveIAThemePath[1])) {
						themeExists = true;
						break;
					}
				}
			}
			if (themeExists) {
				iStandardDialog dialog = DialogFactory.createStandardDialog(
						GuiUtil.getFrame(this.ownerDialog),
						IAResourceBundle.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.override"),
						IAResourceBundle.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.themeAlreadyExists"),
						IAResourceBundle.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.doYouWantToOverride"),
						0);
				dialog.setDefaultButtonLabel(
						IAResourceBundle.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.yes"));
				dialog.setCancelButtonLabel(
						IAResourceBundle.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.no"));
				dialog.setCancelButtonVisible(true);
				dialog.setModal(true);
				dialog.setVisible(true);
				if (dialog.getLastButtonPressed() == 1) {
					saveTheme(saveIAThemePath);
				} else {
					importTheme();
				}
			} else {
				saveTheme(saveIAThemePath);
			}
		}
	}

	/**
	 * Writes the theme through Marshal_IAThemeConfig using the folder and name in the array. It
	 * adds the name to the combo if new, records its contents folder, selects it, and drops the
	 * unsaved theme and its snapshot. JAXB failures are only printed.
	 */
	private void saveTheme(String[] saveIAThemePath) {
		this.themeCombo.getSelectedString();
		try {
			Marshal_IAThemeConfig.saveIATheme(this.installer, saveIAThemePath);
			DefaultComboBoxModel model = (DefaultComboBoxModel) this.themeCombo.getModel();
			if (model.getIndexOf(saveIAThemePath[1]) == -1) {
				int indexToInsert = 0;
				int size = model.getSize();
				// keep the theme list sorted: find the first entry greater than the new name
				for (indexToInsert = 0; (indexToInsert < size)
						&& ((Comparable) model.getElementAt(indexToInsert)).compareTo(saveIAThemePath[1]) <= 0; indexToInsert++) {
				}

				// Insertion point is the first entry greater than the name; with "alpha","gamma"
				// and new "beta", the loop stops at 1.
				model.insertElementAt(saveIAThemePath[1], indexToInsert);
			}

			// Contents path is <themes>/<name>/<name>_contents/, the layout populateThemeCombo
			// expects.
			this.themeLocations.put(saveIAThemePath[1], new StringBuilder().append(saveIAThemePath[0])
					.append(File.separator).append(saveIAThemePath[1]).append(File.separator).append(saveIAThemePath[1])
					.append(this.contentsSuffix).append(File.separator).toString());
			this.themeCombo.selectItem(saveIAThemePath[1]);
			this.installer.getInstallFrameConfigurator().setBaseThemeOfUnsavedTheme("");
			if (model.getIndexOf(InstallPanelsDialog.unsavedThemeName) != -1) {
				model.removeElement(InstallPanelsDialog.unsavedThemeName);
				InstallPanelsDialog.unsavedThemeConfigs.put(
						InstallPanelsDialog.unsavedThemeName, null);
			}
		} catch (JAXBException e) {
			System.err.println(new StringBuilder().append("Message=").append((e.getLinkedException() != null ? e.getLinkedException() : e).getMessage())
					.append("\n\n").toString());
		}
	}

	/**
	 * Builds the modal name prompt and blocks in show() until it is disposed. Save writes the
	 * accepted name into slot 1 of the array; Cancel, Escape or closing leaves it unset. Dialog
	 * width depends on the platform.
	 */
	private void showSaveDialog(final String[] saveIAThemePath) {
		this.saveDialog = new DesignerDialog(GuiUtil.getFrame(this.ownerDialog),
				IAResourceBundle.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.saveTheme"), true);
		if (ZGUtil.WIN32) {
			this.saveDialog.setSize(315, 180);
		} else if ((ZGUtil.MACOS) || (ZGUtil.MACOSX)) {
			this.saveDialog.setSize(410, 180);
		} else {
			this.saveDialog.setSize(430, 200);
		}
		this.saveDialog.setFont(DesignerFonts.DIALOG_FONT);
		this.saveDialog.setResizable(false);
		this.saveDialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				InstallFrameCustomSettingsPanel.getSaveDialog(InstallFrameCustomSettingsPanel.this).dispose();
			}
		});
		GuiUtil.centerWindow(this.saveDialog);

		GridBagPanel panel = new GridBagPanel();
		String saveString = IAResourceBundle
				.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.saveDescription");
		// The message lists the themes folder in access-path form.
		DesignerLabel saveDirectory = new DesignerLabel(new StringBuilder().append("<HTML><body>")
				.append(saveString).append(" <br/>\"")
				.append(ZGPathManager.getInstance()
						.createPathBasedOnAccessPath(Unmarshal_IAThemeConfig.IA_THEMES_LOCATION))
				.append("\"</body></HTML>").toString());
		DesignerLabel descString = new DesignerLabel(IAResourceBundle
				.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.enterThemeName"));
		descString.setFont(DesignerFonts.DIALOG_FONT);
		final JFormattedTextField themeNameField = new JFormattedTextField();
		themeNameField.setEditable(true);
		// Spaces reserve room for validation messages.
		final DesignerLabel labelValue = new DesignerLabel("       ");
		labelValue.setForeground(DesignerColors.getErrorColor());
		final DesignerButton saveButton = new DesignerButton(
				IAResourceBundle.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.save"));

		final DesignerButton cancelButton = new DesignerButton(
				IAResourceBundle.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.cancel"));

		wireSaveDialog(saveIAThemePath, themeNameField, labelValue, saveButton, cancelButton);

		layoutSaveDialog(panel, saveDirectory, descString, themeNameField, labelValue, saveButton, cancelButton);

		this.saveDialog.setContentPane(panel);
		this.saveDialog.setCloseOnEscape(true);
		this.saveDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		this.saveDialog.show();
	}

	/**
	 * Four rows: folder message across three columns; prompt and name field; Save and Cancel;
	 * validation message across three columns.
	 */
	private void layoutSaveDialog(GridBagPanel panel, DesignerLabel saveDirectory, DesignerLabel descString,
			final JFormattedTextField themeNameField, DesignerLabel labelValue, final DesignerButton saveButton,
			DesignerButton cancelButton) {
		int row = 0;
		panel.add(saveDirectory, 0, row, 3, 1, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 30, 5), GridBagConstraints.WEST, 1.0D, 0.0D);

		row++;
		panel.add(descString, 0, row, 1, 1, GridBagConstraints.NONE, new Insets(0, 10, 10, 10), GridBagConstraints.WEST, 0.0D, 0.0D);
		panel.add(themeNameField, 1, row, 2, 1, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 10, 10), GridBagConstraints.WEST, 1.0D, 0.0D);

		row++;
		panel.add(saveButton, 1, row, 1, 1, GridBagConstraints.NONE, new Insets(5, 30, 0, 5), GridBagConstraints.EAST, 0.0D, 0.0D);

		panel.add(cancelButton, 2, row, 1, 1, GridBagConstraints.NONE, new Insets(5, 20, 0, 5), GridBagConstraints.CENTER, 0.0D, 0.0D);

		row++;
		panel.add(labelValue, 0, row, 3, 1, GridBagConstraints.NONE, new Insets(10, 10, 10, 5), GridBagConstraints.WEST, 0.0D, 0.0D);
	}

	private void wireSaveDialog(final String[] saveIAThemePath, final JFormattedTextField themeNameField,
			final DesignerLabel labelValue, final DesignerButton saveButton, DesignerButton cancelButton) {
		// Validation runs first and may clear the field, so an invalid name reads back as empty
		// and nothing is saved. A valid name is lowercased and loses any ".ia_theme" suffix, e.g.
		// "Blue.IA_THEME" becomes "blue". Names equal to the unsaved theme or defaultTheme are
		// refused with a message.
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				validateName(themeNameField);

				String enteredName = themeNameField.getText().trim();
				if ((enteredName != null) && (!"".equals(enteredName))) {
					String newName = enteredName.toLowerCase();
					if (newName.endsWith(".ia_theme")) {
						newName = newName.substring(0, newName.indexOf(".ia_theme"));
					}
					String unsavedThemeName = InstallPanelsDialog.unsavedThemeName;
					if ((newName.equalsIgnoreCase(unsavedThemeName))
							|| (newName.equalsIgnoreCase(unsavedThemeName + ".ia_theme"))) {
						labelValue.setText(IAResourceBundle.getValue(
								"Designer.Customizer.InstallFrameCustomSettingsPanel.cannotProvideUnsaved"));

					} else if ((newName.equalsIgnoreCase("defaultTheme")) ||
							(newName.equalsIgnoreCase("defaultTheme.ia_theme")))
						labelValue.setText(
								IAResourceBundle.getValue(
										"Designer.Customizer.InstallFrameCustomSettingsPanel.cannotModifyDefault"));

					else {
						saveIAThemePath[1] = newName;
						InstallFrameCustomSettingsPanel.getSaveDialog(InstallFrameCustomSettingsPanel.this).dispose();
					}
				}
			}

			// Shows the allowed-character hint, or the blank message for an empty name. Clears the
			// field if the name has a backslash or fails the pattern, e.g. "my:theme".
			private void validateName(JFormattedTextField themeNameField) {
				String labelString = IAResourceBundle
						.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.themeNamePattern")
						+ " /\\:*?\"<>|";
				labelValue.setText(labelString);
				String theme = themeNameField.getText().trim();
				if (theme.contains(InstallFrameCustomSettingsPanel.getBackslash(InstallFrameCustomSettingsPanel.this))) {
					themeNameField.setText("");
				} else if ("".equals(theme)) {
					labelValue.setText(
							IAResourceBundle.getValue(
									"Designer.Customizer.InstallFrameCustomSettingsPanel.cannotBeBlank"));
				}

				Pattern pattern = Pattern.compile(new String(
						InstallFrameCustomSettingsPanel.getThemeNamePattern(InstallFrameCustomSettingsPanel.this)));
				Matcher matcher = pattern.matcher(theme);
				if (!matcher.matches())
					themeNameField.setText("");
			}
		});
		// Enter in the name field clicks Save.
		themeNameField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "saveAction");

		AbstractAction saveAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				saveButton.doClick();
			}
		};
		themeNameField.getActionMap().put("saveAction", saveAction);

		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				InstallFrameCustomSettingsPanel.getSaveDialog(InstallFrameCustomSettingsPanel.this).dispose();
			}
		});
	}

	/**
	 * Opens a file chooser limited to folders and files ending in .ia_theme (any case) and returns
	 * the chosen absolute path. Cancel returns null. The suffix check on the result is
	 * case-sensitive, so a name ending ".IA_THEME" also returns null.
	 */
	private String chooseThemeFile() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(
				IAResourceBundle.getValue("Designer.Customizer.InstallFrameCustomSettingsPanel.importIaConfig"));
		final String description = this.baseThemeName;
		chooser.setAcceptAllFileFilterUsed(false);

		FileFilter iaFilter = new FileFilter() {
			@Override
			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				}
				if (f.getName().toLowerCase().endsWith(".ia_theme")) {
					return true;
				}
				return false;
			}

			@Override
			public String getDescription() {
				// Produces "IATheme (*.ia_theme)" from baseThemeName.
				StringBuffer buf = new StringBuffer();
				if (description != null) {
					buf.append(description);
					buf.append(" (*");
					buf.append(".ia_theme");
					buf.append(")");
				}
				return buf.toString();
			}
		};
		chooser.addChoosableFileFilter(iaFilter);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setFileFilter(chooser.getChoosableFileFilters()[0]);

		int returnVal = chooser.showOpenDialog(this);
		File returnFile = null;

		if (returnVal == JFileChooser.CANCEL_OPTION) {
			if (DebugSettings.isDebugEnabled()) {
				System.err.println("InstallFrameCustomSettingsPanel::showImportDialog()- user hit cancel");
			}

			return null;
		}

		returnFile = chooser.getSelectedFile();
		if (!returnFile.getAbsolutePath().endsWith(".ia_theme")) {
			if (DebugSettings.isDebugEnabled()) {
				System.err.println("InstallFrameCustomSettingsPanel::showImportDialog()- wrong file extension");
			}

			return null;
		}

		return returnFile.getAbsolutePath();
	}

	/**
	 * Removing the title-bar mouse listeners leaves the preview frame without the title-bar mouse
	 * actions they handled.
	 */
	private void removeNorthMouseListeners(JInternalFrame frame) {
		if ((frame != null) && (((BasicInternalFrameUI) frame.getUI()) != null)
				&& (((BasicInternalFrameUI) frame.getUI()).getNorthPane() != null)) {
			for (MouseListener ml : ((BasicInternalFrameUI) frame.getUI()).getNorthPane().getMouseListeners())
				((BasicInternalFrameUI) frame.getUI()).getNorthPane().removeMouseListener(ml);
		}
	}

	/**
	 * Forwards a change event to the installer's property change manager and prints a message when
	 * there is no installer or manager. A null source sends nothing.
	 */
	private void firePropertyChange(Object object, String property, Object oldValue, Object newValue) {
		if (object == null) {
			return;
		}
		PropertyChangeManager pcm;
		Installer parentInstaller = this.installer;
		if (parentInstaller != null) {
			pcm = (PropertyChangeManager) parentInstaller.getPropertyChangeManager();
			if (pcm != null) {
				pcm.propertyChange(new PropertyChangeEvent(object, property, oldValue, newValue));
			} else {
				System.err.println(new StringBuilder().append("InstallFrameCustomSettingsPanel.propertyChange: The Object: ")
						.append(object).toString());
				System.err.println(new StringBuilder().append("    contained an Installer: ").append(parentInstaller)
						.toString());
				System.err.println("    that did not possess a property change manager");
			}
		} else {
			System.err.println(new StringBuilder().append("InstallFrameCustomSettingsPanel.propertyChange: Object ")
					.append(object).append(" doesn't have a parent Installer").toString());
		}
	}

	public DesignerComboBox getThemeCombo() {
		return this.themeCombo;
	}

	public Installer getInstaller() {
		return this.installer;
	}

	/**
	 * When a property row is selected, shows its help page, or the no-data page when none is
	 * registered for the row name.
	 */
	private class ThemeTableListener implements PropertySelectionListener {
		public void selectionChanged(PropertyRow node) {
			String helpFilePath = null;
			helpFilePath = HelpSystemManager.getInstance().getPagePath(node.getName());

			if (helpFilePath == null) {
				helpFilePath = HelpSystemManager.getInstance().getNoDataFoundPath();
			}

			InstallFrameCustomSettingsPanel.showHelpPage(InstallFrameCustomSettingsPanel.this, helpFilePath);
		}
	}

	public static DesignerComboBox getInstallPanelCombo(InstallFrameCustomSettingsPanel settingsPanel) {
		return settingsPanel.panelCombo;
	}

	public static DesignerDialog getDialog(InstallFrameCustomSettingsPanel settingsPanel) {
		return settingsPanel.ownerDialog;
	}

	public static void showHelpPage(InstallFrameCustomSettingsPanel settingsPanel, String path) {
		settingsPanel.showHelpFile(path);
	}

	public static DesignerComboBox getInstallerCombo(InstallFrameCustomSettingsPanel settingsPanel) {
		return settingsPanel.installerCombo;
	}

	/**
	 * Returns the outer-frame label; comboListener matches it to build the OuterFrameSettings
	 * table.
	 */
	public static String getInstallerAreaKey() {
		return outerFrameLabel;
	}

	public static void showFinalPanel(InstallFrameCustomSettingsPanel settingsPanel, Container installerPanel) {
		settingsPanel.showFinalTable(installerPanel);
	}

	/**
	 * Returns the table built by the outer-frame branch.
	 */
	public static PropertyTable getInstallTable(InstallFrameCustomSettingsPanel settingsPanel) {
		return settingsPanel.labelTable;
	}

	public static void showTable(InstallFrameCustomSettingsPanel settingsPanel, PropertyTable table) {
		settingsPanel.showTableInScroll(table);
	}

	public static String getInstallerFrameLabel() {
		return innerFrameLabel;
	}

	public static void showActionTable(InstallFrameCustomSettingsPanel settingsPanel, DesignerDialog installerPanel) {
		settingsPanel.showActionTable(installerPanel);
	}

	/**
	 * Returns the table built by the inner-frame branch.
	 */
	public static PropertyTable getUninstallTable(InstallFrameCustomSettingsPanel settingsPanel) {
		return settingsPanel.stepTable;
	}

	public static String getInstallerStepsLabel() {
		return installerStepsLabel;
	}

	public static void showStepTable(InstallFrameCustomSettingsPanel settingsPanel, DesignerDialog installerPanel) {
		settingsPanel.showStepTable(installerPanel);
	}

	/**
	 * Returns the table built by the installer-steps branch.
	 */
	public static PropertyTable getFinalTable(InstallFrameCustomSettingsPanel settingsPanel) {
		return settingsPanel.finalTable;
	}

	public static DesignerComboBox getThemeComboOf(InstallFrameCustomSettingsPanel settingsPanel) {
		return settingsPanel.themeCombo;
	}

	public static void updateThemeButtons(InstallFrameCustomSettingsPanel settingsPanel, String selThemeName) {
		settingsPanel.updateThemeButtons(selThemeName);
	}

	/**
	 * Stores the base theme and returns the same name.
	 */
	public static String setBaseTheme(InstallFrameCustomSettingsPanel settingsPanel, String selItem) {
		settingsPanel.currentBaseTheme = selItem;
		return selItem;
	}

	public static HtmlHelpPane getHelpPane(InstallFrameCustomSettingsPanel settingsPanel) {
		return settingsPanel.helpPane;
	}

	public static Map getThemeLocations(InstallFrameCustomSettingsPanel settingsPanel) {
		return settingsPanel.themeLocations;
	}

	/**
	 * Passes the source and the three values to firePropertyChange as property name, old value and
	 * new value.
	 */
	public static void firePropertyChangeOf(InstallFrameCustomSettingsPanel settingsPanel, Object source, String x,
			Object y, Object z) {
		settingsPanel.firePropertyChange(source, x, y, z);
	}

	public static String getBaseTheme(InstallFrameCustomSettingsPanel settingsPanel) {
		return settingsPanel.currentBaseTheme;
	}

	public static DesignerButton getSaveButton(InstallFrameCustomSettingsPanel settingsPanel) {
		return settingsPanel.saveButton;
	}

	/**
	 * Runs the save-under-a-name flow for the Save button.
	 */
	public static void importThemeOf(InstallFrameCustomSettingsPanel settingsPanel) {
		settingsPanel.importTheme();
	}

	public static DesignerButton getImportButton(InstallFrameCustomSettingsPanel settingsPanel) {
		return settingsPanel.importButton;
	}

	public static String chooseThemeFileOf(InstallFrameCustomSettingsPanel settingsPanel) {
		return settingsPanel.chooseThemeFile();
	}

	public static DesignerButton getDeleteButton(InstallFrameCustomSettingsPanel settingsPanel) {
		return settingsPanel.deleteButton;
	}

	public static DesignerDialog getSaveDialog(InstallFrameCustomSettingsPanel settingsPanel) {
		return settingsPanel.saveDialog;
	}

	public static CharSequence getBackslash(InstallFrameCustomSettingsPanel settingsPanel) {
		return settingsPanel.backslash;
	}

	public static String getThemeNamePattern(InstallFrameCustomSettingsPanel settingsPanel) {
		return settingsPanel.themeNamePattern;
	}
}
