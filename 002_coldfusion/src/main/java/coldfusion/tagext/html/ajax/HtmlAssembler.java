package coldfusion.tagext.html.ajax;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Assembles what the page's tags write: the element markup, and the scripts for the page head with the
 * functions to run on load. One assembler serves the whole page; the scripts and style sheets that the
 * tags need are imported with the next head written, each once a page.
 */
public class HtmlAssembler {

	private static final String KEY = HtmlAssembler.class.getName();
	static final String AJAX_SCRIPTS = "/CFIDE/scripts/ajax";

	private final StringBuilder html = new StringBuilder();
	private final StringBuilder head = new StringBuilder();
	private final List<String> onLoad = new ArrayList<String>();
	private final StringBuilder imports = new StringBuilder();
	private final java.util.Set<String> imported = new java.util.HashSet<String>();
	private boolean inScript;
	private int functions;
	private int ids;
	private String containerId;

	public static HtmlAssembler getInstance(PageContext pageContext, boolean ajax) {
		HtmlAssembler assembler = (HtmlAssembler) pageContext.getAttribute(KEY);
		if (assembler == null) {
			assembler = new HtmlAssembler();
			pageContext.setAttribute(KEY, assembler);
		}
		assembler.setAjaxComponent(ajax);
		return assembler;
	}

	/** A tag that needs the ajax script: it is imported with the next head. */
	public void setAjaxComponent(boolean ajax) {
		if (ajax)
			importJS("/package/cfajax.js");
	}

	/** Imports a script of the ajax scripts folder, once a page. */
	public void importJS(String path) {
		if (imported.add(path))
			imports.append("<script type=\"text/javascript\" src=\"" + AJAX_SCRIPTS + path + "\"></script>\n");
	}

	/** Imports a style sheet of the ajax scripts folder, once a page. */
	public void importStylesheet(String path) {
		if (imported.add(path))
			imports.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + AJAX_SCRIPTS + path + "\" />\n");
	}

	/** A number not yet given out on this page. */
	public int getId() {
		return ++ids;
	}

	/** Adds to the script being written, or else to the markup. */
	public HtmlAssembler appendContent(String content) {
		(inScript ? head : html).append(content);
		return this;
	}

	public HtmlAssembler appendContent(char c) {
		return appendContent(String.valueOf(c));
	}

	public HtmlAssembler appendContent(boolean b) {
		return appendContent(String.valueOf(b));
	}

	public HtmlAssembler appendContent(int i) {
		return appendContent(String.valueOf(i));
	}

	public HtmlAssembler newLine() {
		return appendContent("\n");
	}

	/** With quote, the content as a quoted script string. */
	public HtmlAssembler appendContent(String content, boolean quote) {
		return appendContent(quote ? singleQuote(content) : content);
	}

	public static String singleQuote(String s) {
		if (s == null)
			return "null";
		return "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\u003C") + "'";
	}

	/** Appends the text as a quoted script string, HTML-escaped first where asked. */
	public static void singleQuote(String s, boolean escapeHtml, StringBuffer out) {
		out.append(singleQuote(escapeHtml && s != null ? coldfusion.server.StringFormatter.htmlEditFormat(s, 2.0, true) : s));
	}

	public void openScriptTag() {
		head.append("<script type=\"text/javascript\">\n");
		inScript = true;
	}

	public void closeScriptTag() {
		head.append("\n</script>\n");
		inScript = false;
	}

	/** Opens a function of a name made for the page; returns its name. */
	public String openFunction(String type, String name, boolean isPublic, boolean isInit, String[] params) {
		String functionName = "_cf_" + type.toLowerCase() + "_" + name + "_" + ++functions;
		appendContent(functionName + "=function(" + (params == null ? "" : String.join(",", params)) + ")\n{\n");
		return functionName;
	}

	public void openDivTag(String id, String cssClass, String style) {
		appendContent("<div id=\"" + id + "\"" + (cssClass == null ? "" : " class=\"" + cssClass + "\"")
				+ (style == null ? "" : " style=\"" + style + "\"") + ">");
	}

	public void closeDivTag() {
		appendContent("</div>");
	}

	public void closeFunction() {
		appendContent("\n};\n");
	}

	/** The function runs when the page has loaded. */
	public void setEventOnLoad(String functionName) {
		onLoad.add(functionName);
	}

	/** The id of the container that the tags are inside; null on a page of their own. */
	public String getContainerId() {
		return containerId;
	}

	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}

	public void writeHtml(JspWriter out) throws IOException {
		out.write(html.toString());
		html.setLength(0);
	}

	public void writeHead(JspWriter out) throws IOException {
		out.write(imports.toString());
		imports.setLength(0);
		out.write(head.toString());
		head.setLength(0);
		if (!onLoad.isEmpty()) {
			out.write("<script type=\"text/javascript\">\n");
			for (String f : onLoad)
				out.write("ColdFusion.Event.registerOnLoad(" + f + ");\n");
			out.write("</script>\n");
			onLoad.clear();
		}
	}
}
