package com.zerog.ia.designer.build;

import com.flexera.ia.docker.datastructures.DockerContainer;
import com.flexera.ia.docker.datastructures.DockerFileData;
import com.flexera.ia.docker.datastructures.DockerRegistry;
import com.flexera.ia.docker.enums.RegistryType;
import com.zerog.ia.installer.Installer;
import com.zerog.ia.installer.Tag;
import com.zerog.ia.installer.util.ZGPathManager;
import com.zerog.ia.script.AbstractScriptObject;
import com.zerog.util.IAResourceBundle;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is responsible for holding docker container configuration for the
 * Build Manager
 */
public class DockerContainerBuildConfiguration extends AbstractScriptObject {

	/** True/False to build Docker container */
	private boolean buildContainer = false;
	/** Other Docker container properties */
	private DockerContainer containerSettings = null;

	/** Name of the final configuration */
	private String nameOfConfiguration;

	/** Location where the output of this configuration should be placed */
	private String buildOutputLocation;

	/** True/False to add this configuration to build config dropdown */
	private boolean addToProjectBuild = false;
	/**
	 * All tags that are associated with this configuration.
	 */
	private Vector tagsInDockerConfiguration;
	private DockerFileData dockerFileData;
	/** Various details of docker registry */
	private DockerRegistry dockerRegistryInfo;
	private boolean isViewEditButtonEnabled = true;

	public DockerContainerBuildConfiguration() {
		buildOutputLocation = "";
		nameOfConfiguration = "";
	}

	public static DockerContainerBuildConfiguration generateNewEmptyDockerContainerConfiguration(final String nameOfNewDockerBuildConfiguration) {
		DockerContainerBuildConfiguration dockerBuild = new DockerContainerBuildConfiguration();
		dockerBuild.setNameOfConfiguration(nameOfNewDockerBuildConfiguration);
		dockerBuild.setAddToProjectBuild(true);
		return dockerBuild;
	}

	public static DockerContainerBuildConfiguration generateNewDockerContainerCongifuration(final String nameOfDockerBuild,
			final Installer installer) {
		DockerContainerBuildConfiguration dockerBuild = new DockerContainerBuildConfiguration();
		dockerBuild.setNameOfConfiguration(nameOfDockerBuild);

		/* Set Docker container general properties */
		DockerContainer dockerSettings = DockerContainer.createBasicDockerContainer(installer, "");
		StringBuilder dockerContainerName = new StringBuilder();
		dockerContainerName.append(dockerSettings.getContainerName());
		dockerContainerName.append("_");
		dockerContainerName.append(nameOfDockerBuild.toLowerCase());
		dockerContainerName = new StringBuilder(dockerContainerName.toString().replaceAll("\\s+", "_"));
		dockerSettings.setContainerName(dockerContainerName.toString());
		String containerName = dockerSettings.getContainerName().toLowerCase();
		String containerVersion = dockerSettings.getContainerVersion().toLowerCase();
		dockerSettings.setStartUpCommand("docker run -d " + containerName + ":" + containerVersion);
		dockerSettings.setPushToRegistry(false);
		dockerSettings.setPushRegistryType(DockerContainer.DEFAULT_PUSH_REGISTRY_TYPE);
		dockerSettings.setPushRegistryURL("");
		dockerSettings.setPushRepositoryName("");
		dockerSettings.setPushRegistryUsername("");
		dockerSettings.setPushRegistryPassword("");
		dockerBuild.setContainerSettings(dockerSettings);

		/* Set whether to add to build config dropdown or not */
		dockerBuild.setAddToProjectBuild(true);

		/* Set Docker file related data */
		dockerBuild.setDockerFileData(new DockerFileData());

		/* Set Docker registry info */
		DockerRegistry dockerRegistryInfo = new DockerRegistry();
		// Set Registry details as PUBLIC
		dockerRegistryInfo.setRegistryType(RegistryType.PUBLIC);
		dockerBuild.setDockerRegistryInfo(dockerRegistryInfo);

		return dockerBuild;
	}

