// STAND-IN for the installer runtime's install-time proxy (the runtime is a host program that is not rebuilt).
package com.zerog.ia.api.pub;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The installer variables (kept as text, named without the dollar signs), the resource strings,
 * and the services GUIAccess and CustomError. One variable map may back several proxies.
 */
public class InstallerProxy implements IAProxy {

	private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z0-9_]+)\\$");

	final Map<String, String> variables;
	final Properties resources;
	final GUIAccess gui;

	InstallerProxy(Map<String, String> variables, Properties resources, GUIAccess gui) {
		this.variables = variables;
		this.resources = resources;
		this.gui = gui;
	}

	InstallerProxy(InstallerProxy shared) {
		this(shared.variables, shared.resources, shared.gui);
	}

	private static String name(String variable) {
		Matcher m = VARIABLE.matcher(variable);
		return m.matches() ? m.group(1) : variable;
	}

	/**
	 * Replaces each $NAME$ by the variable's value, itself substituted; an unknown variable gives "".
	 */
	@Override
	public String substitute(String text) {
		if (text == null)
			return null;
		for (int depth = 0; depth < 16; depth++) {
			Matcher m = VARIABLE.matcher(text);
			if (!m.find())
				break;
			StringBuffer out = new StringBuffer();
			do {
				String value = variables.get(m.group(1));
				m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
			} while (m.find());
			m.appendTail(out);
			text = out.toString();
		}
		return text;
	}

	@Override
	public String getValue(String resourceKey) {
		return resources.getProperty(resourceKey, "");
	}

	@Override
	public Object getService(Class<?> service) {
		if (service == GUIAccess.class)
			return gui;
		if (service == CustomError.class)
			return new CustomError(IASys.err);
		return null;
	}

	@Override
	public void setVariable(String name, Object value) {
		variables.put(name(name), value == null ? "" : String.valueOf(value));
	}

	@Override
	public Object getVariable(String name) {
		return variables.get(name(name));
	}

	public Enumeration<String> getVariables() {
		return Collections.enumeration(new LinkedHashMap<String, String>(variables).keySet());
	}
}
