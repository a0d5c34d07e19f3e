/*
 * Describes FileExtensionEntry to the script bean machinery, exposing fileExtEnabled,
 * fileExtension and expression as script properties; oldExtension is not among them.
 */
package com.zerog.ia.designer.manageexpressions.fileextension;

import com.zerog.ia.installer.util.SimpleScriptBeanInfo;

import java.beans.BeanDescriptor;

public class FileExtensionEntryBeanInfo extends SimpleScriptBeanInfo {

	  private static String[] serializedProperties = { "fileExtEnabled", "fileExtension", "expression" };

	  public BeanDescriptor getBeanDescriptor()
	  {
	    return new BeanDescriptor(FileExtensionEntry.class);
	  }

	  public String[] getScriptProperties()
	  {
	    return serializedProperties;
	  }
}
