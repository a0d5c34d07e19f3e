/*
 * Finds VM packs, zip files ending in .vm with a vm.properties entry, in the user and installer VM
 * directories and, when the edition check passes, in paths from preferences and a system property,
 * then sorts each into per-platform lists. reload drives it: loadVMPacks scans and categorizes,
 * buildGenericUnixList merges the Unix lists, and observers are told last. The lists are static,
 * so all instances share them and a reload through any instance replaces them. Lookups find a pack
 * by name within one platform code or across all.
 */
package com.zerog.ia.designer.util;

import com.zerog.ia.installer.util.Preferences;
import com.zerog.ia.installer.util.ZGPathManager;
import com.zerog.util.ObjectKeeper;
import com.zerog.util.ZGUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import unnamed.VMPack;
import unnamed.EditionCheck;
import unnamed.DesignerLog;
import unnamed.ChangeObservable;

public class ChooseBundledVMs
{
  public static final String SYSTEM_ENV_VM_PACK_PATHS_STR = "IA_VM_PACK_PATHS";
  /**
   * Replaced with new vectors on each reload, so a vector obtained from a getter before a reload
   * keeps its old contents; fetch again after a change notification.
   */
  private static Vector win32VMs = null;
  private static Vector genericUnixVMs = null;
  private static Vector solarisVMs = null;
  private static Vector linuxVMs = null;
  private static Vector macOS9VMs = null;
  private static Vector hpUxVMs = null;
  private static Vector aixVMs = null;
  private static Vector macosxVMs = null;
  private static Vector win64VMs = null;
  private static Vector otherUnixVMs = null;//for other UNIX VMs

  /**
   * Platform codes for getVMPropertyByName; ALL_PLATFORMS (7) searches every list and is what the
   * one-argument lookups pass.
   */
  public static final int UNSUPPORTED_PLATFORM = -1;
  public static final int WIN32 = 0;
  public static final int UNIX = 1;
  public static final int SOLARIS = 2;
  public static final int LINUX = 3;
  public static final int MACOS9 = 4;
  public static final int HPUX = 5;
  public static final int AIX = 6;
  public static final int ALL_PLATFORMS = 7;
  public static final int MACOSX = 8;
  public static final int WIN64 = 9;

  private static ChooseBundledVMs instance = null;
  /**
   * Read once from Preferences when the class loads; later preference changes do not move it.
   */
  private static final File installerVMsDirectory = Preferences.getPreferences().getInstallerVMsDirectory();
  private static File userInstallerVMsDirectory = null;
  private ChangeObservable observable = new ChangeObservable();

  /**
   * Created on the first call; if the constructor throws, the error is printed, null is returned
   * and the next call tries again.
   */
  public static ChooseBundledVMs getInstance() {
    if (instance == null) {
      try {
        instance = new ChooseBundledVMs();
        ObjectKeeper.addObject(instance);
      } catch (Exception ex) {
        System.err.println("ChooseBundledVMs: Exception while instantiating: unable to bundle VMs");

        ex.printStackTrace();
      }
    }
    return instance;
  }

  /**
   * Saves the ;-separated path list and rescans if an instance exists; otherwise the saved value
   * is read when the first instance loads, provided the edition check in loadVMPacks passes.
   */
  public static void storeVMPackResourcePaths(String path, Preferences prefs)
  {
    prefs.setStringProperty("designer.resource.paths.vmpack", path);
    if (instance != null) {
      instance.reload();
    }
  }

  public ChooseBundledVMs()
  {
    reload();
  }

  /**
   * Order matters: the vectors are emptied first so packs are not added twice,
   * buildGenericUnixList runs after loading because it copies the per-platform lists, and
   * observers hear only once the lists are complete.
   */
  public void reload() {
    win32VMs = new Vector();
    solarisVMs = new Vector();
    linuxVMs = new Vector();
    macOS9VMs = new Vector();
    hpUxVMs = new Vector();
    genericUnixVMs = new Vector();
    aixVMs = new Vector();
    macosxVMs = new Vector();
    win64VMs = new Vector();
    otherUnixVMs = new Vector();

    loadVMPacks();
    buildGenericUnixList();
    notifyChanged(new Object());
  }

  public void addObserver(Observer o) {
    this.observable.addObserver(o);
  }

  public void deleteObserver(Observer o) {
    this.observable.deleteObserver(o);
  }

  public boolean isMonitoredObservable(Observable o) {
    return o == this.observable;
  }

  /**
   * The changed flag is set first so that notifyObservers passes the update on.
   */
  private void notifyChanged(Object o) {
    this.observable.markChanged(true);
    this.observable.notifyObservers(o);
  }

