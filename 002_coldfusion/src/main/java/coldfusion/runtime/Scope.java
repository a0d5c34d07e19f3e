package coldfusion.runtime;

import java.util.TreeMap;

/**
 * A scope of page variables (FORM, CGI, ...): names are case-insensitive.
 */
public class Scope extends TreeMap<String, Object> {

	public Scope() {
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
