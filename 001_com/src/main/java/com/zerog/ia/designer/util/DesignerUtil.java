/*
 * Static helpers for the installer designer that build new projects, either from built-in defaults
 * or from an unpacked template, and that convert or migrate projects after loading. A new project
 * goes through newEmptyInstaller, the default build settings, project info, disabled maintenance
 * mode, the default feature and component tree with its uninstall and install panels, then labels
 * and log settings, in that order, because later steps read what earlier ones set. The conversion
 * helpers regroup install pieces under generated components keyed by their feature sets. The
 * maybe* routines ask the user before rewriting outdated settings; in console mode they convert
 * and write a note to standard error instead. Shared static state includes the log path, the
 * allocated-id list, lazily built file-name filters and the TAdvanced maintenance flags, and
 * further helpers handle shutdown, file-type checks and launching an external analysis tool.
 */
package com.zerog.ia.designer.util;

import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.registry.Product;
import com.zerog.ia.api.pub.registry.ProductRegistryService;
import com.zerog.ia.api.pub.registry.SoftwareObjectSearchCriteria;
import com.zerog.ia.designer.build.ApplianceBuildConfiguration;
import com.zerog.ia.designer.build.BuildConfiguration;
import com.zerog.ia.designer.build.BuildDistribution;
import com.zerog.ia.designer.build.BuildSettings;
import com.zerog.ia.designer.build.DockerContainerBuildConfiguration;
import com.zerog.ia.designer.customizers.TAdvanced;
import com.zerog.ia.designer.update.UpdateFacade;
import com.zerog.ia.installer.Billboard;
import com.zerog.ia.installer.DynamicMergeModule;
import com.zerog.ia.installer.InstallBundle;
import com.zerog.ia.installer.InstallComponent;
import com.zerog.ia.installer.InstallPiece;
import com.zerog.ia.installer.InstallSet;
import com.zerog.ia.installer.Installer;
import com.zerog.ia.installer.MaintModeConfiguration;
import com.zerog.ia.installer.Project;
import com.zerog.ia.installer.Tag;
import com.zerog.ia.installer.VMComponent;
import com.zerog.ia.installer.actions.ActionGroup;
import com.zerog.ia.installer.actions.AllOrFeaturesActionConsole;
import com.zerog.ia.installer.actions.ChooseInstallSetAction;
import com.zerog.ia.installer.actions.ChooseInstallSetActionConsole;
import com.zerog.ia.installer.actions.Comment;
import com.zerog.ia.installer.actions.CreateShortcut;
import com.zerog.ia.installer.actions.CustomizeBundles;
import com.zerog.ia.installer.actions.CustomizeBundlesConsole;
import com.zerog.ia.installer.actions.InstallCompleteAction;
import com.zerog.ia.installer.actions.InstallDirAction;
import com.zerog.ia.installer.actions.InstallDirCont;
import com.zerog.ia.installer.actions.InstallDirectory;
import com.zerog.ia.installer.actions.InstallFailedAction;
import com.zerog.ia.installer.actions.InstallFinishAction;
import com.zerog.ia.installer.actions.InstallPanelAction;
import com.zerog.ia.installer.actions.InstallSummary;
import com.zerog.ia.installer.actions.InstallUninstaller;
import com.zerog.ia.installer.actions.IntroAction;
import com.zerog.ia.installer.actions.IntroActionAddFeature;
import com.zerog.ia.installer.actions.IntroActionAddFeatureConsole;
import com.zerog.ia.installer.actions.IntroActionRemoveFeature;
import com.zerog.ia.installer.actions.IntroActionRemoveFeatureConsole;
import com.zerog.ia.installer.actions.IntroActionRepairFeature;
import com.zerog.ia.installer.actions.IntroActionRepairFeatureConsole;
import com.zerog.ia.installer.actions.RebootAction;
import com.zerog.ia.installer.actions.ShortcutLocAction;
import com.zerog.ia.installer.actions.Subinstaller;
import com.zerog.ia.installer.actions.UninstallAllOrFeaturesAction;
import com.zerog.ia.installer.actions.UninstallCompleteAction;
import com.zerog.ia.installer.actions.UninstallCompleteActionConsole;
import com.zerog.ia.installer.actions.UninstallIntroAction;
import com.zerog.ia.installer.actions.UninstallIntroActionConsole;
import com.zerog.ia.installer.rules.RunningModeChk;
import com.zerog.ia.installer.uninstall.UninstallCategoryFactory;
import com.zerog.ia.installer.util.IAStatement;
import com.zerog.ia.installer.util.Preferences;
import com.zerog.ia.installer.util.ZGPathManager;
import com.zerog.ia.installer.util.magicfolders.MagicFolder;
import com.zerog.ia.script.NameManager;
import com.zerog.registry.UUID;
import com.zerog.util.IAResourceBundle;
import com.zerog.util.ZGUtil;

import java.awt.Desktop;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

import unnamed.ProjectBuilder;
import unnamed.DesignerFrame;
import unnamed.ShutdownTasks;
import unnamed.InstallLabels;
import unnamed.TemplateUnpacker;
import unnamed.TemplateInstallTree;
import unnamed.StartupFrame;
import unnamed.TemplateSource;
import unnamed.EditionFeatures;
import unnamed.ProjectWriter;
import unnamed.RegistryLocation;
import unnamed.FrameSupport;
import unnamed.AlertDialog;

public class DesignerUtil {

