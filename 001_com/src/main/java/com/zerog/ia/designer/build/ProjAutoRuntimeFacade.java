package com.zerog.ia.designer.build;

import com.zerog.ia.designer.util.DesignerUtil;
import com.zerog.ia.designer.util.ZGDesignTimePathManager;
import com.zerog.ia.installer.Installer;
import com.zerog.ia.installer.util.BidiUtilFactory;
import com.zerog.ia.installer.util.ZGPathManager;
import com.zerog.ia.script.NameManager;
import com.zerog.ia.script.SUID;
import com.zerog.ia.script.ScriptEnvironment;
import com.zerog.registry.UUID;
import com.zerog.util.IAResourceBundle;
import com.zerog.util.ZGUtil;

import java.beans.Beans;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import unnamed.BuildInfo;
import unnamed.DesignerProperties;
import unnamed.DesignerScriptEnvironment;
import unnamed.InstallerFileUtil;
import unnamed.PasswordEncryptor;
import unnamed.VersionInfo;

/**
 * This class serves the purpose of wrapping initialization logic that is
 * necessary for runtime use of Install Anywhere classes within the ProjAuto
 * deployment. Any designtime resources necessary to enable a setup file to be
 * opened and/or saved should be initialized here. This could include resources
 * such as ScriptEnvironment or Access Paths.
 */

public class ProjAutoRuntimeFacade {

	// Disabling this feature will prevent the ProjAuto app from generating new
	// SUIDs.
	private static boolean suidGenerationEnabled = true;

	// Disabling this feature will prevent the ProjAuto app from converting the
	// setup file to runtime.
	private static boolean runtimeConversionEnabled = true;

	public static ScriptEnvironment getScriptEnvironment() {
		return new DesignerScriptEnvironment();
	}

	public static void initializeRuntimeResources() {
		Beans.setDesignTime(true);
		ZGUtil.setRunningProjAutoAPI(true);
		ZGUtil.setDesignerConsoleMode(true);
		DesignerProperties editProp = DesignerProperties.getInstance();
		editProp.initialize();
		ZGPathManager.getInstance().initialize();
		IAResourceBundle.createBundleAndSetAsBundleDefault(Locale.ENGLISH);
		BidiUtilFactory.initialize(Locale.ENGLISH);
	}

	public static File getIAResourceDir() {
		return ZGUtil.getResourceDirectory();
	}

	public static String generateSUID() {
		if (ProjAutoRuntimeFacade.isSuidGenerationEnabled()) {
			return SUID.createIdentifier();
		} else {
			return "";
		}
	}

	public static UUID generateUUID() {
		return UUID.generate();
	}

	public static String getIAVersion() {
		return "" + VersionInfo.getMajorVersion() + "." + VersionInfo.getMinorVersion() + "."
				+ VersionInfo.getSubminorVersion() + ".0";
	}

	public static String getIABuildInfo() {
		return BuildInfo.getBuildString();
	}

	/**
	 * Method loads the installer from the given file, encrypts its code
	 * signing password and saves it again.
	 * 
	 * @param installerFile
	 * @throws IOException
	 */
	public static void loadAndSaveInstaller(File installerFile)
			throws IOException {
		NameManager.getInstance().clearReferenceIDs();
		ZGPathManager pathMan = ZGDesignTimePathManager.getInstance();
		pathMan.initialize();
		String iaProjectDir = "";
		File iaResource = new File(".");
		if (installerFile.getParent() == null) {
			// file path is only the file name
			iaProjectDir = iaResource.getCanonicalPath();
		} else {
			// file path is at least a partial path.
			if (installerFile.getParent() != null
					&& (installerFile.getParent().startsWith(".." + File.separator) || installerFile
							.getParent().startsWith("." + File.separator))) {
				// relative path.
				iaProjectDir = iaResource.getCanonicalPath() + File.separator
						+ installerFile.getParent();
			} else {
				// assume full file path.
				iaProjectDir = installerFile.getParent();
			}
		}
		pathMan.addAccessPath("$IA_PROJECT_DIR$", iaProjectDir);
		Installer anInstaller = InstallerFileUtil.loadInstaller(installerFile);
		encryptPassword(anInstaller);
		InstallerFileUtil.saveInstaller(anInstaller);
	}