	public static DockerContainerBuildConfiguration generateCopyOfDockerContainerConfiguration(
			final DockerContainerBuildConfiguration dockerContainerBuildConfig, final String nameOfNewDockerBuildConfiguration,
			final Installer installer) {
		/* Generate new docker build configuration */
		DockerContainerBuildConfiguration dockerBuild = new DockerContainerBuildConfiguration();
		dockerBuild.setNameOfConfiguration(nameOfNewDockerBuildConfiguration);
		dockerBuild.setAddToProjectBuild(dockerContainerBuildConfig.isAddToProjectBuild());

		/* Copy all Docker container properties */
		DockerContainer dockerSettings = DockerContainer.generateCopyOf(dockerContainerBuildConfig.getContainerSettings(),
				installer);
		String dockerContainerName = dockerContainerBuildConfig.getContainerSettings().getContainerName();
		dockerContainerName = dockerContainerName.replace(dockerContainerBuildConfig.getNameOfConfiguration().toLowerCase().replaceAll("\\s+", "_"),
				nameOfNewDockerBuildConfiguration.toLowerCase());
		dockerContainerName = dockerContainerName.replaceAll("\\s+", "_");
		dockerSettings.setContainerName(dockerContainerName);
		dockerSettings.getDockerEngine().setDockerImages(dockerContainerBuildConfig.getContainerSettings().getDockerEngine()
				.getDockerImages());
		dockerBuild.setContainerSettings(dockerSettings);

		/* Copy Docker file related data */
		DockerFileData dockerFileData = new DockerFileData();
		dockerFileData.setName(dockerContainerBuildConfig.getDockerFileData().getName());
		// Set location
		dockerFileData.setLocation(dockerContainerBuildConfig.getDockerFileData().getLocation());
		// Set contents
		dockerFileData.setContents(dockerContainerBuildConfig.getDockerFileData().getContents());
		// Set parent location
		dockerFileData.setParentLocation(dockerContainerBuildConfig.getDockerFileData().getParentLocation());
		dockerBuild.setDockerFileData(dockerFileData);

		/* Copy Docker registry info */
		DockerRegistry dockerRegistryInfo = new DockerRegistry();
		dockerRegistryInfo.setRegistryURL(dockerContainerBuildConfig.getDockerRegistryInfo().getRegistryURL());
		dockerRegistryInfo.setPortNumber(dockerContainerBuildConfig.getDockerRegistryInfo().getPortNumber());
		dockerRegistryInfo.setUserName(dockerContainerBuildConfig.getDockerRegistryInfo().getUserName());
		dockerRegistryInfo.setPassword(dockerContainerBuildConfig.getDockerRegistryInfo().getPassword());
		dockerRegistryInfo.setRepositoryName(dockerContainerBuildConfig.getDockerRegistryInfo().getRepositoryName());
		dockerRegistryInfo.setRegistryType(dockerContainerBuildConfig.getDockerRegistryInfo().getRegistryType());
		dockerBuild.setDockerRegistryInfo(dockerRegistryInfo);
		return dockerBuild;
	}

	/**
	 * @return A human readable name for this docker configuration
	 */
	@Override
	public String toString() {
		return getNameOfConfiguration();
	}

	/**
	 * Returns the trimmed name of the docker configuration. A name longer than
	 * 37 characters is cut to its first 36 characters. Additionally all spaces
	 * are replaced with underscores.
	 * 
	 * @return A valid name to represent this configuration
	 */
	public String getFormattedName() {
		String nameOfThisConfiguration = "";
		if (null != getNameOfConfiguration()) {
			nameOfThisConfiguration = getNameOfConfiguration().trim();
			nameOfThisConfiguration = nameOfThisConfiguration.length() > 37 ? nameOfThisConfiguration.substring(0, 36)
					: nameOfThisConfiguration.trim();
			nameOfThisConfiguration = nameOfThisConfiguration.replace(' ', '_');
		}
		return nameOfThisConfiguration;
	}