    private RunningModeChk runningModeCheck = null;
    /**
     * Static list shared by the whole process; setInstallerDefaultBuildSettings replaces it with a
     * fresh empty list before it generates the default appliance and container configurations.
     */
    public static List allocatedIds = new ArrayList();

/**
 * Localized text loaded once when the class is initialized; maybeConvert50InstallCompletePanels
 * shows it as the body of its confirmation dialog.
 */
public static final String WARNING_ABOUT_CONVERTING_TO_IN_USE = IAResourceBundle.getValue("Designer.Util.DesignerUtil.conversionMessage");
/**
 * Holds the last log path computed by setLogSettings; it is shared by all installers in the
 * process and is overwritten on each call.
 */
public static String logPath = "";

// Filename filters, created on first use
private static FilenameFilter imageFilter = null;
private static FilenameFilter gifFilter = null;
private static FilenameFilter iconsFilter = null;
private static FilenameFilter codeArchiveFilter = null;

/**
    Checks whether the link name contains "shortcut", "alias" or "link".
    If so, it replaces that part with $SHORTCUT_NAME$
**/
public static String replacePlatformShortcutNameWithVar(String linkName) {
    // The words are tried in this order and the first one found wins, so only that word's first
    // occurrence is replaced; the search ignores case but the rest of the original text keeps its
    // case. For example "My Shortcut" gives index 3 and length 8, producing "My $SHORTCUT_NAME$",
    // while "Alias to Link" matches "alias" at 0 and becomes "$SHORTCUT_NAME$ to Link".
    String[] tests = {"shortcut", "alias", "link"};
    int index = -1;
    int testlength = 0;
    for (int i=0; i<tests.length; i++) {
        index = linkName.toLowerCase().indexOf(tests[i]);
        if (index != -1) {
            testlength = tests[i].length();
            break;
        }
    }

    // With no match the input comes back unchanged.
    if (index != -1) {
        String newLinkName = linkName.substring(0, index)+"$SHORTCUT_NAME$"+linkName.substring(index+testlength);
        linkName = newLinkName;
    }
    return linkName;
}

/**
 * Delegates label generation to InstallLabels; installerNewInstaller calls it only after the
 * default panels have been added.
 */
public static void autoPopulateInstallLabelsVector(Installer installer) {
    InstallLabels.autoPopulate(installer);
}
   /**
     * returns the label number of the closest InstallPanelAction.  Could be 0.
     */
public static int getLabelIndexOfNearestInstallPanel(Installer installer, InstallPanelAction currentPanel) {
   // The panel is looked for in the pre-install list first and in the post-install list only if it
   // is absent there; if it is in neither, startingIndex stays -1, the backward scan does nothing
   // and the forward scan starts at 0, taking the first panel of the post-install list.
   Vector searchPanels = installer.getPreInstallActions();
   int startingIndex = searchPanels.indexOf(currentPanel);
   if (startingIndex == -1) {
      searchPanels = installer.getPostInstallActions();
      startingIndex = searchPanels.indexOf(currentPanel);
   }
   int labelNumber = -1;
   // Keeps overwriting while walking up to the current panel, so it ends with the label of the
   // closest panel before it.
   for (int j=0; j<startingIndex; j++)
   {
      if (searchPanels.elementAt(j) instanceof InstallPanelAction)
      {
         labelNumber = ((InstallPanelAction)searchPanels.elementAt(j)).getLabelIndex();
      }
   }
   // Runs only when no earlier panel was found, and stops at the first panel after the current
   // one.
   for (int j=startingIndex+1; labelNumber == -1 && j<searchPanels.size(); j++)
   {
      if (searchPanels.elementAt(j) instanceof InstallPanelAction)
      {
         labelNumber = ((InstallPanelAction)searchPanels.elementAt(j)).getLabelIndex();
      }
   }
   // Clamps into the label list: no panel at all gives 0, and a label index past the end is cut to
   // the last label, so index 5 with three labels becomes 2.
   if (labelNumber < 0)
   {
      labelNumber = 0;
   }
   else if (labelNumber > installer.getOrderedInstallLabels().size()-1) {
      labelNumber = installer.getOrderedInstallLabels().size()-1;
   }

   return labelNumber;
}

/**
  * Recursively places the given piece and its visual children under generated
  * components named after the bundles the pieces originally belonged to.
  * @param installer The installer to be converted.
  *
  */
public static void conversionHelper(Installer installer,Hashtable bundleHashtable,
                                    Hashtable componentHash, InstallPiece ip) {
   // An InstallUninstaller gets a special component with the short name "Uninstall_ZG-IA", the
   // name isSpecialIAUninstallComponent looks for, whose parents are every bundle of the flattened
   // bundle list; the recursion at the end runs only in the other branch, so this piece's children
   // are not converted here.
   if (ip instanceof InstallUninstaller) {
   //Create an InstallComponent for the Uninstaller that is assigned to the InstallUninstaller
      InstallComponent uninstallComponent = new InstallComponent();
      uninstallComponent.setComponentName(IAResourceBundle.getValue("Designer.Util.DesignerUtil.installAnywhereUninstallComponent"));
      uninstallComponent.setShortName("Uninstall_ZG-IA");
      uninstallComponent.setComment(IAResourceBundle.getValue("Designer.Util.DesignerUtil.installAnywhereUninstallComponentComment"));
      uninstallComponent.setKeyFile((InstallUninstaller) ip);
      Enumeration bundles = installer.getBundleListFlattened().elements();
      while (bundles.hasMoreElements()) {
         uninstallComponent.addInstallParent((InstallBundle) bundles.nextElement());
      }
   //Set the component as the install parent to the InstallUninstaller
      ip.addInstallParent(uninstallComponent);
   //Add the InstallComponent for the Uninstaller to the tree
      installer.addVisualChild(uninstallComponent);
   } else {
      // Pieces with bundle parents are grouped by the ordered list of those bundles: "C- " plus
      // their unique keys joined by ", " names the generated component in componentHash. Pieces
      // with the same parent list therefore share one component, while the same bundles listed in
      // a different order produce a different name.
      Enumeration e = ip.getInstallParents();
      if (e != null) {
         StringBuffer bundleName = new StringBuffer("C- ");
         boolean isFirst = true;
         while (e.hasMoreElements()) {
            InstallBundle nextBundle = (InstallBundle) e.nextElement();
            if (!isFirst) {
             bundleName.append(", ");
            }
            isFirst = false;
            String bundleShortName = nextBundle.getShortName();
            // bundleHashtable maps unique keys to bundles for the whole conversion. If the short
            // name is already bound to a different bundle, the keys "1_name", "2_name" and so on
            // are tried until one is free or already maps to this bundle, so two distinct bundles
            // both named "App" get "App" and "1_App".
            String key = bundleShortName;
            InstallBundle bundleUnderShortName = (InstallBundle) bundleHashtable.get(bundleShortName);
            int j=0;
            while (bundleUnderShortName != null && bundleUnderShortName != nextBundle) {
               key = (++j)+"_"+bundleShortName;
               bundleUnderShortName = (InstallBundle) bundleHashtable.get(key);
            }
            // The key is stored only when it is new; a key already bound to this bundle is reused
            // as it is.
            if (bundleUnderShortName == null ||
                bundleUnderShortName != nextBundle) {
               bundleHashtable.put(key, nextBundle);
            }
            bundleName.append(key);
         }
         // The first piece with this parent list creates the component; later pieces with the same
         // list find it here and only add it as a parent.
         InstallComponent newComponent = (InstallComponent) componentHash.get(bundleName.toString());
         if (newComponent == null ) {

            Enumeration parentEntries = ip.getInstallParents();
            // The comment is the localized conversion text followed by each parent's description
            // on a "-" line, with blank lines between them.
            StringBuffer parents = new StringBuffer(IAResourceBundle.getValue("Designer.Util.DesignerUtil.generatedProjectConversion")+"\n\n");
            isFirst = true;
            while (parentEntries.hasMoreElements()) {
               InstallBundle nextBundle = (InstallBundle) parentEntries.nextElement();
               if (!isFirst) {
                  parents.append("\n\n");
               }
               isFirst = false;
               parents.append("-");
               parents.append(nextBundle.getDescription());
            }

            newComponent = new InstallComponent();
            newComponent.setComponentName(bundleName.toString());
            newComponent.setComment(parents.toString());
            // The enumeration is fetched again because the first one was used up while building
            // the comment.
            parentEntries = ip.getInstallParents();
            while (parentEntries.hasMoreElements()) {
               newComponent.addInstallParent((InstallBundle) parentEntries.nextElement());
            }
         //add the new "bundle category" to Visual Children of the installer
            installer.addVisualChild(newComponent);
            componentHash.put(bundleName.toString(), newComponent);
         }
         // The piece keeps its bundle parents and gains the generated component as a further
         // install parent.
         ip.addInstallParent(newComponent);
      }
      else if (!((ip instanceof InstallDirectory)) ||
               (ip instanceof InstallDirectory && ((ip.getVisualChildren() == null) || !ip.getVisualChildren().hasMoreElements()))) {
         // Pieces with no bundle parents share one component named by the localized no-features
         // text; an InstallDirectory that still has visual children is not assigned, because the
         // recursion below assigns its children.
         StringBuffer noBundleParents = new StringBuffer(IAResourceBundle.getValue("Designer.Util.DesignerUtil.noFeaturesComponent"));
         InstallComponent newComponent = (InstallComponent) componentHash.get(noBundleParents.toString());
         if (newComponent == null ) {
            StringBuffer noParents = new StringBuffer(IAResourceBundle.getValue("Designer.Util.DesignerUtil.generatedProjectConversion"));
            newComponent = new InstallComponent();
            newComponent.setComponentName(noBundleParents.toString());
            newComponent.setComment(noParents.toString());
         //add the new "bundle category" to Visual Children of the installer
            installer.addVisualChild(newComponent);
            componentHash.put(noBundleParents.toString(), newComponent);
         }
         ip.addInstallParent(newComponent);
      }
     //Now, recurse on the children of this element
      Enumeration children = ip.getVisualChildren();
      if (children != null) {
         while (children.hasMoreElements()) {
            conversionHelper(installer, bundleHashtable, componentHash, (InstallPiece) children.nextElement());
         }
      }
   }
}


/**
 * Finds or creates the component whose feature set equals the features of ip's current component
 * with bundle added (shouldAdd true) or removed (false). Any installer component with the same
 * parents in any order matches; when removal leaves no features, the first component without
 * parents is used. A new component is added to the installer's visual tree. ip itself is not
 * reparented here.
 */
public static InstallComponent getInstallComponentForInstallPiece(InstallPiece ip,InstallPiece bundle, boolean shouldAdd, Installer installer) {
   Vector parents = null;
   Vector testParents = null;

   //the following vars are used with the new bundle
   boolean noParents = false;

   if (bundle instanceof InstallComponent) {
      // Passing a component where a bundle is expected only prints the current stack trace to
      // standard error; the method carries on.
      Thread.dumpStack();
   }

 //See if there is an existing InstallComponent to parent to
   Vector installParents = ip.getInstallParentsVector();
   if ((installParents != null) &&
       (installParents.size() != 0)) {
     // Only the first install parent is read, and it is cast to InstallComponent, so ip is
     // expected to sit under a component whose own parents are the features to adjust.
     parents = ((InstallComponent)installParents.elementAt(0)).getInstallParentsVector();
   }
   if (parents != null) {
      // Works on a copy so that the add or remove below does not change the current component's
      // own parent list.
      testParents = (Vector) parents.clone();
   } else {
      testParents = new Vector();
   }
   if (shouldAdd) {
      if (!testParents.contains(bundle)) {
         testParents.addElement(bundle);
      }
   } else {
      if (testParents.contains(bundle)) {
         testParents.removeElement(bundle);
      }
      // Removing the last feature switches the search to a component without parents; adding never
      // reaches this branch.
      if (testParents.size() == 0) {
         noParents = true;
      }
   }
   Enumeration children = installer.getInstallComponents();
   InstallComponent targetComponent = null;
   if (children != null) {
      while (children.hasMoreElements()) {
         InstallComponent current = (InstallComponent) children.nextElement();
         //the special uninstaller component is only used for an uninstaller that has uninstaller children
         if ("Uninstall_ZG-IA".equals(current.getShortName())) {
            Enumeration childrenUnder = ip.getChildrenOfType(InstallUninstaller.class);
            if (!(ip instanceof InstallUninstaller) || !childrenUnder.hasMoreElements()) {
               continue;
            }
         }

         if (noParents) {
            if (current.getInstallParents() == null || !current.getInstallParents().hasMoreElements()) {
               targetComponent = current;
               break;
            }
         } else if (matchesInstallParents(current, testParents)) {
            targetComponent = current;
            break;
         }
      }
   }

   // No existing component matched, so a new one is created with exactly the wanted features as
   // parents, which lets the next search for the same set find it.
   if (targetComponent == null) {
  // First of all, create and add the new component
      targetComponent = new InstallComponent();
  // add the new component to the vizual children of the installer.
      installer.addVisualChild(targetComponent);

      StringBuffer componentName = null;
      StringBuffer componentComment = null;
      // After a removal that left no features the new component gets the localized no-features
      // name and comment; otherwise its name is "AG- " plus the bundles' short names joined by ",
      // ", for example "AG- App, Help", and its comment lists their descriptions.
      if (noParents) {
         componentName = new StringBuffer(IAResourceBundle.getValue("Designer.Util.DesignerUtil.noFeaturesComponent"));
         componentComment = new StringBuffer(IAResourceBundle.getValue("Designer.Util.DesignerUtil.actionNotAssigned"));
      }
      else {
         componentName = new StringBuffer("AG- ");
         componentComment = new StringBuffer(IAResourceBundle.getValue("Designer.Util.DesignerUtil.assignedActionsToFeatures"));

         InstallBundle nextBundle = null;

         int count = testParents.size();
         for (int i = 0; i < count; i++) {

            try {
               nextBundle = (InstallBundle) testParents.elementAt(i);
            }
            //skip entries that are not bundles
            catch (RuntimeException re) {
               continue;
            }

            if (i != 0) {
               componentName.append(", ");
               componentComment.append("\n\n");
            }

            componentName.append(nextBundle.getShortName());
            componentComment.append("-"+nextBundle.getDescription());
            // Each bundle named in the component also becomes one of its install parents.
            targetComponent.addInstallParent(nextBundle);

         }
      }

      targetComponent.setComponentName(componentName.toString());
      targetComponent.setComment(componentComment.toString());
   }
   return targetComponent;
}

/**
 * Returns true only when every visual descendant of ip, checked depth-first, has a first install
 * parent whose own parents include bundle; a piece without visual children passes. A child with no
 * install parents, or whose first parent lacks bundle, fails at once.
 */
public static boolean checkAllChildrenHaveFeature(InstallPiece ip, InstallBundle bundle) {
    Enumeration children = ip.getVisualChildren();
    if (children != null) {
      while (children.hasMoreElements()) {
        InstallPiece child = (InstallPiece) children.nextElement();
        // Reads the installParents fields directly; a null or empty list fails the check.
        if (child.installParents == null || child.installParents.size() == 0) {
          return false;
        }
        InstallPiece parentComponent = (InstallPiece) child.installParents.elementAt(0);
        if (parentComponent.installParents == null ||
            !parentComponent.installParents.contains(bundle)) {
          return false;
        }
        if (!checkAllChildrenHaveFeature(child, bundle)) {
          return false;
        }
      }
    }
    return true;
}

/**
 * Compares as sets: the sizes must be equal and each wanted piece must be in the component's list,
 * so {A, B} matches a component with parents {B, A}. A component whose parent vector is null never
 * matches.
 */
private static boolean matchesInstallParents(InstallComponent component, Vector parentPieces) {
   boolean matches = false;
   Vector componentParents = component.getInstallParentsVector();
   if (componentParents != null) {
      int count = parentPieces.size();
      if (count == componentParents.size()) {
        matches = true;
        for (int i=0; i<count; i++) {
          if (!componentParents.contains(parentPieces.elementAt(i))) {
            matches = false;
            break;
          }
        }
      }
   }
   return matches;
}

/**
 * Scans only the installer's direct visual children and returns the first special uninstall
 * component, or null.
 */
public static InstallComponent getSpecialUninstallComponent(Installer installer) {
   Enumeration en = installer.getVisualChildren();
   if (en != null) {
      while (en.hasMoreElements()) {
         Object obj = en.nextElement();
         if (isSpecialIAUninstallComponent(obj)) {
            return (InstallComponent) obj;
         }
      }
   }
   return null;
}

/**
 * Recognizes the component by its short name "Uninstall_ZG-IA", the value set by
 * createUninstallComponent and conversionHelper.
 */
public static boolean isSpecialIAUninstallComponent(Object obj) {
   return obj instanceof InstallComponent &&
          "Uninstall_ZG-IA".equals(((InstallComponent) obj).getShortName());
}

/**
 * Removes from the trees every component that has no install children, except VMComponent
 * instances, which are kept even when empty.
 */
public static void cleanUnassignedComponents(Installer installer) {
   Vector components = installer.installComponents;
   if (components != null) {
      InstallComponent component = null;
      Enumeration childList = null;
      // Walks from the last index down, so indexes still to be visited stay valid if
      // removeFromTrees shrinks this same vector.
      for (int i=components.size(); i>0; i--) {
          component = (InstallComponent) components.elementAt(i-1);
          childList = component.getInstallChildren();
          if (!(component instanceof VMComponent) &&
               ((childList == null) || (!childList.hasMoreElements()))) {
              component.removeFromTrees();
          }
      }
   }
}

/**
 * Replaces each adjacent pair of a default InstallCompleteAction followed by a default
 * InstallFailedAction in the post-install list with one InstallFinishAction, after a single
 * confirmation. In console mode nothing is changed.
 */
public static void maybeConvert50InstallCompletePanels(Installer installer) {
    if (ZGUtil.isDesignerConsoleMode()) {
      return;
    }
    boolean showDialog = false;
    boolean makeChanges = false;
    Vector postActions = installer.getPostInstallActions();
    // Walks backward; after the pair at i-1 and i is replaced, the next index is i-1, which now
    // holds the new finish panel and fails the instanceof test.
    for (int i=postActions.size()-1; i>=0; i--) {
        Object obj = postActions.elementAt(i);
        if (obj instanceof InstallFailedAction) {
            // Only a failed panel directly preceded by a complete panel forms a pair.
            if (i > 0 && (postActions.elementAt(i-1) instanceof InstallCompleteAction)) {
                InstallFailedAction failedAction = (InstallFailedAction) obj;
                InstallCompleteAction completeAction = (InstallCompleteAction) postActions.elementAt(i-1);
                // Both panels must still be default panels; customized ones are left in place.
                if (completeAction.isDefaultPanel() && failedAction.isDefaultPanel()) {
                    // The dialog appears at most once per call, before the first pair is changed;
                    // any result other than 1 returns at once, leaving the list and the reboot
                    // settings untouched.
                    if (!showDialog) {
                        AlertDialog d = new AlertDialog(IAResourceBundle.getValue("Designer.Util.DesignerUtil.conversionAlert"), WARNING_ABOUT_CONVERTING_TO_IN_USE);
                        d.setCancelButtonVisible(true);
                        d.setDefaultButtonLabel(IAResourceBundle.getValue("Designer.Customizer.yes"));
                        d.setCancelButtonLabel(IAResourceBundle.getValue("Designer.Customizer.no"));
                        d.show();
                        if (d.getLastButtonPressed() != 1) {
                            return;
                        }
                        showDialog = true;
                    }
                  //replace the default complete and failed panels with an InstallFinishAction
                    postActions.remove(failedAction);
                    postActions.remove(completeAction);
                    InstallFinishAction fa = new InstallFinishAction();
                    fa.setInstaller(installer);
                    // The finish panel takes the position the complete panel had, so a pair at
                    // indexes 3 and 4 becomes one panel at 3.
                    postActions.insertElementAt(fa, i-1);
                    makeChanges = true;
                }
            }
        }
    }
    // A default RebootAction is appended only when a pair was replaced; otherwise, including when
    // no pair was found, the installer is marked as never rebooting.
    if (makeChanges) {
        RebootAction action = new RebootAction();
        action.setInstaller(installer);
        action.setToDefaults();
        postActions.add(action);
    }
    else {
        installer.setNeverReboots(true);
    }
}

/**
 * Returns true when the project does not use AWT or was converted, and false only when the user
 * declined. Conversion turns AWT support off and Swing support on, changes a preferred GUI mode of
 * 1 to 2, and marks the project as needing a save; in console mode this happens without asking,
 * with a note on standard error.
 */
public static boolean maybeRemoveAWTSettings(Installer installer) {
    boolean returnValue = true;
    // A preferred GUI mode of 1 counts as AWT use just like the AWT support flag.
    boolean usesAWT = installer.getSupportsAWTUI() || installer.getPreferredGUIMode() == 1;
    if (usesAWT) {
        returnValue = false;
        boolean convert = false;
        if (!ZGUtil.isDesignerConsoleMode()) {
            convert = confirmConversion(
                IAResourceBundle.getValue("Designer.Util.DesignerUtil.conversionMessage.ask.awtRemoval"),
                "designer.loadinstaller.convertprojects.always.remove.awt");
        }
        else {
            System.err.println(IAResourceBundle.getValue("Designer.Util.DesignerUtil.conversionMessage.awtRemoval"));
            convert = true;
        }
        if (convert) {
            if (installer.getSupportsAWTUI()) {
                installer.setSupportsAWTUI(false);
                installer.setSupportsSwingUI(true);
            }
            if (installer.getPreferredGUIMode() == 1) {
                installer.setPreferredGUIMode(2);
            }
            installer.setSaveDirty(true);
            returnValue = true;
        }
    }
    return returnValue;
}

/**
 * Same pattern as maybeRemoveAWTSettings for two build settings: each value that
 * ZGUtil.checkForInvalidVM flags against "1.6" is replaced by "1.6+", and only the flagged
 * settings are rewritten.
 */
public static boolean maybeConvertValidVMList(Installer installer) {
    boolean returnValue = true;
    String vmList = installer.getBuildSettings().getProperty("com.zerog.ia.installer.options.valid.vm.list");
    String version = installer.getBuildSettings().getProperty("com.zerog.ia.installer.options.platform.macosx.vm.version");
    // An absent setting (null) is never flagged and so never rewritten.
    boolean updateList = vmList != null && ZGUtil.checkForInvalidVM(vmList, "1.6");
    boolean updateVersion = version != null && ZGUtil.checkForInvalidVM(version, "1.6");
    if (updateList || updateVersion) {
        returnValue = false;
        boolean convert = false;
        if (!ZGUtil.isDesignerConsoleMode()) {
            convert = confirmConversion(
                IAResourceBundle.getValue("Designer.Util.DesignerUtil.conversionMessage.ask.validVMList"),
                "designer.loadinstaller.convertprojects.always.convert.vm.list");
        }
        else {
            System.err.println(IAResourceBundle.getValue("Designer.Util.DesignerUtil.conversionMessage.validVMList"));
            convert = true;
        }
        if (convert) {
            if (updateList) {
                installer.getBuildSettings().put("com.zerog.ia.installer.options.valid.vm.list", "1.6+");
            }
            if (updateVersion) {
                installer.getBuildSettings().put("com.zerog.ia.installer.options.platform.macosx.vm.version", "1.6+");
            }
            installer.setSaveDirty(true);
            returnValue = true;
        }
    }
    return returnValue;
}

/**
 * Skips the dialog when the given preference is already true. Otherwise an alert offers continue
 * or quit plus an always-convert checkbox; only a result of 1 counts as continuing, and a ticked
 * box then stores the preference as true and saves the preferences so later loads convert without
 * asking. The decision is also logged to standard error.
 */
private static boolean confirmConversion(final String message, final String conversionPropertyString) {
    boolean keepGoing = false;
    Preferences prefs = Preferences.getPreferences();
    // The preference key differs per conversion, and a missing key reads as false.
    boolean alwaysConvert = prefs.getBooleanProperty(conversionPropertyString, false);

    if (alwaysConvert) {
        keepGoing = true;
    }
    else {
        // The frame gets a native peer through addNotify but is never shown; it is passed to the
        // dialog as its owner.
        Frame f = new Frame();
        f.addNotify();
        FrameSupport.prepareFrame(f);
        AlertDialog dialog = new AlertDialog(f,
            IAResourceBundle.getValue("Designer.Util.IA35ProjectConverter.iaConverter"),
            IAResourceBundle.getValue("Designer.Util.DesignerUtil.continueProjectConversion"),
            message);
        dialog.setDefaultButtonLabel(IAResourceBundle.getValue("Designer.Designer.continue"));
        dialog.setCancelButtonLabel(IAResourceBundle.getValue("Designer.Customizer.quit"));
        dialog.setCancelButtonVisible(true);
        dialog.setCheckBoxVisible(true);
        dialog.setCheckBoxLabel(IAResourceBundle.getValue("Designer.Build.BuildInstaller.alwaysConvertProjectFiles"));
        dialog.setVisible(true);

        keepGoing = dialog.getLastButtonPressed() == 1;
        if (keepGoing) {
            System.err.println(IAResourceBundle.getValue("Designer.Util.DesignerUtil.conversionMessage.approved"));
            if (dialog.isCheckBoxSelected()) {
                prefs.setBooleanProperty(conversionPropertyString, true);
                prefs.writeProperties();
            }
        }
        else {
            System.err.println(IAResourceBundle.getValue("Designer.Util.DesignerUtil.conversionMessage.canceled"));
        }
    }
    return keepGoing;
}

/**
 * Checks each DynamicMergeModule among the suite objects and, if the flag is still false
 * afterwards, each subinstaller in the visual tree; every old file found produces an alert. The
 * flag takes the result of each check in turn, and the method returns its inverse.
 */
public static boolean maybeAlertContainOldMM(Installer installer){
   boolean isOldMM = false;
   Enumeration objects = installer.getSuiteObjects().elements();
   while (objects.hasMoreElements()){
      Object next = objects.nextElement();
      if (next instanceof DynamicMergeModule) {
         DynamicMergeModule mergeModule = (DynamicMergeModule) next;
         isOldMM = alertIfOldMergeModule(ZGPathManager.getInstance().getSubstitutedFilePath(mergeModule.getResourcePath()), mergeModule.getResourceName());
      }
   }
   if (!isOldMM) {
      Enumeration subinstallers = getAllSubinstallersInInstaller(installer).elements();
      while (subinstallers.hasMoreElements()){
            Subinstaller subinstaller = (Subinstaller)subinstallers.nextElement();
            String path = ZGPathManager.getInstance().getSubstitutedFilePath(subinstaller.getResourcePath());
            // Install-time subinstallers and those missing a resource path or name are not
            // checked.
            if (!subinstaller.getUsesInstallTimeSubInstaller() && subinstaller.getResourcePath() != null && subinstaller.getResourceName() != null) {
                isOldMM = alertIfOldMergeModule(path, subinstaller.getResourceName());
            }
      }
   }

   return !isOldMM;
}

/**
 * Substitutes path variables, then asks Subinstaller.isOldMM about the file; on true it shows, or
 * in console mode prints, the localized alert with "#MM_FILE#" replaced by the file's absolute
 * path, and returns true.
 */
private static boolean alertIfOldMergeModule(String path, String name) {
   path = ZGPathManager.getInstance().getSubstitutedFilePath(path);
   File file = new File(path, name);
   if (Subinstaller.isOldMM(file)) {
      IAStatement alert = new IAStatement(IAResourceBundle.getValue("Designer.Util.DesignerUtil.conversionMessage.containOldMM"));
      alert.setVariable("#MM_FILE#", file.getAbsolutePath());
      String alertText = alert.toString();
      if (ZGUtil.isDesignerConsoleMode()) {
          System.err.println(alertText);
      }
      else {
          AlertDialog dialog = new AlertDialog(new Frame(),
              IAResourceBundle.getValue("Designer.Build.BuildInstaller.iaBuilder"),
              IAResourceBundle.getValue("Designer.Build.BuildInstaller.iaProjectLoadString"),
              alertText);
          dialog.setVisible(true);
      }
      return true;
   }
   return false;
}

/**
 * Overload that passes a null build configuration.
 */
public static void convertLegacyExternalProperties(Installer installer, File locationOfXmlFile) {
   convertLegacyExternalProperties(installer, locationOfXmlFile, null);
}

/**
 * Builds a map from each piece's legacy reference id, the text after the last "." of its external
 * ID ("a.b.c" gives "c"), to its current reference ID, and hands it to the external property saver
 * to redirect stored properties. Only the installer, its custom install set, the pre- and
 * post-install actions and their visual descendants are read, not the uninstall actions.
 */
public static void convertLegacyExternalProperties(Installer installer, File locationOfXmlFile, BuildConfiguration buildConfiguration) {
        Hashtable referenceIDHash = new Hashtable();
        Vector v = new Vector();
        v.addElement(installer);
        v.addElement(installer.getCustomInstallSet());
    //Add only the Pre & Post Install actions to the collection (not Uninstall)
        Vector installerActions = installer.getPreInstallActions();
        collectReferenceIds(v.elements(), referenceIDHash);
        collectReferenceIds(installerActions.elements(), referenceIDHash);
        installerActions = installer.getPostInstallActions();
        collectReferenceIds(installerActions.elements(), referenceIDHash);
        ExternalPropertySaver externalPropertySaver = (ExternalPropertySaver) installer.getExternalPropertySaver();
        // The cast requires the installer's saver to be an ExternalPropertySaver.
        externalPropertySaver.updatePropertiesForRedirection(referenceIDHash, buildConfiguration);
    }