  public String getVMExePathFromNamedProperty(String vmName)
  {
    return getVMExePathFromNamedProperty(vmName, 7);
  }

  public String getVMExePathFromNamedProperty(String vmName, int platform)
  {
    VMPack vmPack = getVMPropertyByName(vmName, platform);
    if (vmPack != null)
      return vmPack.getExePath();
    return null;
  }

  public VMPack getVMPropertyByName(String name)
  {
    return getVMPropertyByName(name, 7);
  }

  /**
   * With platform 7 the lists are tried in the order Win32, Win64, Mac OS 9, generic Unix, AIX,
   * HP-UX, Linux, Mac OS X, Solaris and the first match wins; any other code checks only its own
   * list, for example 3 checks Linux alone. Names compare exactly, case counted; a null name or an
   * unlisted code gives null.
   */
  public VMPack getVMPropertyByName(String name, int platform)
  {
    VMPack vmPack = null;
    if (name == null) {
      return null;
    }
    if ((vmPack == null) && ((platform == 0) || (platform == 7)))
    {
      vmPack = findVMByName(win32VMs, name);
    }
    if ((vmPack == null) && ((platform == 9) || (platform == 7)))
    {
      vmPack = findVMByName(win64VMs, name);
    }

    if ((vmPack == null) && ((platform == 4) || (platform == 7)))
    {
      vmPack = findVMByName(macOS9VMs, name);
    }

    if ((vmPack == null) && ((platform == 1) || (platform == 7)))
    {
      vmPack = findVMByName(genericUnixVMs, name);
    }

    if ((vmPack == null) && ((platform == 6) || (platform == 7)))
    {
      vmPack = findVMByName(aixVMs, name);
    }

    if ((vmPack == null) && ((platform == 5) || (platform == 7)))
    {
      vmPack = findVMByName(hpUxVMs, name);
    }

    if ((vmPack == null) && ((platform == 3) || (platform == 7)))
    {
      vmPack = findVMByName(linuxVMs, name);
    }

    if ((vmPack == null) && ((platform == 8) || (platform == 7)))
    {
      vmPack = findVMByName(macosxVMs, name);
    }

    if ((vmPack == null) && ((platform == 2) || (platform == 7)))
    {
      vmPack = findVMByName(solarisVMs, name);
    }
    return vmPack;
  }

  /**
   * An element that throws during the check, such as one that is not a VMPack, counts as no match
   * and the scan moves on.
   */
  private VMPack findVMByName(Vector vms, String name) {
    VMPack vmPack = null;
    for (int i = 0; (vms != null) && (i < vms.size()); i++) {
      try {
        VMPack vm = (VMPack)vms.elementAt(i);
        if (vm.getVMName().equals(name))
        {
          vmPack = (VMPack)vms.elementAt(i);
          break;
        }
      }
      catch (Exception ex) {
        vmPack = null;
      }
    }
    return vmPack;
  }

  /**
   * Builds the installer_vms path under the hidden IA directory once and caches it, calling mkdirs
   * when the path is missing or is a plain file.
   */
  public static File getUserInstallerVMsDirectory()
  {
    if (userInstallerVMsDirectory == null) {
      userInstallerVMsDirectory = new File(ZGUtil.getHiddenIADirectory().getPath() + File.separator + "installer_vms");

      if ((!userInstallerVMsDirectory.exists()) || (userInstallerVMsDirectory.isFile()))
        userInstallerVMsDirectory.mkdirs();
    }
    return userInstallerVMsDirectory;
  }

  public static File getInstallerVMsDirectory() {
    return installerVMsDirectory;
  }

  /**
   * The user directory is scanned before the installer directory and addIfAbsent keeps the first
   * pack with a given packId, so a user pack shadows an installer pack with the same ID. When the
   * installer directory is missing, not even the user directory is scanned.
   */
  private void loadVMPacks() {
    File installerVMPacksDir = getInstallerVMsDirectory();
    if ((installerVMPacksDir != null) && (installerVMPacksDir.exists()))
    {
      scanVMPackDirectory(getUserInstallerVMsDirectory());
      scanVMPackDirectory(installerVMPacksDir);

      if ((EditionCheck.isAtLeast(20L)) || (EditionCheck.isFeatureEnabled(25))) {
        loadVMPacksFromPreferences();
        loadVMPacksFromEnvironment();
      }
    }
    else
    {
      DesignerLog.logMessage("ChooseBundledVMs: Unable to locate the VMPack Directory");
    }
  }

  private void loadVMPacksFromPreferences() {
    String pathsStr = Preferences.getPreferences().getStringProperty("designer.resource.paths.vmpack", "");
    loadVMPacksFromPaths(pathsStr);
  }

