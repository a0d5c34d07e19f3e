package coldfusion.tagext.html.ajax;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.PageContext;

import coldfusion.tagext.html.form.GridTag;

/**
 * Binds a tag to other elements of the page. A bind is "{field}" or a "javascript:", "cfc:" or "url:"
 * expression whose parameters are "{[container:]field[.attribute][@event]}"; a parameter named by a
 * reserved word is not an element but a value the caller hands in. A field bind is registered with the
 * page's ajax script to run when the page has loaded; a bind to a function is called directly.
 */
public class BindProcessor {

	public static final int BIND_PLAIN = 0;
	public static final int BIND_JAVASCRIPT = 1;
	public static final int BIND_CFC = 2;
	public static final int BIND_URL = 3;

	private static final Pattern PARAMETER = Pattern.compile("\\{([^}]+)\\}");
	private static final String[] TYPES = { "plain", "javascript", "cfc", "url" };

	private String errorHandler;
	private final Map<String, String> bindToParams = new LinkedHashMap<String, String>();
	private final List<String> reservedWords = new ArrayList<String>();
	private final List<String> usedReservedWords = new ArrayList<String>();
	private boolean output = true;
	private boolean bindToFunction;
	private String httpMethod = "'GET'";
	private int bindType = BIND_PLAIN;
	private String expression;
	private final List<String> arguments = new ArrayList<String>();
	private final List<String> elements = new ArrayList<String>();

	public static boolean isAJAXBind(String bind) {
		return typeOf(bind) != BIND_PLAIN || PARAMETER.matcher(bind).find();
	}

	private static int typeOf(String bind) {
		for (int t = 1; t < TYPES.length; t++)
			if (bind.trim().toLowerCase().startsWith(TYPES[t] + ":"))
				return t;
		return BIND_PLAIN;
	}

	public void setErrorHandler(String errorHandler) { this.errorHandler = errorHandler; }
	public void addBindToParam(String name, String value) { bindToParams.put(name, value); }
	public void addReservedWord(String word) { reservedWords.add(word.toLowerCase()); }
	public void setOutput(boolean output) { this.output = output; }
	public void setBindToFunction(boolean bindToFunction) { this.bindToFunction = bindToFunction; }
	public void setHTTPMethod(String httpMethod) { this.httpMethod = httpMethod; }
	public int getBindType() { return bindType; }

	/** The reserved words that the bind does not name. */
	public List getUnmatchedReservedWords() {
		List<String> unmatched = new ArrayList<String>(reservedWords);
		unmatched.removeAll(usedReservedWords);
		return unmatched;
	}

	/** The elements the bind listens to, as a script array of [id, container, attribute, event]. */
	public String getEventParams() {
		return "[" + String.join(",", elements) + "]";
	}

	private void parse(String bind, String formId) {
		bindType = typeOf(bind);
		expression = bindType == BIND_PLAIN ? bind.trim() : bind.trim().substring(TYPES[bindType].length() + 1);
		arguments.clear();
		elements.clear();
		usedReservedWords.clear();
		Matcher m = PARAMETER.matcher(expression);
		while (m.find()) {
			String ref = m.group(1).trim();
			if (reservedWords.contains(ref.toLowerCase())) {
				usedReservedWords.add(ref.toLowerCase());
				arguments.add(ref.toLowerCase());
				continue;
			}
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
			String element = "[" + HtmlAssembler.singleQuote(ref) + "," + HtmlAssembler.singleQuote(container) + ","
					+ HtmlAssembler.singleQuote(attr) + "," + HtmlAssembler.singleQuote(event) + "]";
			elements.add(element);
			arguments.add("ColdFusion.Bind.getElementValue(" + element + ")");
		}
	}

	/**
	 * Reads the bind of the element's attribute (or, bound to a function, of the function) and, with output
	 * on, registers it to run when the page has loaded; a parameter without a container names a field of
	 * the element's own form.
	 */
	public void processBind(String elementId, String attribute, String formId, String bind, boolean bindOnLoad,
			HtmlAssembler assembler, int delay, PageContext pageContext) {
		parse(bind, formId);
		if (!output)
			return;
		assembler.openScriptTag();
		String function = assembler.openFunction("BIND", "init", true, true, null);
		assembler.appendContent("ColdFusion.Bind.register(").appendContent(elementId, true).appendContent(',')
				.appendContent(bindToFunction ? null : attribute, true).appendContent(',').appendContent(TYPES[bindType], true)
				.appendContent(',').appendContent(expression, true).appendContent(',' + getEventParams() + ',')
				.appendContent(errorHandler == null ? "null" : errorHandler).appendContent("," + bindOnLoad + "," + delay + ");");
		assembler.closeFunction();
		assembler.setEventOnLoad(function);
		assembler.closeScriptTag();
	}

	/** Imports what the bind's calls need. */
	public void assembleImports(HtmlAssembler assembler) {
		assembler.setAjaxComponent(true);
	}

	/** The call that carries the bind out now, with the arguments the bind names and the bound parameters. */
	public void generateDirectCall(HtmlAssembler assembler) {
		String target = expression.contains("(") ? expression.substring(0, expression.indexOf('(')) : expression;
		if (bindType == BIND_URL)
			target = PARAMETER.matcher(expression).replaceAll("");
		assembler.appendContent("return ColdFusion.Bind.invoke({type:").appendContent(TYPES[bindType], true).appendContent(",target:")
				.appendContent(target, true).appendContent(",httpMethod:" + httpMethod + ",args:[" + String.join(",", arguments) + "]")
				.appendContent(",errorHandler:" + (errorHandler == null ? "null" : errorHandler));
		for (Map.Entry<String, String> p : bindToParams.entrySet())
			assembler.appendContent("," + p.getKey() + ":" + p.getValue());
		assembler.appendContent("});");
	}

	/**
	 * For a grid's data store: the address its data comes from (nothing for a script bind), and the
	 * elements the bind listens to.
	 */
	public String[] parseBindForGrid(String elementId, String attribute, String bind, int delay, String formId,
			PageContext pageContext, GridTag gridTag, HtmlAssembler assembler) {
		parse(bind, gridTag.getParentFormTag().getIdAttribute());
		String url = "";
		if (bindType == BIND_CFC) {
			String call = expression.substring(0, expression.contains("(") ? expression.indexOf('(') : expression.length());
			url = HtmlAssembler.singleQuote("/" + call.substring(0, Math.max(0, call.lastIndexOf('.'))).replace('.', '/') + ".cfc?method="
					+ call.substring(call.lastIndexOf('.') + 1) + "&returnFormat=json");
		} else if (bindType == BIND_URL) {
			url = HtmlAssembler.singleQuote(PARAMETER.matcher(expression).replaceAll(""));
		}
		return new String[] { url, getEventParams() + ";" };
	}
}