    /**
     * A later piece with the same legacy id overwrites the earlier mapping; a piece whose external
     * ID is blank or has no dot adds nothing, but its children are still searched.
     */
    private static void collectReferenceIds(Enumeration e, Hashtable referenceHash) {
        if (e != null) {
            while (e.hasMoreElements()) {
                Object obj = e.nextElement();
                if (obj instanceof InstallPiece) {
                    InstallPiece ip = (InstallPiece) obj;
                    String externalID = ip.getExternalID();
                    if (externalID != null && !externalID.trim().equals("")) {
                        int index = externalID.lastIndexOf(".");
                        if (index != -1) {
                            String oldReferenceID = externalID.substring(index + 1);
                            String newReferenceID = ip.getReferenceID();
                            referenceHash.put(oldReferenceID, newReferenceID);
                        } // end if
                    }
                    collectReferenceIds(ip.getVisualChildren(), referenceHash);
                } // end if
            } // end while
        } // end if
    }

/**
 * Overload that also discards every existing build configuration.
 */
public static void setInstallerDefaultBuildSettings(Installer installer) {
   setInstallerDefaultBuildSettings(installer, true);
}

/**
 * Resets the build settings to defaults for the host the designer runs on: every platform flag is
 * cleared, then only the host's pair is set, tested in the order AIX, HP-UX, Solaris or SunOS,
 * Linux, macOS, other Unix, Windows; an unrecognized host enables all of them.
 */
public static void setInstallerDefaultBuildSettings(Installer installer, boolean removeAllBuildConfigurations) {
   BuildSettings bs = (BuildSettings) installer.getBuildSettings();
   bs.setWantAIX(false);
   bs.setWantAIXNoVM(false);
   bs.setWantHpUx(false);
   bs.setWantHpUxNoVM(false);
   bs.setWantSolaris(false);
   bs.setWantSolarisNoVM(false);
   bs.setWantLinux(false);
   bs.setWantLinuxNoVM(false);
   bs.setWantUnixNoVM(false);
   bs.setWantMacOSXNoVM(false);
   bs.setWantWindows(false);
   bs.setWantWindowsNoVM(false);
   bs.setWantPureJava(false);

   // Only the first matching branch runs, so a Solaris host enables the Solaris pair and nothing
   // else.
   if (ZGUtil.UNIX_AIX) {
      bs.setWantAIX(true);
      bs.setWantAIXNoVM(true);
   }
   else if (ZGUtil.UNIX_HPUX) {
      bs.setWantHpUx(true);
      bs.setWantHpUxNoVM(true);
   }
   else if (ZGUtil.UNIX_SOLARIS || ZGUtil.UNIX_SUNOS) {
      bs.setWantSolaris(true);
      bs.setWantSolarisNoVM(true);
   }
   else if (ZGUtil.UNIX_LINUX) {
      bs.setWantLinux(true);
      bs.setWantLinuxNoVM(true);
   }
   else if (ZGUtil.MACOSX) {
      bs.setWantMacOSXNoVM(true);
   }
   else if (ZGUtil.UNIX) {
     bs.setWantUnixNoVM(true);
   }
   else if (ZGUtil.WIN32){
      bs.setWantWindows(true);
      bs.setWantWindowsNoVM(true);
   }
   else {
      bs.setWantAIX(true);
      bs.setWantAIXNoVM(true);
      bs.setWantHpUx(true);
      bs.setWantHpUxNoVM(true);
      bs.setWantSolaris(true);
      bs.setWantSolarisNoVM(true);
      bs.setWantLinux(true);
      bs.setWantLinuxNoVM(true);
      bs.setWantUnixNoVM(true);
      bs.setWantMacOSXNoVM(true);
      bs.setWantWindows(true);
      bs.setWantWindowsNoVM(true);
   }

   // Output defaults: the web installer is on, while CD-ROM, per-platform optimization, named Unix
   // and merge outputs are off.
   bs.setWantWeb(true);
   bs.setWantCdRom(false);
   bs.setWantOptimizationByPlatformWeb(false);
   bs.setWantOptimizationByPlatformCdRom(false);
   bs.setWantOptimizationByPlatformMerge(false);
   bs.setWantNamedUnixVM(false);
   bs.setWantNamedUnixNoVM(false);
   bs.setWantMerge(false);
   bs.setMergeReadOnly(true);

   //default VM version for the Mac OS X platform
   bs.setMacOSXPlatformVMVersion("1.6+");

    // clear the list of advertised variables
    installer.setAdvertisedVariables(new Vector());

    bs.setWantAuthenticationMacOSX(false);
    bs.setWantAuthenticationMacOSXShowGUI(true);

    // When configurations are kept, each one gets a fresh distribution, its migrated flag cleared
    // and its build targets rebuilt from the defaults.
    if (removeAllBuildConfigurations) {
        installer.getBuildConfigurations().clear();
    }
    else {
        Vector buildConds = installer.getBuildConfigurations();
        if (buildConds != null && buildConds.size() > 0) {
            for (int i = 0; i < buildConds.size(); i++) {
                BuildConfiguration bCond = (BuildConfiguration)buildConds.get(i);
                bCond.setBuildDistribution(new BuildDistribution());
                bCond.setConfigurationMigratedFromEarlierRelease(false);
                bCond.getBuildTargets().clear();
                BuildConfiguration.prepareDefaultBuildTargetsInBuildConfiguration(bCond);
            }
        }
    }

    // Default build configuration; it is added below when the configurations
    // were cleared or none exist.
    BuildConfiguration buildConfiguration = BuildConfiguration.generateDefaultBuildConfiguration();

    // A fresh static id list is started before the appliance and container configurations are
    // generated.
    allocatedIds = new ArrayList();

    ApplianceBuildConfiguration.generateNewApplianceConfiguration("Default Appliance Configuration", 0, installer);

    DockerContainerBuildConfiguration.generateNewDockerContainerCongifuration("Default Container Configuration", installer);

    // Every tag of the installer is associated with the default configuration before it is decided
    // whether that configuration is added.
    java.util.Enumeration tagsEnum = installer.getTagsEnumeration();
    if (tagsEnum != null) {
        while (tagsEnum.hasMoreElements()) {
            buildConfiguration.associateTagToConfiguration((Tag)tagsEnum.nextElement());
        }
    }
    // The default configuration is added when all were cleared or when the kept list is empty, so
    // the list has at least one entry afterwards; populateDefaultInstallTree reads entry 0.
    if (removeAllBuildConfigurations || installer.getBuildConfigurations().isEmpty()) {
        installer.getBuildConfigurations().add(buildConfiguration);
    }
    // The build settings are now defaults, so the project counts as imported
    // to build configurations.
    bs.setProjectHasImportedToBuildConfiguration(true);
}

/**
 * Creates a fresh default project, and the order matters: the path manager must know the project
 * file before the Installer is built, a build configuration must exist before
 * populateDefaultInstallTree reads the first one, labels are generated after the default panels
 * exist, and setLogSettings runs after the tree is built because its log path depends on whether
 * the installer has an uninstaller at that point.
 */
public static Installer installerNewInstaller(File file, String productName) {
    Installer installer = newEmptyInstaller(file);

    setInstallerDefaultBuildSettings(installer);
    setProjectInfo(installer, file, productName);
    // By default the maintenance mode is disabled.
    setMaintModeConfigurations(installer);
    populateDefaultInstallTree(installer);
    installer.setBuildDirty(true);
    installer.addDefaultProject();
    autoPopulateInstallLabelsVector(installer);

    installer.getInstanceDefinition().setInstanceType(2);

    setLogSettings(installer);

    // Replaces any appliance and container configurations with one default of each.
    setInstallerDefaultApplianceSettings(installer);
    setInstallerDefaultDockerContainerSettings(installer);

    return installer;
}

/**
 * Creates a project at pathToFile by unpacking the template into the file's parent directory,
 * loading it, and resetting template data: the build output location, build and save dates,
 * component unique ids, product id and upgrade code, and build settings. The file name must
 * contain ".iap_xml", because the text from that suffix on is cut without a check. Unpacking or
 * I/O failures are rethrown as RuntimeException carrying only the original message.
 */
public static Installer createNewProjectFromTemplate(String pathToTemplate, String pathToFile) {
   //Variables that need filling
   Installer installer = null;
   TemplateInstallTree installTree = null;

   //Get project name and parent dir
   File projectFile = new File(pathToFile);

   String projectName = projectFile.getName();
   if (projectName != null) {
      int index = projectName.lastIndexOf(".iap_xml");
      projectName = projectName.substring(0, index);
   }
   String parent = projectFile.getParent();

   //Unpack template into target dir
   TemplateSource msrc = new TemplateSource(pathToTemplate);
   // The unpacker writes into the project file's parent directory.
   TemplateUnpacker io = new TemplateUnpacker(msrc, new File(parent));

   try {
      //Tell path manager we are working with a template
      ZGDesignTimePathManager zgpm = (ZGDesignTimePathManager)ZGDesignTimePathManager.getInstance();
      // Template mode stays on while the template is unpacked and the project is loaded and
      // written, and is switched off after writing.
      zgpm.initialize();
      zgpm.setProjectFile(projectFile);
      zgpm.setTemplateMode(true);

      //Unpack template to temp zgtmp dir
      installTree = io.unpackInstallTree();
      io.unpackResources();

      //Set build file and set install tree
      installTree.setProjectName(projectName);
      if (ZGDesignTimePathManager.getInstance()!=null
          && (ZGDesignTimePathManager.getInstance() instanceof ZGDesignTimePathManager)) {

         installer = ProjectBuilder.loadInstaller(projectFile);
         BuildSettings buildSettings = (BuildSettings)installer.getBuildSettings();
         // Build output goes back to the default location instead of the template's.
         buildSettings.restoreDefaultBuildOutputLocation();

         // The new project is marked as not being a merge module.
         installer.setIsMergeModule(false);

         //We are about to make changes (again) to the project, so clear the build date
         buildSettings.setProjectBuildDate("");

         //never want to copy the build or save dates
         buildSettings.setProjectSaveDate("");

         //we don't want to copy over the unique ids
         for (Enumeration en = installer.getInstallComponents(); en.hasMoreElements(); ) {
            // Each component gets a new UUID so the copy does not share ids with the template;
            // entries that are not components throw ClassCastException and are skipped.
            try{
              InstallComponent components = (InstallComponent) en.nextElement();
              components.setUniqueId(UUID.generate());
            }catch(ClassCastException e){
            }
         }

         // don't copy these settings over either
         installer.getInstallerInfoData().setProductID(UUID.generate());
         installer.getInstallerInfoData().setUpgradeCode(UUID.generate());

         //reset the build settings to default settings
         installer.setBuildSettings(new BuildSettings());

         //don't copy over any of the default build info from the template
         //we want to use the default for the user's environment, not the one
         //from the template.
         setInstallerDefaultBuildSettings(installer, false);

         //move the extra locale files unpacked from the template into the locales directory
         File designerLocales = new File(((ExternalPropertySaver)installer.getExternalPropertySaver()).getLocalesDirectory());
         // Locale files the unpacker left in zgtmp/locales beside the project are moved one by one
         // into the designer's locales directory; File.delete removes that folder only if it ended
         // up empty.
         File zgtmpLocales = new File(parent + File.separator +
                                      "zgtmp" + File.separator +
                                      "locales");
         if (zgtmpLocales.exists()) {
            File[] localeFiles = zgtmpLocales.listFiles();
            for (int i=0; i<localeFiles.length; i++) {
               localeFiles[i].renameTo(new File(designerLocales, localeFiles[i].getName()));
            }
            zgtmpLocales.delete();
         }

         // If swing UI is not supported, the images of the template
         // are set back to the defaults
            if (!installer.getSupportsSwingUI()) {
               installer.setUserSplashName(Installer.getDefaultUserSplashName());
               installer.setUserSplashPath(Installer.getDefaultUserSplashPath());
               installer.setPanelImageName(Installer.defaultPanelImageName);
               installer.setPanelImagePath(Installer.defaultPanelImagePath);
               installer.setInstallProgressImageName(Installer.defaultPanelImageName);
               installer.setInstallProgressImagePath(Installer.defaultPanelImagePath);
               installer.getInstallFrameConfigurator().resetBackgroundImageToDefault();
               installer.getInstallFrameConfigurator().resetLabelBackgroundImageToDefault();
               installer.getInstallFrameConfigurator().resetLabelIconImagesToDefault();
               installer.getInstallFrameConfigurator().resetThemeToDefault();
            }

            // The template's appliance and container configurations are replaced by one default
            // each before ProjectWriter saves the project.
            setInstallerDefaultApplianceSettings(installer);
            setInstallerDefaultDockerContainerSettings(installer);

            ProjectWriter.writeProject(projectFile, installer, false);

         zgpm.setTemplateMode(false);
      }
   }catch(TemplateUnpacker.TemplateUnpackerException tue){
      throw new RuntimeException("TemplateUnpackerException: " + tue.getMessage());
   }catch(IOException e){
      throw new RuntimeException("IOException: " + e.getMessage());
   }

   // Reference ids are cleared before the title changes and are regenerated for the whole
   // installer at the end.
   NameManager.getInstance().clearReferenceIDs();
   installer.setSaveDirty(true);

   // The installer title and product name come from the new file name, so "MyApp.iap_xml" gives
   // "MyApp".
   String projectTitle = formatProjectFilename(installer.getProjectFile().getName());

   installer.getInstallerInfoData().setInstallerTitle(projectTitle);
   installer.getInstallerInfoData().setProductName(projectTitle);

   // reset the reference id's
   NameManager.getInstance().resetAllReferenceIDs(installer);

   return installer;
}

/**
 * This can be called both by new project creation and by creating a new
 * project by using template.
 * @param installer
 */
public static void setInstallerDefaultApplianceSettings(Installer installer) {
   // Clearing first leaves exactly one default configuration in the list.
   installer.getApplianceBuildConfigurations().clear();
   ApplianceBuildConfiguration applianceBuildConfiguration = ApplianceBuildConfiguration.generateNewApplianceConfiguration("Default Appliance Configuration", 0, installer);
   installer.getApplianceBuildConfigurations().add(applianceBuildConfiguration);
}

/**
 * This can be called both by new project creation and by creating a new
 * project by using template.
 * @param installer
 */
public static void setInstallerDefaultDockerContainerSettings(Installer installer) {
   // Clearing first leaves exactly one default container configuration in the list.
   installer.getDockerContainerBuildConfigurations().clear();
   DockerContainerBuildConfiguration dockerBuildConfiguration = DockerContainerBuildConfiguration.generateNewDockerContainerCongifuration("Default Container Configuration", installer);
   installer.getDockerContainerBuildConfigurations().add(dockerBuildConfiguration);
}

/**
 * Sets the same log path for install, add, remove, repair and uninstall, and turns logging on if
 * either the general or the install log flag was on, never off. With an uninstaller the path is
 * the parent of its classpath, the separator and "$Logs$/$"; without one it is
 * "$USER_INSTALL_DIR$$/$Logs$/$". The value is also kept in the static logPath.
 */
public static void setLogSettings(Installer installer) {
   //   Determine whether there is an uninstaller in the installation
   if (installer.getUninstaller() != null){
      //   Create the string to be inserted into the log fields based upon the location
      //   of the uninstaller in the install tree

      File uninstaller = new File(installer.getUninstaller().getClasspath());
      logPath = uninstaller.getParent() + File.separator + "$" + "Logs" + "$" + "/" + "$";

      installer.setInstallLogPath(logPath);
      installer.setAddLogPath(logPath);
      installer.setRemoveLogPath(logPath);
      installer.setRepairLogPath(logPath);
      installer.setUninstallLogPath(logPath);
      installer.setLogEnabled(installer.getLogEnabled() || installer.getInstallLogEnabled());
   }else{
      logPath = "$USER_INSTALL_DIR$" + "$/" + "$Logs$" + "/" + "$";

      installer.setInstallLogPath(logPath);
      installer.setAddLogPath(logPath);
      installer.setRemoveLogPath(logPath);
      installer.setRepairLogPath(logPath);
      installer.setUninstallLogPath(logPath);
      installer.setLogEnabled(installer.getLogEnabled() || installer.getInstallLogEnabled());
   }
}

