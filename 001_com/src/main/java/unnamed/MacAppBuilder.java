/*
 * Builds a zipped macOS application bundle for the project's launcher, optionally wraps it in an
 * authenticator bundle, and optionally code-signs the result. buildMacApp writes every entry
 * straight into one ZipOutputStream through addFile and addStreamEntry. It takes the native pieces
 * from folders under projectDir and gets each Info.plist from writeInfoPlist. After that stream is
 * closed, codeSignArchive may unpack the zip into outputDir, sign the executables in place,
 * rebuild the zip from the unpacked bundle with createZip, and delete the unpacked copy.
 * getAppName supplies the bundle and executable name used at every step, so the entry paths, plist
 * keys and signing paths agree only while it returns the same value.
 */
package unnamed;

import com.zerog.common.java.io.FileUtil;
import com.zerog.ia.designer.gui.FontChooserImporter;
import com.zerog.ia.installer.Installer;
import com.zerog.ia.installer.util.BuildTimeVariableManager;
import com.zerog.ia.installer.util.InstallFrameConfigurator;
import com.zerog.ia.installer.util.ZGPathManager;
import com.zerog.util.ZGUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class MacAppBuilder {
	
	public static AppFile sharedFile = null;

	/**
	 * Folder that receives <base>.zip; codeSignArchive also unpacks the archive here, because the
	 * zip's parent folder is this one.
	 */
	private AppFile outputDir;
	/**
	 * Root whose nativetools, self_extractors and launchanywheres subfolders, plus an optional
	 * linking.zip, supply the bundle contents.
	 */
	private AppFile projectDir;
	private InstallProject project;

	/**
	 * File name of the archive without ".zip"; it is independent of the bundle name that
	 * getAppName returns.
	 */
	private String base = "";
	/**
	 * Adds the authenticator wrapper only when the project's Mac authentication build setting is
	 * also on.
	 */
	private boolean authenticate;

	public MacAppBuilder(AppFile zipDir, AppFile projectDir, InstallProject ip, String s, boolean authenticate) {
		this.outputDir = zipDir;
		this.projectDir = projectDir;
		this.project = ip;
		this.base = s;
		this.authenticate = authenticate;
	}

	/**
	 * Writes the archive in a single pass. IO failures are only printed, so the method returns
	 * normally either way.
	 */
	public void buildMacApp() {
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		// Stays empty unless the authenticator is built. It then prefixes every launcher path, so
		// the launcher bundle lands nested inside the authenticator's Contents/Resources.
		String resourceDir = "";
		InstallFrameConfigurator ifc = getProject().getInstaller().getInstallFrameConfigurator();
		try {
			String appBundleName = null;
			appBundleName = getAppName() + ".app";
			AppFile zipFile = new AppFile(outputDir.getAbsolutePath() + File.separator + base + ".zip");
			fos = new FileOutputStream(zipFile);
			zos = new ZipOutputStream(fos);
			// With app name "Setup" on a system whose separator is '/', contents is
			// "Setup.app/Contents/".
			String contents = appBundleName + File.separator + "Contents/";
			String resources = contents + "Resources/";
			String macOS = contents + "MacOS/";
			String java = resources + "Java/";
			// The wrapper needs both the build setting and the constructor flag; otherwise only
			// the launcher bundle is written, at the archive root.
			if (getProject().getBuildSettings().getWantAuthenticationMacOSX() && authenticate) {
				String Library = contents + "Library/";
				String LaunchServices = Library + "LaunchServices/";
				addFile(zos, new AppFile(getNativeToolsPath(), "com.flexera.ia.helper"), LaunchServices + "com.flexera.ia.helper");
				zos.flush();
				zos.closeEntry();
				// From here on the launcher entries fall under this prefix, e.g.
				// "Setup.app/Contents/Resources/Setup.app/Contents/PkgInfo". This is the path that
				// codeSignArchive signs and that the ZGExecutable plist key points to.
				resourceDir = appBundleName + File.separator + "Contents/Resources/";
				addFile(zos, new AppFile(getSelfExtractorsDir(), "PkgInfo"), contents + "PkgInfo");
				// writeInfoPlist writes into the entry opened here, and closeEntry afterwards ends
				// that entry.
				ZipEntry infoPlistEntry = new ZipEntry(ZGUtil.makeZipArchivePath(contents + "Info.plist", null));
				zos.putNextEntry(infoPlistEntry);
				writeInfoPlist(zos, true);
				zos.flush();
				zos.closeEntry();
				// The authenticator binary is stored under the app name, which matches the
				// executable name set in its plist.
				addFile(zos, new AppFile(getNativeToolsPath(), "IAAuthentication10_4"), macOS + getAppName());
				addFile(zos, new AppFile(getNativeToolsPath(), "Authenticator.icns"), resources + "Authenticator.icns");
				AppFile authIc = new AppFile(getNativeToolsPath(), "authenticated.png");
				// The three status images are optional; each is added only when it exists in
				// nativetools/macosx.
				if (authIc.exists()) {
					addStream(zos, new FileInputStream(authIc), resources + "authenticated.png");
				}
				AppFile unautIc = new AppFile(getNativeToolsPath(), "notauthenticated.png");
				if (unautIc.exists()) {
					addStream(zos, new FileInputStream(unautIc), resources + "notauthenticated.png");
				}
				AppFile autingIc = new AppFile(getNativeToolsPath(), "authenticating.png");
				if (autingIc.exists()) {
					addStream(zos, new FileInputStream(autingIc), resources + "authenticating.png");
				}
				// GUI resources are copied only when the authenticator shows a window. Names pass
				// through toBundleResourceName both here and in writeInfoPlist, so the plist
				// values match the entry names.
				if (getProject().getBuildSettings().getWantAuthenticationMacOSXShowGUI()) {
					if (ifc.getUseBackgroundImage()) {
						addStreamEntry(zos, ZGUtil.getInputStream(ZGUtil.makeFileSourcePath(ifc.getBackgroundImagePath(), ifc.getBackgroundImageName())), resources + MacUtils.toBundleResourceName(ifc.getBackgroundImageName()), false);
					}
					// Each of the five font slots adds <name>.ttf from runtimefonts unless the
					// slot is unset or holds the default font. If two slots name the same font,
					// ZipOutputStream rejects the second identical entry name with a ZipException,
					// which ends the build at the catch below.
					if (ifc.getFontName() != null && !FontChooserImporter.isDefaultFontSelected(ifc.getFontName())) {
						String fontname = ifc.getFontName().trim() + ".ttf";
						addStreamEntry(zos, ZGUtil.getInputStream(ZGUtil.makeFileSourcePath("runtimefonts" + File.separator, fontname)), resources + MacUtils.toBundleResourceName(fontname), false);
					}
					if (ifc.getTitleTextFontName() != null && !FontChooserImporter.isDefaultFontSelected(ifc.getTitleTextFontName())) {
						String fontname = ifc.getTitleTextFontName().trim() + ".ttf";
						addStreamEntry(zos, ZGUtil.getInputStream(ZGUtil.makeFileSourcePath("runtimefonts" + File.separator, fontname)), resources + MacUtils.toBundleResourceName(fontname), false);
					}
					if (ifc.getChooseCurrentFontName() != null && !FontChooserImporter.isDefaultFontSelected(ifc.getChooseCurrentFontName())) {
						String fontname = ifc.getChooseCurrentFontName().trim() + ".ttf";
						addStreamEntry(zos, ZGUtil.getInputStream(ZGUtil.makeFileSourcePath("runtimefonts" + File.separator, fontname)), resources + MacUtils.toBundleResourceName(fontname), false);
					}
					if (ifc.getChoosePreviousFontName() != null && !FontChooserImporter.isDefaultFontSelected(ifc.getChoosePreviousFontName())) {
						String fontname = ifc.getChoosePreviousFontName().trim() + ".ttf";
						addStreamEntry(zos, ZGUtil.getInputStream(ZGUtil.makeFileSourcePath("runtimefonts" + File.separator, fontname)), resources + MacUtils.toBundleResourceName(fontname), false);
					}
					if (ifc.getChooseFutureFontName() != null && !FontChooserImporter.isDefaultFontSelected(ifc.getChooseFutureFontName())) {
						String fontname = ifc.getChooseFutureFontName().trim() + ".ttf";
						addStreamEntry(zos, ZGUtil.getInputStream(ZGUtil.makeFileSourcePath("runtimefonts" + File.separator, fontname)), resources + MacUtils.toBundleResourceName(fontname), false);
					}
					if (ifc.isDisplayFramelessWindow()) {
						addStreamEntry(zos, ZGUtil.getInputStream(ZGUtil.makeFileSourcePath(ifc.getMinimizeBttnImagePath(), ifc.getMinimzeBttnImageName())), resources + MacUtils.toBundleResourceName(ifc.getMinimzeBttnImageName()), false);
						addStreamEntry(zos, ZGUtil.getInputStream(ZGUtil.makeFileSourcePath(ifc.getCloseBttnImagePath(), ifc.getCloseBttnImageName())), resources + MacUtils.toBundleResourceName(ifc.getCloseBttnImageName()), false);
					}
					String imageZipHokeyPath = null;
					String imageName = null;
					// Type 1 uses the installer panel image, and type 2 uses the label background
					// image when that is enabled. Any other type adds no panel image, and
					// writeInfoPlist repeats the same choice.
					if (ifc.getDecorationType() == 1) {
						imageZipHokeyPath = ZGUtil.makeFileSourcePath(this.getProject().getInstaller().getPanelImagePath(), this.getProject().getInstaller().getPanelImageName());
						imageName = this.getProject().getInstaller().getPanelImageName();
					}
					else if (ifc.getDecorationType() == 2) {
						if (ifc.getUseLabelBackgroundImage()) {
							imageZipHokeyPath = ZGUtil.makeFileSourcePath(ifc.getLabelBackgroundImagePath(), ifc.getLabelBackgroundImageName());
							imageName = ifc.getLabelBackgroundImageName();
						}
					}
					if (imageZipHokeyPath != null && imageName != null) {
						addStreamEntry(zos, ZGUtil.getInputStream(imageZipHokeyPath), resources + MacUtils.toBundleResourceName(imageName), false);
					}
					addFile(zos, new AppFile(getNativeToolsPath(), "lock.tiff"), resources + "lock.tiff");
					addFile(zos, new AppFile(getNativeToolsPath(), "unlock.tiff"), resources + "unlock.tiff");
					ifc = null;
					imageZipHokeyPath = null;
				}
				// The nib is a folder, so its three files are copied one by one under
				// Resources/MainMenu.nib/.
				String mainNibName = "MainMenu.nib";
				String mainNibDirName = resources + mainNibName + "/";
				AppFile mainNibDir = new AppFile(getNativeToolsPath(), mainNibName);
				addFile(zos, new AppFile(mainNibDir, "classes.nib"), mainNibDirName + File.separator + "classes.nib");
				addFile(zos, new AppFile(mainNibDir, "info.nib"), mainNibDirName + File.separator + "info.nib");
				addFile(zos, new AppFile(mainNibDir, "objects.nib"), mainNibDirName + File.separator + "objects.nib");
				// These are rebuilt with '/' after the bundle name, and together with resourceDir
				// they form the nested launcher paths.
				appBundleName = getAppName() + ".app";
				contents = appBundleName + "/Contents/";
				resources = contents + "Resources/";
				macOS = contents + "MacOS/";
				java = resources + "Java/";
			}
			// Start of the launcher bundle. With resourceDir empty these become root entries such
			// as "Setup.app/Contents/PkgInfo".
			addFile(zos, new AppFile(getSelfExtractorsDir(), "PkgInfo"), resourceDir + contents + "PkgInfo");
			zos.flush();
			String infoPlistFilename = resourceDir + contents + "Info.plist";
			ZipEntry infoPlistEntry = new ZipEntry(ZGUtil.makeZipArchivePath(infoPlistFilename, null));
			zos.putNextEntry(infoPlistEntry);
			writeInfoPlist(zos, false);
			zos.flush();
			zos.closeEntry();
			addFile(zos, new AppFile(getLaunchAnywhereDir(), "LaunchAnywhere.icns"), resourceDir + resources + "LaunchAnywhere.icns");
			zos.flush();
			// Both dylibs go into the launcher's Resources/Java folder and must exist, because
			// addFile opens them unconditionally; a missing one ends the build at the
			// FileNotFoundException catch.
			AppFile securetextdylib = new AppFile(this.projectDir.getAbsolutePath() + File.separator + "nativetools" + File.separator + "macosx_securetext" + File.separator + "libsecuretextservices.dylib");
			addFile(zos, securetextdylib, resourceDir + java + "libsecuretextservices.dylib");
			zos.flush();
			AppFile xdylib = new AppFile(this.projectDir.getAbsolutePath() + File.separator + "nativetools" + File.separator + "macosx_utility" + File.separator + "IAMac.dylib");
			addFile(zos, xdylib, resourceDir + java + "IAMac.dylib");
			zos.flush();
			// The launcher binary is stored under MacOS with the app name, which is the executable
			// name written to the launcher plist.
			AppFile innerLauncher = getLauncherFile();
			addFile(zos, innerLauncher, resourceDir + macOS + getAppName());
			zos.flush();
			// linking.zip is optional and is copied only when it is present in projectDir.
			File linkingDir = this.projectDir;
			if (linkingDir != null) {
				boolean doesLinkingDirZipExist = new File(linkingDir.getAbsolutePath() + File.separator + "linking.zip").exists();
				if (doesLinkingDirZipExist) {
					addFile(zos, new AppFile(linkingDir, "linking.zip"), resourceDir + java + "linking.zip");
				}
			}
			zos.flush();
			// The archive must be complete before signing, because codeSignArchive reads it back
			// as a ZipFile.
			zos.close();
			codeSignArchive(zipFile);
		}
		catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Resolves projectDir/nativetools/macosx afresh on each call.
	 */
	private AppFile getNativeToolsPath() {
		AppFile nativeToolsPath = new AppFile(projectDir.getAbsolutePath() + File.separator + "nativetools" + File.separator + "macosx");
		return nativeToolsPath;
	}

	/**
	 * Runs only when Mac code signing is on and old-style installers are off. It unpacks next to
	 * the zip, signs, re-zips under the same name and removes the unpacked bundle. With the
	 * authenticator, the nested launcher and the outer executable are each signed; otherwise only
	 * the root launcher is signed.
	 */
	private void codeSignArchive(File zipFile) throws FileNotFoundException, IOException {
		if (getProject().getInstaller().isCodeSignOnMacEnabled() && !getProject().getInstaller().isOldStyleInstallersEnabled()) {
			unzipArchive(zipFile.getAbsolutePath());
			String baseRootDirPath = outputDir.getAbsolutePath();
			if (getProject().getInstaller().isCodeSignOnMacEnabled() && getProject().getBuildSettings().getWantAuthenticationMacOSX() && this.authenticate) {
				codeSignMacExecutable(zipFile.getParentFile().getAbsolutePath() + File.separator + getAppName() + ".app" + File.separator + "Contents" + File.separator + "Resources" + File.separator + getAppName() + ".app" + File.separator + "Contents" + File.separator + "MacOS", "iainstall.", getAppName());
				codeSignMacExecutable(zipFile.getParentFile().getAbsolutePath() + File.separator + getAppName() + ".app" + File.separator + "Contents" + File.separator + "MacOS", "com.flexera.", getAppName());
			}
			else {
				if (getProject().getInstaller().isCodeSignOnMacEnabled()) {
					codeSignMacExecutable(zipFile.getParentFile().getAbsolutePath() + File.separator + getAppName() + ".app" + File.separator + "Contents" + File.separator + "MacOS", "iainstall.", getAppName());
				}
			}
			// zipAppBundle deletes <base>.zip and rewrites it from the signed folder, so the
			// signed files replace the ones streamed earlier.
			zipAppBundle(new File(baseRootDirPath + File.separator + getAppName() + ".app").getAbsolutePath(), false);
			FileUtil.deleteRecursively(new File(baseRootDirPath + File.separator + getAppName() + ".app"));
		}
	}

	/**
	 * Called once with true for the outer authenticator plist and once with false for the launcher
	 * plist. The flag decides the identifier, version, icon, nib, principal class and custom ZG
	 * keys.
	 */
	public void writeInfoPlist(OutputStream os, boolean authenticator) throws IOException {
		PlistWriter pl = new PlistWriter(os, true);
		pl.start();
		String bundleName = getAppName() + ".app";
		pl.setBundleName(bundleName);
		String executableName = getAppName();
		pl.setExecutableName(executableName);
		if (authenticator) {
			String identifier = "com.flexera.authenticator";
			pl.setBundleIdentifier(identifier);
		}
		else {
			pl.setBundleIdentifier(getInstallerIdentifier());
		}
		// The launcher version is set in the else branch of the principal-class check below.
		if (authenticator) {
			pl.setVersion("1.2");
			pl.setCopyright(MacUtils.AUTH_ICON);
			pl.setIconFile("Authenticator.icns");
		}
		else {
			pl.setIconFile("LaunchAnywhere.icns");
		}
		if (authenticator) {
			pl.setMainNib("MainMenu");
		}
		if (authenticator) {
			pl.setPrincipalClass("NSApplication");
		}
		else {
			pl.setVersion(LauncherInfo.getVersion());
		}
		if (authenticator) {
			// Relative path from the outer bundle to the nested launcher binary, e.g.
			// "Contents/Resources/Setup.app/Contents/MacOS/Setup", which is where buildMacApp
			// writes it.
			StringBuffer executablePath = new StringBuffer();
			executablePath.append("Contents/Resources/");
			executablePath.append(getAppName());
			executablePath.append(".app/Contents/MacOS/");
			executablePath.append(getAppName());
			pl.putString("ZGExecutable", executablePath.toString());
			if (getProject().getBuildSettings().getWantAuthenticationMacOSXShowGUI()) {
				InstallFrameConfigurator ifc = getProject().getInstaller().getInstallFrameConfigurator();
				{
					// The scaling flags are written only when a background image is used; each
					// flag is YES or NO.
					if (ifc.getUseBackgroundImage()) {
						pl.putString("ZGBackgroundImage", MacUtils.toBundleResourceName(ifc.getBackgroundImageName()));
						if (ifc.getFitBackgroundImageHorizontally()) {
							pl.putString("ZGBackgroundImageScaleHorizontally", "YES");
						}
						else {
							pl.putString("ZGBackgroundImageScaleHorizontally", "NO");
						}
						if (ifc.getFitBackgroundImageVertically()) {
							pl.putString("ZGBackgroundImageScaleVertically", "YES");
						}
						else {
							pl.putString("ZGBackgroundImageScaleVertically", "NO");
						}
					}
					String panelImage_preauth = null;
					String panelImage_postauth = null;
					if (ifc.getDecorationType() == 1) {
						panelImage_preauth = this.getProject().getInstaller().getPanelImageName();
						panelImage_postauth = this.getProject().getInstaller().getPanelImageName();
					}
					else if (ifc.getDecorationType() == 2) {
						if (ifc.getUseLabelBackgroundImage()) {
							panelImage_preauth = ifc.getLabelBackgroundImageName();
							panelImage_postauth = ifc.getLabelBackgroundImageName();
						}
					}
					// This stays false, so both panel names always go through toBundleResourceName
					// and match the entry names written by buildMacApp.
					boolean copiedImageAlreadyCodeSigned = false;
					if (panelImage_preauth != null) {
						if (!copiedImageAlreadyCodeSigned) {
							panelImage_preauth = MacUtils.toBundleResourceName(panelImage_preauth);
						}
						pl.putString("ZGPanelImagePreAuthentication", panelImage_preauth);
					}
					if (panelImage_postauth != null) {
						if (!copiedImageAlreadyCodeSigned) {
							panelImage_postauth = MacUtils.toBundleResourceName(panelImage_postauth);
						}
						pl.putString("ZGPanelImagePostAuthentication", panelImage_postauth);
					}
					pl.putString("ZGShouldShowGUI", "YES");
				}
			}
			else {
				pl.putString("ZGShouldShowGUI", "NO");
			}
			pl.putString("ZGAuthenticatorMode", "install");
			// The certificate setting is encoded and the keystore password is decoded, the
			// password only when it is non-empty, before loadAuthorizationKey builds the data. A
			// failure is reported to the project, and the plist is still finished without that
			// data.
			final String p12CheckSum = MacUtils.encodeCertificate(getProject().getInstaller().getPkcs12Certificate());
			String pass = getProject().getInstaller().getKeystorePassword();
			if (pass != null && !pass.isEmpty()) {
				pass = ZGUtil.decodeDataViaDecoder(pass);
			}
			try {
				pl.putAuthorizationData(MacUtils.loadAuthorizationKey(p12CheckSum, pass, getProject().getInstaller().isCodeSignOnMacEnabled()));
			}
			catch (Exception ce) {
				ce.printStackTrace();
				getProject().reportError(ce, "Could not write the authorization key for authentication to plist file");
			}
		}
		else {
			if (!authenticator) {
				String copyrightString = LauncherInfo.getProductName() + ", " + Installer.getIACopyright();
				pl.setCopyright(copyrightString);
				final String p12CheckSum = MacUtils.encodeCertificate(getProject().getInstaller().getPkcs12Certificate());
				String pass = getProject().getInstaller().getKeystorePassword();
				if (pass != null && !pass.isEmpty()) {
					pass = ZGUtil.decodeDataViaDecoder(pass);
				}
				try {
					pl.putLauncherAuthorizationData(MacUtils.loadAuthorizationKey(p12CheckSum, pass, getProject().getInstaller().isCodeSignOnMacEnabled()));
				}
				catch (Exception ce) {
					ce.printStackTrace();
					getProject().reportError(ce, "Could not write the authorization key for authentication to plist file");
				}
			}
		}
		// Closes the plist document; this runs even when the authorization key could not be
		// written.
		pl.finish();
	}

	/**
	 * E.g. product ID "ABC" gives "iainstall.ABC"; codeSignMacExecutable builds the same
	 * identifier for the launcher signature.
	 */
	private String getInstallerIdentifier() {
		String productID = getProject().getInstaller().getInstallerInfoData().getProductID();
		String prefix = "iainstall.";
		return new StringBuffer(prefix + productID).toString();
	}

	/**
	 * Derives the name from the uninstaller's destination name. It substitutes build-time
	 * variables, replaces $PRODUCT_NAME$ if substitution left it, removes the remaining $...$
	 * markers, and falls back to "Change <product> Installation" when the result is blank.
	 * Example: product "Foo" with destination "Uninstall $PRODUCT_NAME$" gives "Uninstall Foo".
	 * Returns null when there is no uninstaller.
	 */
	private String getAppName() {
		String productName = project.getInstaller().getProductName();
		BuildTimeVariableManager btvm = BuildTimeVariableManager.getInstance();
		if (getProject().getInstaller().getUninstaller() != null) {
			String destinationName = getProject().getInstaller().getUninstaller().getDestinationName();
			String subsDestName = btvm.substitute(destinationName);
			if (subsDestName.contains("$PRODUCT_NAME$")) {
				subsDestName = subsDestName.replace("$PRODUCT_NAME$", productName);
			}
			if (subsDestName.contains("$")) {
				subsDestName = stripDollarMarkers(subsDestName);
			}
			if (subsDestName.trim().equals("")) {
				subsDestName = "Change " + productName + " Installation";
			}
			return subsDestName;
		}
		else {
			return null;
		}
	}

	/**
	 * Removes each $...$ pair together with its content, recursing on the text after each closing
	 * marker. "A $X$ B" gives "A  B". With an unmatched '$', as in "A $B", everything from that
	 * '$' onward is dropped, giving "A ".
	 */
	private String stripDollarMarkers(String s) {
		if (!s.contains("$")) {
			return s;
		}
		else {
			StringBuilder sb = new StringBuilder();
			String head = s.substring(0, s.indexOf("$"));
			String rest = s.substring(s.indexOf("$") + 1);
			sb.append(head);
			if (rest.contains("$")) {
				rest = rest.substring(rest.indexOf("$") + 1);
				sb.append(stripDollarMarkers(rest));
			}
			return sb.toString();
		}
	}

	/**
	 * Opens a named entry, copies the whole file into it and closes the entry, so callers need no
	 * putNextEntry or closeEntry of their own. A missing file throws FileNotFoundException after
	 * the entry is already open.
	 */
	private void addFileEntry(ZipOutputStream zos, File f, String zipEntryName, boolean log) throws IOException {
		String hockeyPathToX = ZGUtil.makeZipArchivePath(zipEntryName, null, log);
		ZipEntry ze = new ZipEntry(hockeyPathToX);
		zos.putNextEntry(ze);
		FileInputStream fin = new FileInputStream(f);
		StreamUtils.copyStream(fin, zos, true, false);
		zos.closeEntry();
	}

	private void addFile(ZipOutputStream zos, File f, String zipEntryName) throws IOException {
		addFileEntry(zos, f, zipEntryName, true);
	}

	private void addStream(ZipOutputStream zos, InputStream fin, String zipEntryName) throws IOException {
		addStreamEntry(zos, fin, zipEntryName, true);
	}

	/**
	 * Stream form of addFileEntry; the GUI resources read through ZGUtil.getInputStream use it
	 * with log set to false.
	 */
	private void addStreamEntry(ZipOutputStream zos, InputStream fin, String zipEntryName, boolean log) throws IOException {
		String hockeyPathToX = ZGUtil.makeZipArchivePath(zipEntryName, null, log);
		ZipEntry ze = new ZipEntry(hockeyPathToX);
		zos.putNextEntry(ze);
		StreamUtils.copyStream(fin, zos, true, false);
		zos.closeEntry();
	}

	/**
	 * Extracts the archive into its own parent folder, so entries such as "Setup.app/..." recreate
	 * the bundle next to the zip. Errors while opening the archive are printed to standard error.
	 */
	private void unzipArchive(String archive) {
		ZipFile zipfile = null;
		try {
			zipfile = new ZipFile(new File(archive));
		}
		catch (ZipException zipExp) {
			System.err.println("Error in extracting the zip file");
		}
		catch (IOException ioExp) {
			System.err.println("Error in extracting the zip file");
		}
		InputStream in = null;
		OutputStream out = null;
		extractZip(zipfile, new File(new File(archive).getParentFile().getAbsolutePath()));
		in = null;
		out = null;
	}

	/**
	 * Recreates each entry under outputDir using a 1024-byte buffer. Directory entries only create
	 * folders, while file entries also create any missing parents, because buildMacApp stores file
	 * entries only. The first IOException stops the loop, leaving later entries unextracted.
	 */
	private void extractZip(ZipFile zipfile, File outputDir) {
		File currentFile = null;
		Enumeration enumeration = zipfile.entries();
		ZipEntry entry = null;
		InputStream is = null;
		FileOutputStream os = null;
		int readLength = 0;
		try {
			while (enumeration.hasMoreElements()) {
				entry = (ZipEntry) enumeration.nextElement();
				is = zipfile.getInputStream(entry);
				byte[] b = new byte[1024];
				currentFile = new File(outputDir.getAbsolutePath() + File.separator + entry.getName());
				if (entry.isDirectory()) {
					currentFile.mkdirs();
					continue;
				}
				currentFile.getParentFile().mkdirs();
				currentFile.createNewFile();
				os = new FileOutputStream(currentFile);
				while ((readLength = is.read(b)) != -1) {
					os.write(b, 0, readLength);
				}
				os.flush();
				is.close();
				os.close();
			}
		}
		catch (IOException ie) {
			ie.printStackTrace();
		}
	}

	/**
	 * Signs the executable folder with a keystore whose path is decoded and substituted from the
	 * certificate setting. Prefix "iainstall." gives "iainstall.<productID>", matching the
	 * launcher plist identifier; any other prefix uses the authenticator's fixed plist identifier.
	 * Keystore, key and signature errors are reported to the project, not thrown.
	 */
	private void codeSignMacExecutable(String hockeyPathToExecutable, String filePrefix, String productName) throws FileNotFoundException, IOException {
		CodeSigner codeSigner;
		try {
			String pathToCodeSigningKeywstore = ZGPathManager.getInstance().getSubstitutedFilePath(ZGUtil.decodeDataViaDecoder(this.getProject().getInstaller().getPkcs12Certificate()));
			codeSigner = new KeystoreCodeSigner(pathToCodeSigningKeywstore, ZGUtil.decodeDataViaDecoder(this.getProject().getInstaller().getKeystorePassword()), "");
			if (!filePrefix.equals("iainstall.")) {
				codeSigner.setIdentifier("com.flexera.authenticator");
			}
			else {
				codeSigner.setIdentifier(filePrefix + this.getProject().getInstaller().getInstallerInfoData().getProductID());
			}
			codeSigner.setExecutableName(productName);
			codeSigner.signFile(hockeyPathToExecutable);
		}
		catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			this.getProject().reportError(e, "UnrecoverableKeyException while code-signing OSX Executable");
		}
		catch (KeyStoreException e) {
			e.printStackTrace();
			this.getProject().reportError(e, "KeyStoreException while code-signing OSX Executable");
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			this.getProject().reportError(e, "NoSuchAlgorithmException while code-signing OSX Executable");
		}
		catch (CertificateException e) {
			e.printStackTrace();
			this.getProject().reportError(e, "CertificateException while code-signing OSX Executable");
		}
		catch (SignatureException e) {
			e.printStackTrace();
			this.getProject().reportError(e, "SignatureException while code-signing OSX Executable");
		}
	}

	/**
	 * Only the zip path writes anything; with mkDMG true the method does nothing. The old archive
	 * is deleted before createZip writes the new one to the same path.
	 */
	private void zipAppBundle(String hockeyPathToAppBundle, boolean mkDMG) throws IOException {
		try {
			if (!mkDMG) {
				FileUtil.deleteRecursively(new File(outputDir.getAbsolutePath() + File.separator + base + ".zip"));
				createZip(hockeyPathToAppBundle, outputDir.getAbsolutePath() + File.separator + base + ".zip");
			}
		}
		catch (Exception e) {
			// the bundle is kept where re-zipping it fails
			throw new IOException("Could not zip the OSX app bundle", e);
		}
	}

	/**
	 * Zips the bundle folder with every entry prefixed by the folder's own name, and closing the
	 * stream finishes the archive.
	 */
	private void createZip(String pathToAppBundle, String zipFilePath) throws Exception {
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		fos = new FileOutputStream(zipFilePath);
		zos = new ZipOutputStream(fos);
		addDirectoryToZip("", pathToAppBundle, zos);
		zos.flush();
		zos.close();
	}

	/**
	 * Recurses into folders, and each file becomes one entry named prefix + "/" + file name. Only
	 * files get entries, so empty folders are not stored.
	 */
	private void addPathToZip(String hockeyPathToAppBundle, String pathToFileToZip, ZipOutputStream zos) throws Exception {
		File file = new File(pathToFileToZip);
		if (file.isDirectory()) {
			addDirectoryToZip(hockeyPathToAppBundle, pathToFileToZip, zos);
		}
		else {
			byte[] buffer = new byte[1024];
			FileInputStream fis = new FileInputStream(pathToFileToZip);
			zos.putNextEntry(new ZipEntry(hockeyPathToAppBundle + "/" + file.getName()));
			int length;
			while ((length = fis.read(buffer)) > 0) {
				zos.write(buffer, 0, length);
			}
			zos.flush();
			fis.close();
		}
	}

	/**
	 * Trace for bundle "/out/Setup.app" holding Contents/MacOS/Setup. The call with "" passes
	 * prefix "Setup.app" for Contents, that call passes "Setup.app/Contents" for MacOS, and the
	 * file becomes entry "Setup.app/Contents/MacOS/Setup".
	 */
	private void addDirectoryToZip(String hockeyPathToWrite, String pathToFileToZip, ZipOutputStream zos) throws Exception {
		File folder = new File(pathToFileToZip);
		String[] files = folder.list();
		for (String fileName : files) {
			if (hockeyPathToWrite.equals("")) {
				addPathToZip(folder.getName(), pathToFileToZip + "/" + fileName, zos);
			}
			else {
				addPathToZip(hockeyPathToWrite + "/" + folder.getName(), pathToFileToZip + "/" + fileName, zos);
			}
		}
	}

	public InstallProject getProject() {
		return project;
	}

	/**
	 * Source of PkgInfo for both bundles.
	 */
	public AppFile getSelfExtractorsDir() {
		AppFile selfExtractorsDir = new AppFile(projectDir.getAbsolutePath() + File.separator + "self_extractors" + File.separator + "macosx");
		return selfExtractorsDir;
	}

	/**
	 * Holds the launcher icon and the launcher binary returned by getLauncherFile.
	 */
	public AppFile getLaunchAnywhereDir() {
		AppFile launchAnywhereDir = new AppFile(projectDir.getAbsolutePath() + File.separator + "launchanywheres" + File.separator + "macosx");
		return launchAnywhereDir;
	}

	public AppFile getLauncherFile() {
		AppFile launcherFile = new AppFile(getLaunchAnywhereDir().getPath(), "InstallAnywhereMacLauncher");
		return launcherFile;
	}
}
