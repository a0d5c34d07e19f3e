/*
 * Describes ManageExpressions to the script bean machinery, binding the descriptor to that class
 * and exposing its expressions vector as the single script property.
 */
package com.zerog.ia.designer.manageexpressions;

import com.zerog.ia.installer.util.SimpleScriptBeanInfo;

import java.beans.BeanDescriptor;

public class ManageExpressionsBeanInfo extends SimpleScriptBeanInfo {

	  private static String[] serializedProperties = { "expressions" };

	  public BeanDescriptor getBeanDescriptor()
	  {
	    return new BeanDescriptor(ManageExpressions.class);
	  }

	  public String[] getScriptProperties()
	  {
	    return serializedProperties;
	  }
}