   /**
    * Points the path manager at the project file before the Installer is created, then initializes
    * the customizable magic folders.
    */
   public static Installer newEmptyInstaller(File file) {
       ZGPathManager.getInstance().setProjectFile(file);
       Installer installer = new Installer();
       MagicFolder.initCustomizableMagicFolders();
       return installer;
    }
    /**
     * Sets timestamp behavior code 1, the project file, the product name and the fixed installer
     * name "install".
     */
    public static void setProjectInfo(Installer installer, File file, String productName) {
           //sets the setting relating to modification timestamp objects
       installer.setFileModificationTimestampBehavior(1);

           //Set the project file and the installer filename internal variable
       installer.setProjectFile(file);

           //Set the name of the product and of the installer
       installer.getInstallerInfoData().setProductName(productName);
       installer.getInstallerInfoData().setInstallerName("install");

    }
    /**
     * Builds the default tree: a typical set with the application and help features and a minimal
     * set with the application feature only; a billboard, a common component, the uninstall
     * component and a VMComponent that each belong to both features; the default uninstall
     * categories and the uninstall and install panels; and the uninstaller with its folder,
     * comment and shortcut.
     */
    private static void populateDefaultInstallTree(Installer installer) {
           //create the ghost directory that the uninstaller directory is added to
       installer.getOSHost().getGhostDirectory(MagicFolder.get(155));

           //create a billboard that is added to the default features
       Billboard billboard = new Billboard();
       installer.addVisualChild(billboard);

       //  create default uninstall categories (files, reg keys, etc.) and add
       //  them
       UninstallCategoryFactory ucf = new UninstallCategoryFactory();
       ucf.createDefaultUninstallCategories(installer);

           //create install sets and add them
       InstallSet common = new InstallSet();
       InstallBundle bundle = new InstallBundle();
       InstallSet minimal            = new InstallSet();
       InstallSet typical            = createTypicalInstallSet();

       minimal.setPreferredLocalizationVariant("minimal");
       minimal.setInstallSetName(IAResourceBundle.getValue("InstallSet.minimal.installSetName"));
       minimal.setDescription(IAResourceBundle.getValue("InstallSet.minimal.description"));
       minimal.setImagePath("com/zerog/ia/installer/images/");
       minimal.setImageName("minimalNew.png");

       installer.addVisualChild(typical);
       installer.addVisualChild(minimal);
       installer.addInstallChild(typical);
       installer.addInstallChild(minimal);

       InstallBundle appFeature      = createApplicationFeature();
       InstallBundle helpFeature     = new InstallBundle();

       helpFeature.setPreferredLocalizationVariant("help");
       helpFeature.setBundleName(IAResourceBundle.getValue("InstallBundle.help.bundleName"));
       helpFeature.setDescription(IAResourceBundle.getValue("InstallBundle.help.description"));

       installer.addVisualChild(appFeature);
       installer.addVisualChild(helpFeature);

       typical.addInstallChild(appFeature);
       typical.addInstallChild(helpFeature);

       minimal.addInstallChild(appFeature);

           //add the billboard to both features
       appFeature.addInstallChild(billboard);
       helpFeature.addInstallChild(billboard);

           //create pieces (customizers for each piece show only custom
           //data; defaults are empty)
       InstallComponent commonPiece        = createCommonComponent();
       InstallComponent uninstallPiece     = createUninstallComponent();
       VMComponent vmComponent = new VMComponent();

           //add pieces to the installer
       installer.addVisualChild(commonPiece);
       installer.addVisualChild(uninstallPiece);
       installer.addVisualChild(vmComponent);

           //add pieces to features
       appFeature.addInstallChild(commonPiece);
       helpFeature.addInstallChild(commonPiece);

       appFeature.addInstallChild(uninstallPiece);
       helpFeature.addInstallChild(uninstallPiece);

       appFeature.addInstallChild(vmComponent);
       helpFeature.addInstallChild(vmComponent);

       addDefaultUninstallPanels(installer);

       installer.setUnixPermissions("775");
       installer.setDefaultTargetCheckKind(4);

       setDefaultInstallPanels(installer);
       if (installer.getInstallFrameConfigurator() != null) {
            installer.getInstallFrameConfigurator().setUseSystemTitleTextColorRGB(true);
       }

       // only build the designer's own language
       if (EditionFeatures.hasFeature(EditionFeatures.DESIGNER_LOCALE_ONLY)) {
           // Only the designer's own language is then built; this writes into the first build
           // configuration, which setInstallerDefaultBuildSettings must already have created.
           Vector langList = new Vector();
           langList.addElement(IAResourceBundle.getDesignerLocale().getLanguage());
            ((BuildConfiguration) installer.getBuildConfigurations().get(0)).getRelatedProjectSettings()
                    .setLocalesToBuild(langList);
       }

         // The uninstaller folder is a visual child of the ghost directory for magic folder 155
         // and an install child of the uninstall component.
         InstallDirectory uninstallCategory = createUninstallDir(installer);
         uninstallPiece.addInstallChild(uninstallCategory);
         // The comment sits visually inside the uninstaller folder but belongs to the common
         // component, not the uninstall one.
         Comment notUninstallerComment = new Comment();
         notUninstallerComment.setCommentStr(IAResourceBundle.getValue("Designer.Util.DesignerUtil.nonUninstallerResources"));
         uninstallCategory.addVisualChild(notUninstallerComment);
         commonPiece.addInstallChild(notUninstallerComment);
         InstallUninstaller tempUninstall = createUninstallUninstallerAction(installer, "$PRODUCT_NAME$");
         uninstallCategory.addVisualChild(tempUninstall);
         uninstallPiece.addInstallChild(tempUninstall);
         uninstallPiece.setKeyFile(tempUninstall);
        // Add the uninstall shortcut to the default project
        CreateShortcut shortcut = new CreateShortcut();
        // The shortcut targets the installed uninstaller file, is removed on uninstall, belongs to
        // the uninstall component and is placed under the ghost directory for magic folder 158.
        shortcut.setTargetAction(tempUninstall);
        shortcut.setUseInstalledFile(true);
        shortcut.setShouldUninstall(true);

        uninstallPiece.addInstallChild(shortcut);
        installer.getOSHost().getGhostDirectory(MagicFolder.get(158)).addVisualChild(shortcut);

        // The title matches the uninstaller destination name that createUninstallUninstallerAction
        // builds from "$PRODUCT_NAME$".
        installer.getInstallFrameConfigurator().setUninstallerTitle("Change $PRODUCT_NAME$ Installation");
    }

