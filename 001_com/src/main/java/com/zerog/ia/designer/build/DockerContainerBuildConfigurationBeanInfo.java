package com.zerog.ia.designer.build;

import com.zerog.ia.installer.util.SimpleScriptBeanInfo;

import java.beans.BeanDescriptor;

/**
 * Describes which properties of the docker container build configuration are
 * serialized.
 */

public class DockerContainerBuildConfigurationBeanInfo extends SimpleScriptBeanInfo {
	/**
	 * The names of the properties that are serialized. Each name is mapped to
	 * its getter and setter, so the getter must follow the pattern
	 * get<AttributeName> (or is<AttributeName> for booleans) and the setter
	 * set<AttributeName> with a void return type.
	 */
	private static String[] serializedProperties = new String[] {

	// All these attributes are mapped automatically to their getters and
			// setters.
			"containerSettings",
			"nameOfConfiguration",
			"buildOutputLocation",
			"addToProjectBuild",
			"buildContainer",
			"tagsInDockerConfiguration",
			"dockerFileData",
			"dockerRegistryInfo" };

	@Override
	public BeanDescriptor getBeanDescriptor() {
		return new BeanDescriptor(com.zerog.ia.designer.build.DockerContainerBuildConfiguration.class);
	}

	@Override
	public String[] getScriptProperties() {
		return serializedProperties;
	}
}