  private void loadVMPacksFromEnvironment()
  {
    // The property name ends in the same IA_VM_PACK_PATHS text held in
    // SYSTEM_ENV_VM_PACK_PATHS_STR; when it is unset the empty default loads nothing.
    String pathsStr = System.getProperty("lax.nl.env.IA_VM_PACK_PATHS", "");
    loadVMPacksFromPaths(pathsStr);
  }

  /**
   * Splits on ';', skips blank entries, resolves each through the path manager's substitution and
   * scans it only when the result is an existing directory.
   */
  private void loadVMPacksFromPaths(String pathsStr) {
    ZGPathManager pathMan = ZGPathManager.getInstance();
    String[] paths = ZGUtil.getStringArrayFromDelimitedString(pathsStr, ";");
    if (paths != null) {
      for (int i = 0; i < paths.length; i++) {
        String path = paths[i];
        if ((path != null) && (path.trim().length() > 0)) {
          String newPath = pathMan.getSubstitutedFilePath(path);
          if ((newPath != null) && (newPath.trim().length() > 0)) {
            File newDir = new File(newPath);
            if ((newDir.exists()) && (newDir.isDirectory())) {
              scanVMPackDirectory(newDir);
            }
          }
        }
      }
    }
  }

  /**
   * Only names ending in .vm are loaded, and empty ones are skipped without a message; list()
   * returns null for a missing or unreadable directory, which prints the same message as an empty
   * one.
   */
  private void scanVMPackDirectory(File packDir) {
    String[] fileList = packDir.list();
    if ((fileList != null) && (fileList.length != 0)) {
      for (int i = 0; i < fileList.length; i++) {
        if (!fileList[i].endsWith(".vm")) {
          System.err.println("ChooseBundledVMs: " + fileList[i] + " is not a VM pack");
        }
        else
        {
          File vmPackFile = new File(packDir, fileList[i]);
          if (vmPackFile.length() != 0L)
          {
            loadVMPack(vmPackFile, fileList[i]);
          }
        }
      }
      return;
    }
    System.err.println("No VM Pack files exist in this directory");
  }

  /**
   * A pack is kept only when the zip opens, holds a vm.properties entry whose size is known and
   * above zero, and that entry loads into a VMPack; each failure prints a message and drops the
   * pack. The file name fills both name arguments of VMPack and its folder the third.
   */
  private void loadVMPack(File vmPackFile, String vmPackName)
  {
    ZipFile theZip = null;
    try {
      theZip = new ZipFile(vmPackFile);
    } catch (Exception ex) {
      ex.printStackTrace();
      System.err.println("ChooseBundledVMs: unable to open VMPack: " + vmPackName);

      return;
    }

    InputStream configPropertiesStream = null;
    ZipEntry z = theZip.getEntry("vm.properties");
    if ((z != null) && (z.getSize() > 0L)) {
      try {
        configPropertiesStream = theZip.getInputStream(z);
      }
      catch (IOException ex)
      {
        System.err.println("ChooseBundledVMs: unable to open input stream on VMPack: " + vmPackName);

        ex.printStackTrace();
        return;
      }
      VMPack vmpack = new VMPack(vmPackName, vmPackName, vmPackFile.getParent());
      try
      {
        vmpack.load(configPropertiesStream);
      } catch (Exception ex) {
        System.err.println("ChooseBundledVMs: unable to load the VMPack: " + vmPackName);

        ex.printStackTrace();
        return;
      }
      categorizeVMPack(vmpack);
      try {
        configPropertiesStream.close();
      } catch (IOException ex) {
        System.err.println("ChooseBundledVMs: error closing input stream on VMPack: " + vmPackName);

        ex.printStackTrace();
      }
    } else {
      System.err.println("ChooseBundledVMs: the VMPack (" + vmPackName + ") did not contain configuration properties");
    }
  }

  /**
   * Compares packId only, so of two packs with the same ID the one found first stays.
   */
  private void addIfAbsent(List list, VMPack newItem)
  {
    for (Object aList : list) {
      VMPack existingItem = (VMPack)aList;
      if (newItem.packId.equals(existingItem.packId))
        return;
    }
    list.add(newItem);
  }