    /**
     * Adds the default panels with consecutive label indexes: intro 0, install folder 1, shortcut
     * location 2, summary 3, the install progress label 4 and completion 5, followed by a default
     * reboot action that gets no label.
     */
    public static void setDefaultInstallPanels(Installer installer) {
        installer.getPreInstallActions();
        installer.getPostInstallActions();
        int nextIndex = 0;

        addIntroPanel(installer, nextIndex++);
        addChooseInstallFolderPanel(installer, nextIndex++);
        addShortcutLocationPanel(installer, nextIndex++);
        addInstallSummaryPanel(installer, nextIndex++);
        installer.setInstallProgressLabelIndex(nextIndex++);
        addInstallCompletePanel(installer, nextIndex);
        addRebootAction(installer);
    }

    /**
     * Each panel helper creates its action, binds the installer, sets the given label index with
     * label option 2 and appends it to the pre-install actions; addInstallCompletePanel appends to
     * the post-install actions instead.
     */
    private static void addIntroPanel(Installer installer, int labelIndex)
    {
        IntroAction introAction = new IntroAction();
        introAction.setInstaller(installer);
        introAction.setLabelIndex(labelIndex);
        introAction.setLabelOption(2);
        installer.getPreInstallActions().addElement(introAction);
    }

    public static void addChooseInstallFolderPanel(Installer installer, int labelIndex)
    {
    	InstallDirAction installDirAction = new InstallDirAction();
    	installDirAction.setInstaller(installer);
    	installDirAction.setLabelIndex(labelIndex);
    	installDirAction.setLabelOption(2);
    	installer.getPreInstallActions().addElement(installDirAction);
    }
    private static void addShortcutLocationPanel(Installer installer, int labelIndex)
    {
    	ShortcutLocAction shortcutLocationAction = new ShortcutLocAction();
    	shortcutLocationAction.setInstaller(installer);
    	shortcutLocationAction.setLabelIndex(labelIndex);
    	shortcutLocationAction.setLabelOption(2);
    	installer.getPreInstallActions().addElement(shortcutLocationAction);
    }
    /**
     * Also returns the appended summary panel so a caller can adjust it.
     */
    public static InstallSummary addInstallSummaryPanel(Installer installer, int labelIndex)
    {
    	InstallSummary installSummary = new InstallSummary();
    	installSummary.setInstaller(installer);
    	installSummary.setLabelIndex(labelIndex);
    	installSummary.setLabelOption(2);
    	installer.getPreInstallActions().addElement(installSummary);
    	return installSummary;
    }
    public static void addInstallCompletePanel(Installer installer, int labelIndex)
    {
    	// The completion panel is an InstallFinishAction, the class
    	// maybeConvert50InstallCompletePanels puts in place of old complete and failed panel
    	// pairs.
    	InstallFinishAction installCompleteAction = new InstallFinishAction();
    	installCompleteAction.setInstaller(installer);
    	installCompleteAction.setLabelIndex(labelIndex);
    	installCompleteAction.setLabelOption(2);
    	installer.getPostInstallActions().addElement(installCompleteAction);
    }
    private static void addRebootAction(Installer installer)
    {
   		RebootAction rebootAction = new RebootAction();
   		rebootAction.setInstaller(installer);
   		installer.getPostInstallActions().addElement(rebootAction);
   		// Defaults are applied after the action has its installer and sits in the list.
   		rebootAction.setToDefaults();
    }

    /**
     * Creates the uninstaller folder with the installer's default uninstaller directory name and
     * attaches it under the ghost directory for magic folder 155.
     */
    public static InstallDirectory createUninstallDir(Installer installer){
       InstallDirectory uninstallCategory 	= new InstallDirectory();
       uninstallCategory.setDestinationName(installer.getDefaultUninstallerDirectoryName());

       installer.getOSHost().getGhostDirectory(MagicFolder.get(155)).addVisualChild(uninstallCategory);
       return uninstallCategory;
    }

    /**
     * Returns a new uninstaller whose destination name is "Change " + s + " Installation", so s =
     * "$PRODUCT_NAME$" gives "Change $PRODUCT_NAME$ Installation"; it is not attached anywhere.
     */
    public static InstallUninstaller createUninstallUninstallerAction(Installer installer, String s){
       InstallUninstaller uninstaller 		= new InstallUninstaller(true);
       String displayName = "Change "+s+" Installation";
       uninstaller.setDestinationName(displayName);
       return uninstaller;

    }
    /**
     * The localization variant, localized name and description, and an image under the installer
     * images path describe the set; createApplicationFeature below does the same for a feature,
     * without an image.
     */
    public static InstallSet createTypicalInstallSet(){
          InstallSet typical 			= new InstallSet();
          typical.setPreferredLocalizationVariant("typical");
          typical.setInstallSetName(IAResourceBundle.getValue("InstallSet.typical.installSetName"));
          typical.setDescription(IAResourceBundle.getValue("InstallSet.typical.description"));
          typical.setImagePath("com/zerog/ia/installer/images/");
          typical.setImageName("typicalNew.png");
          return typical;
    }
    public static InstallBundle createApplicationFeature(){
          InstallBundle appFeature               = new InstallBundle();
          appFeature.setPreferredLocalizationVariant("application");
          appFeature.setBundleName(IAResourceBundle.getValue("InstallBundle.application.bundleName"));
          appFeature.setDescription(IAResourceBundle.getValue("InstallBundle.application.description"));
          return appFeature;
    }
    public static InstallComponent createCommonComponent(){
          InstallComponent commonPiece        = new InstallComponent();
          commonPiece.setComponentName(IAResourceBundle.getValue("Designer.Util.DesignerUtil.common"));
          commonPiece.setComment(IAResourceBundle.getValue("Designer.Util.DesignerUtil.commonComment"));
          commonPiece.setShortName(IAResourceBundle.getValue("Designer.Util.DesignerUtil.common"));
          return commonPiece;
    }
    /**
     * Its short name "Uninstall_ZG-IA" is the key isSpecialIAUninstallComponent uses to find it.
     */
    public static InstallComponent createUninstallComponent(){
          InstallComponent uninstallPiece     = new InstallComponent();
          uninstallPiece.setComponentName(IAResourceBundle.getValue("Designer.Util.DesignerUtil.installAnywhereUninstallComponent"));
          uninstallPiece.setShortName("Uninstall_ZG-IA");
          uninstallPiece.setComment(IAResourceBundle.getValue("Designer.Util.DesignerUtil.installAnywhereUninstallComponentComment"));
          return uninstallPiece;
    }