	/**
	 * Encrypts the Windows code signing password of the installer and stores
	 * it back.
	 * 
	 * @return the encrypted password, or an empty string if there is none
	 */
	public static String encryptPassword(Installer anInstaller) {
		String returnedPassword = "";
		if (anInstaller != null && anInstaller.getWinCodeSign() != null
				&& anInstaller.getWinCodeSign().getPassword() != null) {
			String password = anInstaller.getWinCodeSign().getPassword()
					.trim();
			returnedPassword = (String) PasswordEncryptor.encrypt(password, anInstaller);
			anInstaller.getWinCodeSign().setPassword(returnedPassword);
		}
		return returnedPassword;
	}

	public static void createCredentialsForAmazonVirtualAppliance(
			File projectFile, String key, String accessKey,
			String secretAccessKey, String jdkBucketRegionCode,
			String jdkJREBucketName, String jdkJREObjectKey,
			String applicationImageBucketRegionCode,
			String applicationImageBucketName,
			String applicationImageObjectKey)
			throws Exception {
		InstallerFileUtil.createAmazonCredentials(projectFile, key,
				accessKey, secretAccessKey, jdkBucketRegionCode, jdkJREBucketName,
				jdkJREObjectKey, applicationImageBucketRegionCode,
				applicationImageBucketName, applicationImageObjectKey);
	}

	public static void createCredentialsForVMwareVirtualAppliance(
			File projectFile, String key, String vmType, String jreIncluded,
			String jdkJREPath, String jreType, String jreName,
			String jreVersion, boolean bit64, String applicationImagePath,
			String co_credentialKey, String co_ipAddress, String co_username,
			String co_password, String ec_credentialKey,
			String ec_applicationDir)
			throws Exception {
		InstallerFileUtil.createVMwareCredentials(projectFile, key,
				vmType, jreIncluded, jdkJREPath, jreType, jreName, jreVersion,
				bit64, applicationImagePath, co_credentialKey, co_ipAddress,
				co_username, co_password, ec_credentialKey, ec_applicationDir);
	}

	public static boolean isSuidGenerationEnabled() {
		return suidGenerationEnabled;
	}

	public static void setSuidGenerationEnabled(boolean suidGenerationEnabled) {
		ProjAutoRuntimeFacade.suidGenerationEnabled = suidGenerationEnabled;
	}

	public static String getLaxPropertiesFile() {
		if (ZGUtil.MACOSX) {
			return "build.command.lax";
		} else {
			return "build.lax";
		}
	}

	public static boolean isRuntimeConversionEnabled() {
		return runtimeConversionEnabled;
	}

	public static void setRuntimeConversionEnabled(
			boolean runtimeConversionEnabled) {
		ProjAutoRuntimeFacade.runtimeConversionEnabled = runtimeConversionEnabled;
	}

	public static String getEncryptedPassword(String password, String path) {
		NameManager.getInstance().clearReferenceIDs();
		String encryptedPassword = (String) PasswordEncryptor.encrypt(
				password,
				InstallerFileUtil.loadInstaller(new File(path)));
		return encryptedPassword.trim();
	}

	public static void createNewProject(String path) throws IOException {
		File projectFile = new File(path);
		String name = projectFile.getName();
		if(name != null){
			// strip the project file extension, if present
			int extensionIndex = name.lastIndexOf(".iap_xml");
			if (extensionIndex >= 0) {
				name = name.substring(0, extensionIndex);
			}
		}
		Installer anInst = DesignerUtil.installerNewInstaller(projectFile,name);
		InstallerFileUtil.saveInstaller(anInst);
	}
        
        public static void createNewProjectFromTemplate(String path, String templatePath) throws IOException {
		Installer anInst = DesignerUtil.createNewProjectFromTemplate(path, templatePath);
		InstallerFileUtil.saveInstaller(anInst);
	}

	public static boolean doesCredentialExistInCredentialStore(File projectFile, String cuName) throws Exception {
		return InstallerFileUtil.doesCredentialExist(projectFile, cuName);
	}
	
	public static void deleteCredentialFromCredentialStore(File projectFile, String cuName) throws Exception {
		InstallerFileUtil.deleteCredential(projectFile, cuName);
	}
}
