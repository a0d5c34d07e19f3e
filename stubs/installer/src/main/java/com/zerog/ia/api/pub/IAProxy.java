// STAND-IN for the installer runtime's proxy API (the runtime is a host program that is not rebuilt).
package com.zerog.ia.api.pub;

/**
 * What every proxy offers custom code: installer variables with $NAME$ substitution, resource strings and services.
 */
public interface IAProxy {

	String substitute(String text);

	String getValue(String resourceKey);

	Object getService(Class<?> service);

	void setVariable(String name, Object value);

	Object getVariable(String name);
}
