package coldfusion.tagext.html.ajax;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.PageContext;

/**
 * Binds a tag's attribute to other elements of the page: "{field}", "{form:field.attribute@event}" inside a
 * plain, "url:", "cfc:" or "javascript:" expression. The binding is registered with the page's ajax script
 * to run when the page has loaded.
 */
public class BindProcessor {

	private static final Pattern PARAMETER = Pattern.compile("\\{([^}]+)\\}");
	private static final String[] TYPES = { "cfc:", "url:", "javascript:" };

	private String errorHandler;

	public static boolean isAJAXBind(String bind) {
		return bindType(bind) != null || PARAMETER.matcher(bind).find();
	}

	private static String bindType(String bind) {
		for (String type : TYPES)
			if (bind.toLowerCase().startsWith(type))
				return type.substring(0, type.length() - 1);
		return null;
	}

	public void setErrorHandler(String errorHandler) {
		this.errorHandler = errorHandler;
	}

	/**
	 * Registers the binding of the element's attribute; a parameter without a form names a field of the
	 * element's own form.
	 */
	public void processBind(String elementId, String attribute, String formId, String bind, boolean bindOnLoad,
			HtmlAssembler assembler, int delay, PageContext pageContext) {
		String type = bindType(bind.trim());
		String expression = type == null ? bind.trim() : bind.trim().substring(type.length() + 1);
		StringBuilder params = new StringBuilder("[");
		Matcher m = PARAMETER.matcher(expression);
		while (m.find()) {
			String ref = m.group(1).trim();
			String event = "change";
			if (ref.contains("@")) {
				event = ref.substring(ref.indexOf('@') + 1);
				ref = ref.substring(0, ref.indexOf('@'));
			}
			String container = formId;
			if (ref.contains(":")) {
				container = ref.substring(0, ref.indexOf(':'));
				ref = ref.substring(ref.indexOf(':') + 1);
			}
			String attr = "value";
			if (ref.contains(".")) {
				attr = ref.substring(ref.indexOf('.') + 1);
				ref = ref.substring(0, ref.indexOf('.'));
			}
			if (params.length() > 1)
				params.append(',');
			params.append('[').append(HtmlAssembler.singleQuote(ref)).append(',').append(HtmlAssembler.singleQuote(container)).append(',')
					.append(HtmlAssembler.singleQuote(attr)).append(',').append(HtmlAssembler.singleQuote(event)).append(']');
		}
		params.append(']');
		assembler.openScriptTag();
		String function = assembler.openFunction("BIND", "init", true, true, null);
		assembler.appendContent("ColdFusion.Bind.register(").appendContent(elementId, true).appendContent(',')
				.appendContent(attribute, true).appendContent(',').appendContent(type == null ? "plain" : type, true).appendContent(',')
				.appendContent(expression, true).appendContent(',' + params.toString() + ',')
				.appendContent(errorHandler == null ? "null" : errorHandler).appendContent("," + bindOnLoad + "," + delay + ");");
		assembler.closeFunction();
		assembler.setEventOnLoad(function);
		assembler.closeScriptTag();
	}
}
