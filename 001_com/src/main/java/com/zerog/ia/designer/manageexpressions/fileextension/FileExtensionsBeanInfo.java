/*
 * Describes FileExtensions to the script bean machinery, binding the descriptor to that class and
 * exposing fileExtensionEntries and applyAutoEnabled as its script properties.
 */
package com.zerog.ia.designer.manageexpressions.fileextension;

import com.zerog.ia.installer.util.SimpleScriptBeanInfo;

import java.beans.BeanDescriptor;

public class FileExtensionsBeanInfo extends SimpleScriptBeanInfo {
	  private static String[] serializedProperties = { "fileExtensionEntries", "applyAutoEnabled" };

	  public BeanDescriptor getBeanDescriptor()
	  {
	    return new BeanDescriptor(FileExtensions.class);
	  }

	  public String[] getScriptProperties()
	  {
	    return serializedProperties;
	  }
}