	/**
	 * Checks to see if the string passed is a valid name for the Docker
	 * Container build configuration.
	 * If name contains . * / \ or begins with + - $ # % " ' it's invalid.
	 * Returns true, if name is valid. false otherwise.
	 * @param str
	 * @return boolean
	 */
	public static boolean isValidName(String str) {
		char[] disallowedContaining = { '.', '*', '/', '\\' };
		for (int i = 0; i < disallowedContaining.length; i++) {
			if (str.indexOf(disallowedContaining[i]) != -1) {
				return false;
			}
		}

		char[] disallowedInitial = { '+', '-', '$', '#', '%', '"', '\'' };
		for (int i = 0; i < disallowedInitial.length; i++) {
			String source = "" + disallowedInitial[i];
			if (str.startsWith(source)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Check whether the tag that changed is being used in this configuration
	 * 
	 * @param modifiedTag
	 * @return True, if the tag being modified is part of this configuration.
	 *         False otherwise.
	 */
	public boolean isThisTagPresentInBuildConfiguration(Tag modifiedTag) {
		if (null == tagsInDockerConfiguration || tagsInDockerConfiguration.size() <= 0) {
			return false;
		}

		Enumeration<Tag> tagsInBuild = tagsInDockerConfiguration.elements();
		Tag eachTagInThisVector = null;
		while (tagsInBuild.hasMoreElements()) {
			eachTagInThisVector = tagsInBuild.nextElement();
			if (eachTagInThisVector.getTagName().equals(modifiedTag.getTagName())) {
				return true;
			}
		}
		return false;
	}

	public DockerContainer getContainerSettings() {
		return containerSettings;
	}

	public void setContainerSettings(DockerContainer containerSettings) {
		this.containerSettings = containerSettings;
	}

	public String getNameOfConfiguration() {
		return nameOfConfiguration;
	}

	public void setNameOfConfiguration(String nameOfConfiguration) {
		this.nameOfConfiguration = nameOfConfiguration;
	}

	public String getBuildOutputLocation() {
		return buildOutputLocation;
	}

	public void setBuildOutputLocation(String buildOutputLocation) {
		this.buildOutputLocation = buildOutputLocation;
	}

	public boolean isAddToProjectBuild() {
		return addToProjectBuild;
	}

	public void setAddToProjectBuild(boolean addToProjectBuild) {
		this.addToProjectBuild = addToProjectBuild;
	}

	public Vector getTagsInDockerConfiguration() {
		return tagsInDockerConfiguration;
	}

	public void setTagsInDockerConfiguration(Vector tagsInDockerConfiguration) {
		this.tagsInDockerConfiguration = tagsInDockerConfiguration;
	}

	public boolean isBuildContainer() {
		return buildContainer;
	}

	public void setBuildContainer(boolean buildContainer) {
		this.buildContainer = buildContainer;
	}

	public DockerFileData getDockerFileData() {
		return dockerFileData;
	}

	public void setDockerFileData(DockerFileData dockerFileData) {
		this.dockerFileData = dockerFileData;
	}

	/**
	 * Create docker file for this configuration
	 * 
	 * @param installer
	 */
	public void createDockerFileForConfiguration(Installer installer) {
		// Get parent location
		File parentLocation = new File(installer.getProjectFile().getParent(), "dockerfile_" + getFormattedName());
		String dockerFileName = IAResourceBundle.getValue("Designer.DockerContainerBuild.gui.dockerFile");
		File dockerFile = new File(parentLocation, dockerFileName);
		// Set location
		dockerFileData.setLocation(ZGPathManager.getInstance().createPathBasedOnAccessPath(dockerFile.getAbsolutePath()));
		// Set name
		dockerFileData.setName(dockerFileName);
		// Set parent location
		dockerFileData.setParentLocation(ZGPathManager.getInstance().createPathBasedOnAccessPath(parentLocation.getAbsolutePath()));
		setDockerFileData(dockerFileData);
	}

	/**
	 * Remove docker file & its parent directory if they already exists
	 * 
	 * @param installer
	 */
	public void removeDockerFileForConfiguration(Installer installer) {
		File parentLocation = new File(installer.getProjectFile().getParent(), "dockerfile_" + getFormattedName());
		if (parentLocation.exists() && parentLocation.isDirectory()) {
			File[] files = parentLocation.listFiles();
			for (File file : files) {
				file.delete();
			}
		}
		parentLocation.delete();
	}

	/**
	 * @return Docker registry details
	 */
	public DockerRegistry getDockerRegistryInfo() {
		return dockerRegistryInfo;
	}

	/**
	 * Set docker registry details
	 * 
	 * @param dockerRegistryInfo
	 */
	public void setDockerRegistryInfo(DockerRegistry dockerRegistryInfo) {
		this.dockerRegistryInfo = dockerRegistryInfo;
	}

	/**
	 * @return true if view or edit button should be enabled
	 */
	public boolean isViewEditButtonEnabled() {
		return isViewEditButtonEnabled;
	}

	/**
	 * @param isViewEditButtonEnabled
	 *            the isViewEditButtonEnabled to set
	 */
	public void setViewEditButtonEnabled(boolean isViewEditButtonEnabled) {
		this.isViewEditButtonEnabled = isViewEditButtonEnabled;
	}
}