    /**
     * Replaces the pre- and post-uninstall action lists with fresh defaults: an intro panel, then
     * feature-selection panels when edition feature 20 or build flag 25 is set and the uninstaller
     * allows feature uninstall; after uninstalling, a completion panel and a reboot action. A
     * console variant follows each panel only when console UI is supported and build flag 15 is
     * off. The post list object is also passed to setUninstallActions.
     */
    public static void addDefaultUninstallPanels(Installer installer) {
       RebootAction rebootAction;
       UninstallIntroAction introAction;
       UninstallAllOrFeaturesAction allOrFeaturesAction = null;
       CustomizeBundles customizeBundlesAction = null;
       AllOrFeaturesActionConsole allOrFeaturesAction_console = null;
       CustomizeBundlesConsole customizeBundlesAction_console = null;
       UninstallCompleteAction uninstallCompleteAction;
       UninstallIntroActionConsole introAction_console;
       UninstallCompleteActionConsole uninstallCompleteAction_console;
       Vector installActions;
       Vector uninstallActions;
       boolean useConsole = !EditionFeatures.hasBuildFlag(15) && installer.getSupportsConsoleUI();
       boolean supportsFeatureUninstall = true;

       // With no uninstaller yet, feature uninstall counts as supported.
       if (installer.getUninstaller() != null) {
           supportsFeatureUninstall = installer.getUninstaller().getFeatureUninstallEnabled();
       }

       introAction = new UninstallIntroAction();
       introAction.setInstaller(installer);
       introAction_console = new UninstallIntroActionConsole();
       introAction_console.setInstaller(installer);
       if(EditionFeatures.hasFeature(20L) || EditionFeatures.hasBuildFlag(25))
       {
    	   allOrFeaturesAction = new UninstallAllOrFeaturesAction();
    	   allOrFeaturesAction.setInstaller(installer);
    	   allOrFeaturesAction_console = new AllOrFeaturesActionConsole();
    	   allOrFeaturesAction_console.setInstaller(installer);
    	   customizeBundlesAction = new CustomizeBundles();
    	   customizeBundlesAction.setInstaller(installer);
    	   customizeBundlesAction_console = new CustomizeBundlesConsole();
    	   customizeBundlesAction_console.setInstaller(installer);
       }
       uninstallCompleteAction = new UninstallCompleteAction();
       uninstallCompleteAction.setInstaller(installer);
       uninstallCompleteAction_console = new UninstallCompleteActionConsole();
       uninstallCompleteAction_console.setInstaller(installer);
       rebootAction = new RebootAction();
       rebootAction.setInstaller(installer);
       rebootAction.setToDefaults();
       installActions = new Vector();
       uninstallActions = new Vector();

       installActions.addElement(introAction);
       if (useConsole) {
           installActions.addElement(introAction_console);
       }
       if(EditionFeatures.hasFeature(20L) || EditionFeatures.hasBuildFlag(25))
       {
	       if (supportsFeatureUninstall) {
	           installActions.addElement(allOrFeaturesAction);
	       }
	       if (useConsole && supportsFeatureUninstall) {
	           installActions.addElement(allOrFeaturesAction_console);
	       }
	       if (supportsFeatureUninstall) {
	           installActions.addElement(customizeBundlesAction);
	       }
	       if (useConsole && supportsFeatureUninstall) {
	           installActions.addElement(customizeBundlesAction_console);
	       }
       }
       uninstallActions.addElement(uninstallCompleteAction);
       if (useConsole) {
           uninstallActions.addElement(uninstallCompleteAction_console);
       }
       // The reboot action comes last, after the completion panels.
       uninstallActions.addElement(rebootAction);
       installer.setUninstallActions(uninstallActions);

       installer.setPreUninstallActions(installActions);
       installer.setPostUninstallActions(uninstallActions);
    }

    /**
     * Returns the subtree in post-order, each child's subtree before the piece itself, so the root
     * comes last; for R with children A (holding A1) and B the result is [A1, A, B, R].
     */
    public static Vector getDepthFirstVisualTreeForInstallPiece(InstallPiece ip) {
         Vector treePieces = new Vector();
         Enumeration children = ip.getVisualChildren();
         InstallPiece childPiece = null;
         while (children != null && children.hasMoreElements()) {
             childPiece = (InstallPiece) children.nextElement();
             Enumeration useEnum = getDepthFirstVisualTreeForInstallPiece(childPiece).elements();
             while (useEnum.hasMoreElements()) {
                         treePieces.addElement(useEnum.nextElement());
                    }
         }
         treePieces.addElement(ip);
         return treePieces;
    }
    /**
     * Filters the installer's whole visual tree, in post-order, down to Subinstaller pieces.
     */
    public static Vector getAllSubinstallersInInstaller(Installer installer) {
       Enumeration allPieces = getDepthFirstVisualTreeForInstallPiece(installer).elements();
       Vector returnVector = new Vector();
       while (allPieces.hasMoreElements()){
          Object obj = allPieces.nextElement();
          if (obj instanceof Subinstaller) {
            returnVector.addElement(obj);
          }
       }
       return returnVector;
    }
    /**
     * Returns true as soon as one subinstaller uses an install-time subinstaller.
     */
    public static boolean installerHasInstallTimeSubinstallers(Installer installer) {
       Enumeration subinstallers = getAllSubinstallersInInstaller(installer).elements();
       while (subinstallers.hasMoreElements()) {
            if (((Subinstaller)subinstallers.nextElement()).getUsesInstallTimeSubInstaller()) {
                return true;
            }
       }
       return false;
    }
    //this will remove any install pieces with a reference to the project in the installer and the installer's install
    //tree.
    public static void recursivelyDestroyProjectInInstaller(Installer installer, Project project) {
        // PreInstallActions.
        Enumeration preInstallPieces = installer.getPreInstallActions().elements();
        // Pieces are matched to the project by identity; matches are detached from their visual
        // parent and from the installer, while the rest go into a new list, in their old order,
        // that replaces the old one.
        Vector v = new Vector();
        InstallPiece ip = null;
        //only want to keep pieces in structure whose projects do NOT match input project
        while (preInstallPieces.hasMoreElements()) {
            ip = (InstallPiece) preInstallPieces.nextElement();
            if (ip.getProject() == project) {
                ip.setVisualParent(null);
                installer.removeVisualChild(ip);
            }
            else {
                v.addElement(ip);
            }
        }
        installer.setPreInstallActions(v);

        // PostInstallActions
        Vector v1 = new Vector();
        Enumeration postInstallPieces = installer.getPostInstallActions().elements();
        while (postInstallPieces.hasMoreElements()) {
            ip = (InstallPiece) postInstallPieces.nextElement();
            if (ip.getProject() == project) {
                ip.setVisualParent(null);
                installer.removeVisualChild(ip);
            }
            else {
                v1.addElement(ip);
            }
        }
        installer.setPostInstallActions(v1);

        // Then the whole visual tree under the installer and each feature's tree are pruned.
        recursivelyDestroyProjectInInstallPiece(installer, project);

        //now go through bundle feature list
        Enumeration bundles = installer.getInstallBundles();
        while (bundles.hasMoreElements()) {
            recursivelyDestroyProjectInInstallPiece((InstallBundle) bundles.nextElement(), project);
        }
    }

    /**
     * Children are handled first, from the end backward so removals do not shift entries still to
     * visit. A piece is then removed only if it belongs to the project and has no visual children
     * left, so a project piece still holding pieces of other projects stays. Removal notifies its
     * target listeners, detaches it from its visual parent, which must not be null, and removes it
     * from each install parent.
     */
    public static void recursivelyDestroyProjectInInstallPiece(InstallPiece ip, Project project) {
        ip.getVisualChildren();
        Vector children = ip.getVisualChildrenVector();
        if (children != null) {
            for (int i=children.size()-1; i >= 0; i--) {
                recursivelyDestroyProjectInInstallPiece((InstallPiece)children.elementAt(i), project);
            }
        }
        if ((ip.getProject() == project) &&
            (ip.getVisualChildrenVector() == null || ip.getVisualChildrenVector().size() == 0)) {
                ip.notifyAllTargetListeners();
                ip.getVisualParent().removeVisualChild(ip);
                ip.setVisualParent(null);
                ip.getInstallParents(); //this is to make sure the lists are never null
                Vector parents = ip.getInstallParentsVector();
                for (int i=parents.size()-1; i >= 0; i--) {
                    ((InstallPiece)parents.elementAt(i)).removeInstallChild(ip);
                }
        }
    }

    /**
     * Sets installer and project on ip and recursively on its rules, visual children and install
     * children; a piece reachable along several of these paths is simply set again.
     */
    public static void recursivelySetProject(InstallPiece ip, Installer installer, Project project) {
        ip.setInstaller(installer);
        ip.setProject(project);
        Enumeration en = ip.getRules();
        if (en != null) {
            while (en.hasMoreElements()) {
                recursivelySetProject((InstallPiece)en.nextElement(), installer, project);
            }
        }
        en = ip.getVisualChildren();
        if (en != null) {
            while (en.hasMoreElements()) {
                recursivelySetProject((InstallPiece)en.nextElement(), installer, project);
            }
        }
        en = ip.getInstallChildren();
        if (en != null) {
            while (en.hasMoreElements()) {
                recursivelySetProject((InstallPiece)en.nextElement(), installer, project);
            }
        }
    }