  /**
   * Names and architectures compare ignoring case. A windows win64 pack goes into both the Win32
   * and Win64 lists; a unix pack with an unlisted arch goes to otherUnixVMs; classic Mac OS and
   * Mac OS X packs with any other arch are dropped without a message.
   */
  private void categorizeVMPack(VMPack pack)
  {
    String os_name = pack.getOSName();
    String os_arch = pack.getOSArch();

    if (os_name.equalsIgnoreCase("windows")) {
      if ((os_arch.equalsIgnoreCase("win32")) || (os_arch.equalsIgnoreCase("win64")))
      {
        addIfAbsent(win32VMs, pack);
      }
      if (os_arch.equalsIgnoreCase("win64"))
        addIfAbsent(win64VMs, pack);
    }
    else if (os_name.equalsIgnoreCase("unix")) {
      if (os_arch.equalsIgnoreCase("solaris"))
        addIfAbsent(solarisVMs, pack);
      else if (os_arch.equalsIgnoreCase("linux"))
        addIfAbsent(linuxVMs, pack);
      else if (os_arch.equalsIgnoreCase("HP-UX"))
        addIfAbsent(hpUxVMs, pack);
      else if (os_arch.equalsIgnoreCase("AIX"))
        addIfAbsent(aixVMs, pack);
      else {
        addIfAbsent(otherUnixVMs, pack);
      }
    }
    else if (os_name.equalsIgnoreCase("classic mac os")) {
      if (os_arch.equalsIgnoreCase("mac os"))
        addIfAbsent(macOS9VMs, pack);
    }
    else if (os_name.equalsIgnoreCase("mac-osx")) {
      if (os_arch.equalsIgnoreCase("mac"))
        addIfAbsent(macosxVMs, pack);
    }
    else {
      System.err.println("ChooseBundledVMs:  VMPack (" + pack.getPackName() + ") not recognized");
    }
  }

  public Vector getWin32VMs()
  {
    return win32VMs;
  }

  public Vector getWin64VMs()
  {
    return win64VMs;
  }

  public Vector getSolarisVMs()
  {
    return solarisVMs;
  }

  public Vector getLinuxVMs()
  {
    return linuxVMs;
  }

  public Vector getHpUxVMs()
  {
    return hpUxVMs;
  }

  public Vector getAIXVMs()
  {
    return aixVMs;
  }

  public Vector getGenericUnixVMs()
  {
    return genericUnixVMs;
  }

  public Vector getMacOS9VMs()
  {
    return macOS9VMs;
  }

  public static Vector getMacosxVMs()
  {
    return macosxVMs;
  }

  /**
   * Appends other-Unix, AIX, HP-UX, Linux and Solaris packs to genericUnixVMs in that order,
   * putting a separator pack named "------" with an empty exe path before each non-empty group
   * that follows earlier entries. Example: no other-Unix packs, two AIX and one Linux give AIX1,
   * AIX2, separator, Linux1. The one separator object is shared, and getVMPropertyByName("------",
   * 1) returns it.
   */
  private void buildGenericUnixList() {
    String separatorSymbol = "------";
    VMPack separatorVM = new VMPack("", "", "");
    separatorVM.put("vm.exe.path", "");
    separatorVM.put("vm.name", separatorSymbol);

    int totalSolarisVMs = 0;
    int totalLinuxVMs = 0;
    int totalHpUxVMs = 0;
    int totalAIXVMs = 0;
    int totalOtherUnixVMs = 0;
    boolean bundleSomeVMs = genericUnixVMs.size() > 0;
    int size = -1;
    int i = 0;

    size = otherUnixVMs.size();
    if ((size > 0) && (bundleSomeVMs)) {
      genericUnixVMs.addElement(separatorVM);
    }

    for (i = 0; i < size; i++) {
      bundleSomeVMs = true;
      genericUnixVMs.addElement(otherUnixVMs.elementAt(i));
    }

    totalOtherUnixVMs += i;

    size = aixVMs.size();
    if ((size > 0) && (bundleSomeVMs)) {
      genericUnixVMs.addElement(separatorVM);
    }

    for (i = 0; i < size; i++) {
      bundleSomeVMs = true;
      genericUnixVMs.addElement(aixVMs.elementAt(i));
    }

    totalAIXVMs += i;

    size = hpUxVMs.size();
    if ((size > 0) && (bundleSomeVMs)) {
      genericUnixVMs.addElement(separatorVM);
    }

    for (i = 0; i < size; i++) {
      bundleSomeVMs = true;
      genericUnixVMs.addElement(hpUxVMs.elementAt(i));
    }

    totalHpUxVMs += i;

    size = linuxVMs.size();
    if ((size > 0) && (bundleSomeVMs)) {
      genericUnixVMs.addElement(separatorVM);
    }

    for (i = 0; i < size; i++) {
      bundleSomeVMs = true;
      genericUnixVMs.addElement(linuxVMs.elementAt(i));
    }

    totalLinuxVMs += i;

    size = solarisVMs.size();
    if ((size > 0) && (bundleSomeVMs)) {
      genericUnixVMs.addElement(separatorVM);
    }

    for (i = 0; i < size; i++) {
      bundleSomeVMs = true;
      genericUnixVMs.addElement(solarisVMs.elementAt(i));
    }

    totalSolarisVMs += i;
  }
}
