/*
 * Describes Expression to the script bean machinery: the descriptor names Expression and
 * getScriptProperties lists expressionID, expression, expressionName and rules.
 */
package com.zerog.ia.designer.manageexpressions;

import com.zerog.ia.installer.util.SimpleScriptBeanInfo;

import java.beans.BeanDescriptor;

public class ExpressionBeanInfo extends SimpleScriptBeanInfo {

	  private static String[] serializedProperties = { "expressionID", "expression", "expressionName", "rules" };

	  public BeanDescriptor getBeanDescriptor()
	  {
	    return new BeanDescriptor(Expression.class);
	  }

	  public String[] getScriptProperties()
	  {
	    return serializedProperties;
	  }
}