    /**
     * Built on the first call and reused afterwards; it accepts the names isImage accepts,
     * ignoring the directory.
     */
    public static FilenameFilter getImageFilenameFilter() {
        if (imageFilter == null) {
            imageFilter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return isImage(name);
                }
            };
        }

        return imageFilter;
    }
    /**
     * Accepts names ending in .gif in any case.
     */
    public static FilenameFilter getGifFilenameFilter() {
        if (gifFilter == null) {
            gifFilter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".gif");
                }
            };
        }

        return gifFilter;
    }
    /**
     * Accepts names ending in .icns in any case.
     */
    public static FilenameFilter getIconsFilenameFilter() {
        if (iconsFilter == null) {
            iconsFilter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".icns");
                }
            };
        }

        return iconsFilter;
    }

    /**
     * Built on the first call and reused afterwards; it accepts the names isCodeArchive accepts.
     */
    public static FilenameFilter getCodeArchiveFilenameFilter() {
        if (codeArchiveFilter == null) {
            codeArchiveFilter = new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return isCodeArchive(name);
                }
            };
        }

        return codeArchiveFilter;
    }

    /**
     * Suffix test for .jar, .zip, .ear and .war, ignoring case; null gives false.
     */
    public static boolean isCodeArchive(String name) {
        if (name != null) {
            name = name.toLowerCase();
            return (name.endsWith(".jar") || name.endsWith(".zip") ||
                    name.endsWith(".ear") || name.endsWith(".war"));
        }
        return false;
    }

    /**
     * Suffix test for .jpeg, .jpg, .gif and .png, ignoring case; null gives false.
     */
    public static boolean isImage(String name) {
        if (name != null) {
            name = name.toLowerCase();
            return (name.endsWith(".jpeg") || name.endsWith(".jpg") || name.endsWith(".gif") || name.endsWith(".png"));
        }
        return false;
    }

    /**
     * Suffix test for .ico, ignoring case; null gives false.
     */
    public static boolean isIconFile(String name)
    {
        if(null != name)
        {
            name = name.toLowerCase();
            return name.endsWith(".ico");
        }

        return false;
    }


    /**
     * Cuts everything from the last ".iap" on, then one leading dot: in ".myproj.iap_xml" the
     * suffix starts at 7, leaving ".myproj" and then "myproj". The name left after the cut must
     * not be empty, because its first character is read.
     */
    public static String formatProjectFilename(String projectFilename) {
        int index = projectFilename.lastIndexOf(".iap");
        if (index != -1) {
            projectFilename = projectFilename.substring(0, index);
        }
        //there can also be "." based .iap_xml relative filenames
        if (projectFilename.charAt(0) == '.') {
            projectFilename = projectFilename.substring(1);
        }
        return projectFilename;
    }

    public static File getResourceExtrasDirectory() {
        return new File(ZGUtil.getResourceDirectory(), "extras");
    }

    /**
     * Builds the path of the update client in the resources update folder according to the host
     * platform; whether the file exists is not checked.
     */
    public static File getUpdateFile() {
        File f = new File(ZGUtil.getResourceDirectory(), "update");
        File exe = null;
        if (ZGUtil.MACOSX) {
            exe = new File(f, "PowerUpdate Client.app/Contents/MacOS/JavaApplicationStub");
        }
        else if (ZGUtil.WIN32) {
            exe = new File(f, "update.exe");
        }
        else {
            exe = new File(f, "update");
        }
        return exe;
    }

    /**
     * Asks the ProjectBuilder tied to this installer whether a build is running.
     */
    public static boolean getBuildingNow(Installer installer) {
        ProjectBuilder builder = (ProjectBuilder) ProjectBuilder.forInstaller(installer);
        return builder.isBuilding();
    }

    /**
     * Returns the first open frame, in Frame.getFrames order, that is a StartupFrame or a
     * DesignerFrame, or null.
     */
    private static Frame findInstallerFrame() {
        Frame frame = null;
        Frame[] frames = Frame.getFrames();
        for (int i=0; i<frames.length && frame == null; i++) {
            if ((Object) frames[i] instanceof StartupFrame || frames[i] instanceof DesignerFrame) {
                frame = frames[i];
            }
        }
        return frame;
    }

    /**
     * When a startup or designer window is open, that window decides, through confirmExit(true) on
     * Windows and confirmClose elsewhere, and its answer is returned. With neither open, shutdown
     * tasks run with their exceptions ignored, the update service is stopped, on Windows a new
     * designer process is started, and the JVM exits, so that branch does not return.
     */
    public static boolean shutdownIA() {
        boolean continueShutdown = false;
        Frame frame = findInstallerFrame();
        if ((Object) frame instanceof StartupFrame) {
            StartupFrame frame1 = (StartupFrame) (Object) frame;
            if (ZGUtil.WIN32) {
                continueShutdown = frame1.confirmExit(true);
            }
            else {
                continueShutdown = frame1.confirmClose();
            }
        }else if(frame instanceof DesignerFrame){
            DesignerFrame frame1 = (DesignerFrame) frame;
            if (ZGUtil.WIN32) {
                continueShutdown = frame1.confirmExit(true);
            }
            else {
                continueShutdown = frame1.confirmClose();
            }
        } else {
            // No designer window is open: finish up and exit.
            try {
                ShutdownTasks.runAll();
            } catch (Exception e) {}

            continueShutdown = true;

            UpdateFacade.getInstance().stopAndExitFNCService();

            if (ZGUtil.WIN32) {
                restartIA();
            }

            System.exit(0);
        }
        return continueShutdown;
    }

    /**
     * Starts the executable named here from the user.dir directory without waiting for it; a
     * failure to start is only reported on standard error.
     */
    public static void restartIA() {

        try {
            new ProcessBuilder(System.getProperty("user.dir") + File.separator + "InstallAnywhere.exe").start();

            System.out.println("Restarting the designer.");

        } catch (IOException e) {
            System.err.println("Error restarting the designer. " + e.getMessage());
        }


    }

    /**
     * When maintenance mode is on and its first auto-populate has not happened, moves every
     * pre-install action into one ActionGroup guarded by an installation running-mode rule and
     * leaves that group as the only pre-install action. The install progress label index becomes
     * the number of moved actions plus one, so 4 actions give 5.
     */
    public static void setDefaultMaintModeEnabledDefaultInstallPanels(Installer installer) {

       if(!installer.getMaintModeConfigs().isMaintModeSupportEnabled()){
            return;
        }
       if (installer.getMaintModeConfigs().isFirstTimeMaintModeAutoPopulateDone()) {
           return;
       }

        Vector preInstallActions = installer.getPreInstallActions();
        int labelIndex = 0;


        //=============wrap up the Install Label actions to an Action Group======
            ActionGroup installWrapup = new ActionGroup();
            // The rule is added to the group and also turned into the group's rule expression by
            // ZGUtil.
            RunningModeChk rc = new RunningModeChk();

            rc.setCheckIsInstallation(true);
            installWrapup.addRule(rc);
            ZGUtil.setRuleExpressionForInstallPiece(installWrapup,rc);
            installWrapup.setInstaller(installer);
            installWrapup.setGroupName(IAResourceBundle.getValue("Designer.Customizer.TMaintenance.installActionGroup"));
        //====================
        if (preInstallActions != null) {
            for (Enumeration preInstallActionsEnum = preInstallActions.elements();preInstallActionsEnum.hasMoreElements();) {
                InstallPiece ipTmpInstall = (InstallPiece) preInstallActionsEnum.nextElement();
                labelIndex++;
                // Each moved action becomes a visual child of the group, in its original order.
                installWrapup.addVisualChild(ipTmpInstall);
            }
        }

        // The list is cleared only after the group has taken every action, and the group then
        // becomes its single entry.
        preInstallActions.clear();

        installer.getPreInstallActions().addElement(installWrapup);
        //==============

        labelIndex++;
        installer.setInstallProgressLabelIndex(labelIndex);


    }

    /**
     * Same wrapping for the pre-uninstall actions with an uninstallation rule; the install
     * progress label index is not touched.
     */
    public static void setDefaultMaintModeEnabledDefaultUnInstallPanels(Installer installer){


         if(!installer.getMaintModeConfigs().isMaintModeSupportEnabled()){
            return;
        }
        if (installer.getMaintModeConfigs().isFirstTimeMaintModeAutoPopulateDone()) {
             return;
        }
        Vector preUnInstallActions = installer.getPreUninstallActions();

        //=============wrap up the unInstall Label actions to an Action Group======
            ActionGroup uninstallWrapup = new ActionGroup();
            RunningModeChk rc = new RunningModeChk();
            rc.setCheckIsUninstallation(true);
            uninstallWrapup.addRule(rc);
            ZGUtil.setRuleExpressionForInstallPiece(uninstallWrapup,rc);
            uninstallWrapup.setInstaller(installer);
            uninstallWrapup.setGroupName(IAResourceBundle.getValue("Designer.Customizer.TMaintenance.uninstallActionGroup"));
        //====================
        if (preUnInstallActions != null) {
            for (Enumeration uninstallPriorActionsEnum = preUnInstallActions.elements();
                 uninstallPriorActionsEnum.hasMoreElements();) {
                InstallPiece ipTmpUnInstall = (InstallPiece) uninstallPriorActionsEnum.nextElement();
                uninstallWrapup.addVisualChild(ipTmpUnInstall);

            }
        }

        preUnInstallActions.clear();

        installer.getPreUninstallActions().addElement(uninstallWrapup);

    }

    /**
     * Runs only when maintenance mode and add-features are on and their first population has not
     * been done. Builds a group guarded by an add-features rule holding intro and install-set
     * panels for Swing and for console, each only if supported, appends it after the existing
     * pre-install actions, and sets the install progress label index to 0.
     */
    public static void setDefaultMaintModeEnabledDefaultAddFeaturesPanels(Installer installer){

       if(!installer.getMaintModeConfigs().isMaintModeSupportEnabled()){
            return ;
        }
     if(!installer.getMaintModeConfigs().isAddFeaturesEnabled()){
         return ;
     }

      if(installer.getMaintModeConfigs().isFirstTimeAddFeaturesPopulationDone()){
         return;
      }
       ActionGroup addFeatures = new ActionGroup();
        addFeatures.setInstaller(installer);

        RunningModeChk rc = new RunningModeChk();
        rc.setCheckIsAddFeatures(true);
        addFeatures.addRule(rc);

        ZGUtil.setRuleExpressionForInstallPiece(addFeatures,rc);
        //=====
        addFeatures.setGroupName(IAResourceBundle.getValue("Designer.Customizer.TMaintenance.addFeatures"));

        if(installer.getSupportsSwingUI()){

            IntroActionAddFeature intro = new IntroActionAddFeature();
            addFeatures.addVisualChild(intro);

        // The install-set panel gets label index 0.
        ChooseInstallSetAction choose = addChooseInstallSetActionPanel(installer, 0);
            addFeatures.addVisualChild(choose);

      }

      if (installer.getSupportsConsoleUI()) {

            IntroActionAddFeatureConsole introConsole = new IntroActionAddFeatureConsole();
            addFeatures.addVisualChild(introConsole);

            ChooseInstallSetActionConsole chooseInstallConsole = addChooseInstallSetActionConsolePanel(installer, 0);
            addFeatures.addVisualChild(chooseInstallConsole);
      }

      // Appended after the existing pre-install actions rather than replacing them.
      installer.getPreInstallActions().addElement(addFeatures);

      installer.setInstallProgressLabelIndex(0);


    }


     /**
      * Like the add-features setup but with a repair rule and intro panels only, gated on repair
      * being enabled and its first population not yet done; the group is appended to the
      * pre-install actions.
      */
     public static void setDefaultMaintModeEnabledDefaultRepairInstallPanels(Installer installer){

         if (!installer.getMaintModeConfigs().isMaintModeSupportEnabled()) {
             return;
         }
         if (!installer.getMaintModeConfigs().isRepairInstallsEnabled()) {
             return;
         }

         if (installer.getMaintModeConfigs().isFirstTimeRepairProductPopulationDone()) {
             return;
          }

         ActionGroup repairWrapup = new ActionGroup();
         RunningModeChk rc = new RunningModeChk();
         rc.setCheckIsRepairInstallation(true);
         repairWrapup.addRule(rc);
         ZGUtil.setRuleExpressionForInstallPiece(repairWrapup, rc);
         //=====
         repairWrapup.setInstaller(installer);
         repairWrapup.setGroupName(IAResourceBundle.getValue(
                 "Designer.Customizer.TMaintenance.repairInstallation"));

         if (installer.getSupportsSwingUI()) {
             // SWING UI
             IntroActionRepairFeature intro = new IntroActionRepairFeature();
             repairWrapup.addVisualChild(intro);
         }

         if (installer.getSupportsConsoleUI()) {
             //CONSOLE UI
             IntroActionRepairFeatureConsole introConsole = new IntroActionRepairFeatureConsole();
             repairWrapup.addVisualChild(introConsole);
         }

        installer.getPreInstallActions().addElement(repairWrapup);


         installer.setInstallProgressLabelIndex(0);


    }

    /**
     * Builds a remove-features group holding an intro followed by a bundle customizer for each
     * supported UI, and appends it to the pre-uninstall actions, not the pre-install ones.
     */
    public static void setDefaultMaintModeEnabledDefaultRemoveFeaturesPanels(Installer installer){

     if (!installer.getMaintModeConfigs().isMaintModeSupportEnabled()) {
         return ;
     }
     if (!installer.getMaintModeConfigs().isRemoveFeaturesEnabled()) {
         return ;
     }
     if (installer.getMaintModeConfigs().isFirstTimeRemoveFeaturesPopulationDone()) {
         return ;
     }
     ActionGroup removeFeatures = new ActionGroup();
     RunningModeChk rc = new RunningModeChk();
     rc.setCheckIsRemoveFeatures(true);
     removeFeatures.addRule(rc);
     ZGUtil.setRuleExpressionForInstallPiece(removeFeatures,rc);
     //=====
     removeFeatures.setInstaller(installer);
     removeFeatures.setGroupName(IAResourceBundle.getValue("Designer.Customizer.TMaintenance.removeFeatures"));

     if (installer.getSupportsSwingUI()) {
         //SWING
         CustomizeBundles cb = new CustomizeBundles();
         cb.setInstaller(installer);

         IntroActionRemoveFeature intro = new IntroActionRemoveFeature();
         removeFeatures.addVisualChild(intro);
         removeFeatures.addVisualChild(cb);
     }

     if (installer.getSupportsConsoleUI()) {
         //CONSOLE
         CustomizeBundlesConsole cbConsole = new CustomizeBundlesConsole();
         cbConsole.setInstaller(installer);

         IntroActionRemoveFeatureConsole introConsole = new IntroActionRemoveFeatureConsole();
         removeFeatures.addVisualChild(introConsole);
         removeFeatures.addVisualChild(cbConsole);
     }
     installer.getPreUninstallActions().addElement(removeFeatures);


    }

    /**
     * Only creates and returns the panel, with the given label index and label option 2; the
     * caller adds it to a group or list.
     */
    public static ChooseInstallSetAction addChooseInstallSetActionPanel(Installer installer, int index) {
       ChooseInstallSetAction action = new ChooseInstallSetAction();
       action.setInstaller(installer);
       action.setLabelIndex(index);
       action.setLabelOption(2);

       return action;
    }


    /**
     * Creates the console panel bound to the installer; index is not applied to it.
     */
    public static ChooseInstallSetActionConsole addChooseInstallSetActionConsolePanel (Installer installer, int index){

         ChooseInstallSetActionConsole chooseInstallConsole = new ChooseInstallSetActionConsole();
         chooseInstallConsole.setInstaller(installer);

         return chooseInstallConsole;

     }

    /**
     * Turns off maintenance mode and each of its features, and clears the matching static flags on
     * TAdvanced, which live in that class rather than in this installer.
     */
    public static void setMaintModeConfigurations(Installer installer) {

        MaintModeConfiguration maintModeConfigs = installer.getMaintModeConfigs();
        maintModeConfigs.setMaintModeSupportEnabled(false);
        maintModeConfigs.setAddFeaturesEnabled(false);
        maintModeConfigs.setRepairInstallsEnabled(false);
        maintModeConfigs.setRemoveFeaturesEnabled(false);
        maintModeConfigs.setUninstProductEnabled(false);
        TAdvanced.maintModeSupport = false;
        TAdvanced.addFeatureSelected = false;
        TAdvanced.removeFeatureSelected = false;
        TAdvanced.repairFeatureSelected = false;

    }

    /**
     * Inverts the recursive-uninstall flag of every InstallDirCont, so a second run restores the
     * original values; it must run once per migrated project.
     */
    public static void migrateSpeedFolderOption(Installer installer) {
        for (Enumeration e = installer.getChildrenOfType(InstallDirCont.class); e.hasMoreElements(); ) {
            InstallDirCont d = (InstallDirCont) e.nextElement();
            d.setRecursivelyUninstall(!d.getRecursivelyUninstall());
        }
    }

    /**
     * Shows, or in console mode prints, the localized notice after removing tags with the pattern
     * <[^>]*>, so "<b>Note</b>" becomes "Note"; always returns true.
     */
    public static boolean checkAndAlertServerTypeReconfiguration(String actionConfig) {
        IAStatement alert;
        String alertText;

        alert = new IAStatement(IAResourceBundle.getValue("Designer.Util.DesignerUtil.conversionMessage.displayInformationDBServerType"));
        alertText = alert.toString();
        alertText = alertText.replaceAll("<[^>]*>", "");

        if (ZGUtil.isDesignerConsoleMode()) {
            System.err.println(alertText);
        }
        else {
            AlertDialog dialog = new AlertDialog(new Frame(),
                IAResourceBundle.getValue("Designer.Build.BuildInstaller.iaBuilder"),
                IAResourceBundle.getValue("Designer.Build.BuildInstaller.iaProjectLoadString"),
                alertText);
            dialog.setVisible(true);
        }
        return true;
    }

    /**
     * Same as the notice above but keeps any markup in the text; always returns true.
     */
    public static boolean migrationMessageForJEEHost(String actionConfig) {
        IAStatement alert;
        String alertText;

        alert = new IAStatement(IAResourceBundle.getValue("Designer.Util.DesignerUtil.jeeHost.migrationMessage"));
        alertText = alert.toString();

        if (ZGUtil.isDesignerConsoleMode()) {
            System.err.println(alertText);
        } else {
            AlertDialog dialog = new AlertDialog(new Frame(),
                IAResourceBundle.getValue("Designer.Build.BuildInstaller.iaBuilder"),
                IAResourceBundle.getValue("Designer.Build.BuildInstaller.iaProjectLoadString"),
                alertText);
            dialog.setVisible(true);
        }
        return true;
    }

    /**
     * Works only on 64-bit Windows; other systems get a message dialog. Looks up installed
     * products by name in the product registry at a custom location under the system drive, counts
     * those whose folder holds the expected jar that isSpringBootJar accepts, and, if any,
     * launches the last one with a command line built from the project's paths once the user
     * confirms. In the other cases a fixed web page is opened.
     */
    public static void launchCA(DesignerFrame    _this,
                              Installer installer) {
                if (ZGUtil.isOSWin64Bit()) {

                    SoftwareObjectSearchCriteria criteria = new SoftwareObjectSearchCriteria();
                    criteria.setName("FlexNet Code Aware");

                    // RegistryLocation's custom location is static, so it is switched on only
                    // around the getProducts query and reset on both the empty and the found
                    // paths.
                    RegistryLocation.useCustomLocation = true;
                    InstallerProxy ip= new InstallerProxy(installer);
                    // The registry folder is the SYSTEMDRIVE value plus "\Program Files\" and a
                    // fixed folder name; the drive value is also printed to standard output.
                    String system_drive = System.getenv("SYSTEMDRIVE");
                    System.out.println("system_drive is = "+system_drive);
                    StringBuilder std = new StringBuilder();

                    std.append(system_drive).append("\\");
                    std.append("Program Files").append("\\");
                    std.append("Zero G Registry");

                    File std_dir = new File(std.toString());

                    RegistryLocation.customLocationPath =  std_dir.getAbsolutePath();

                    // The registry service is obtained through an InstallerProxy wrapping the
                    // project's installer.
                    ProductRegistryService productService = (ProductRegistryService) ip.getService(ProductRegistryService.class);

                    Product[] products = productService.getProducts(criteria);

                    // No registered product: the count variable is set to -1, the web page is
                    // opened and the method returns.
                    if(products == null || products.length == 0)
                    {
                        ip.setVariable("ca.instance.count", "-1");
                        openUrl("https://products.example/code-analysis/");
                        RegistryLocation.useCustomLocation = false;
                        RegistryLocation.customLocationPath = "";
                        return;
                    }

                    RegistryLocation.useCustomLocation =false;
                    RegistryLocation.customLocationPath = "";
                    int ca_instance_count = 0;
                    String file_path ="";

                    boolean isSpringBootArchive = false;

                    // file_path keeps the location of the last accepted product, which is the one
                    // launched.
                    for (Product product : products) {

                        String location = product.getLocation();
                        // Products whose folder lacks the jar are skipped.
                        String caJarFile = location + File.separator + "codeaware.jar";
                        File file = new File(caJarFile);
                        if (file.exists()) {
                            isSpringBootArchive = isSpringBootJar(caJarFile);
                            if(isSpringBootArchive)
                            {
                                ca_instance_count++;
                                file_path = location;
                            }
                        }
                    }

                    // The number of accepted products is stored in the "ca.instance.count"
                    // variable.
                    ip.setVariable("ca.instance.count",ca_instance_count);

                    if(ca_instance_count > 0)
                    {


                        StringBuilder exec_cmd = new StringBuilder();
                        // Despite its name this is the separator doubled, used to escape
                        // backslashes in the command text; "C:\Tools" becomes "C:\\Tools".
                        String newLine = File.separator+File.separator;

                        String folder_path = file_path.replace(File.separator,newLine);
                        String run_mode = "-Drun.mode=installanywhere";
                        String exec_jar = folder_path+ newLine + "codeaware.jar";
                        String scanPaths=folder_path + newLine + "scan.paths";
                        // The tool runs on the Java runtime under the product's jre\bin folder.
                        String ca_jre=folder_path + newLine + "jre" + newLine + "bin" + newLine + "java.exe";
                        // The build executable is looked for in the parent of the designer's
                        // resource directory.
                        String resource = ZGUtil.getResourceDirectory().getParent().replace(File.separator,newLine);
                        String buildPath = "\\\""+resource + newLine + "build.exe\\\"";
                        String projectFile = "\\\""+installer.getProjectFile().getAbsolutePath().replace(File.separator, newLine)+ "\\\"";
                        String projectPath = installer.getProjectFile().getAbsolutePath();
                        // Despite its name this holds the project's directory, which becomes the
                        // report output directory.
                        String projectName = projectPath.substring(0,projectPath.lastIndexOf(File.separator));
                        String output_dir = projectName.replace(File.separator, newLine);
                        // The report name is a fixed prefix plus the project file's base name, so
                        // ...\demo.iap_xml ends in "demo"; the path must contain ".iap_xml" after
                        // its last separator.
                        String output_file_name = "CodeAwareReport_"+projectPath.substring(projectPath.lastIndexOf(File.separator)+1,projectPath.indexOf(".iap_xml"));

                        // The exec.cmd property nests a second command, the build executable with
                        // -cascanstage, the project file and the scan paths file, inside one
                        // quoted value, so its inner quotes are escaped as \".
                        String exec = "-Dexec.cmd=" + "\"" + buildPath
                                + " -cascanstage " + projectFile + " \\\"" +scanPaths + "\\\"" + "\"";

                        String dir = folder_path + newLine;
                        String outputDir=output_dir +newLine;

                        // The resulting order is the quoted java.exe, -jar, the run-mode,
                        // exec.cmd, scan.path, output.dir and project.name properties, and finally
                        // the quoted jar path.
                        exec_cmd.append("\"")
                                .append(ca_jre)
                                .append("\"")
                                .append(" ");
                        exec_cmd.append("-jar")
                                .append(" ");
                        exec_cmd.append(run_mode)
                              .append(" ");
                        exec_cmd.append(exec)
                                .append(" ");
                        exec_cmd.append("-Dscan.path=\"")
                                .append(scanPaths)
                                .append("\"")
                                .append(" ");
                        exec_cmd.append("-Doutput.dir=\"")
                                .append(outputDir)
                                .append("\"")
                                .append(" ");
                        exec_cmd.append("-Dproject.name=\"")
                                .append(output_file_name)
                                .append("\"")
                                .append(" ");
                        exec_cmd.append("\"")
                        		.append(exec_jar)
                        		.append("\"");



                        // The jar path built with the doubled separators is checked before asking
                        // the user; when it is missing, the web page is opened instead.
                        File f = new File(exec_jar);
                        if(!f.exists())
                        {
                        	openUrl("https://products.example/code-analysis/");
                            return;
                        }

                        // Only a cancel answer from the designer's confirmation stops the launch;
                        // the command is then echoed to standard output.
                        if (_this.confirmCodeAwareLaunch()  == JOptionPane.CANCEL_OPTION)
                            {
                                return;
                            }
                            System.out.println(exec_cmd.toString());
                            System.out.println();


                        try {
                            // Started with the product folder as working directory and the
                            // inherited environment, without waiting; a failure to start is only
                            // printed.
                            Runtime.getRuntime().exec(exec_cmd.toString(),null, new File(dir));

                        } catch (IOException e) {

                            System.err.println("Failed to start Code Aware.");
                        }
                    }
                    else
                    {
		                    	// Reached when products are registered but none of them has an
		                    	// accepted jar.
		                    	openUrl("https://products.example/code-analysis/");
		                        System.err.println("Error occurred, while detecting CA instances.");
                    }
                }
                else{

                    JOptionPane.showMessageDialog(_this,
                            IAResourceBundle.getValue("Designer.Customizer.DesignerGUI.runCodeAwareAnalysisOSSupportMsg")
                    );

                }
    }

    /**
     * Loads the launcher class named below through a new URLClassLoader over the jar, with the
     * system class loader as parent, and returns true if it loads and can be instantiated. Each
     * caught exception is printed and yields false, and the loader is closed in every case.
     */
    private static boolean isSpringBootJar(String jarPath) {


        if (jarPath != null) {
            URLClassLoader urlClassLoader = null;
            boolean isSpringBootArchive = false;

            try {
                URL url = new File(jarPath).toURI().toURL();
                urlClassLoader = new URLClassLoader(new URL[]{url}, ClassLoader.getSystemClassLoader());

                String springBootClz = "org.springframework.boot.loader.JarLauncher";

                Class<?> cls = urlClassLoader.loadClass(springBootClz);

                if (cls != null) {

                    Object obj = cls.newInstance();
                    if (obj != null) {
                        isSpringBootArchive = true;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                if (urlClassLoader != null) {
                    try {
                        urlClassLoader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return isSpringBootArchive;
        }

        return false;

    }

    /**
     * Opens url in the default browser when desktop browsing is supported, ignoring I/O and URI
     * errors. Without desktop support the URL is printed; with desktop support but no browse
     * action nothing happens.
     */
    private static void openUrl(String url)
    {
        if(Desktop.isDesktopSupported())
        {
            Desktop dk = Desktop.getDesktop();
            try
            {
                if (dk.isSupported(Desktop.Action.BROWSE))
                {
                    dk.browse(new URI( url ));
                }

            }
            catch (IOException|URISyntaxException e)
            {
            
            }
        }
        else {
            System.out.println("Visit: " + url);
           
        }
    }
}
