package coldfusion.tagext.html.ajax;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

/**
 * Assembles what the page's tags write: the element markup, and the scripts for the page head with the
 * functions to run on load. One assembler serves the whole page; once a tag needs the ajax scripts, the
 * next head written imports them, once a page.
 */
public class HtmlAssembler {

	private static final String KEY = HtmlAssembler.class.getName();
	static final String AJAX_SCRIPTS = "/CFIDE/scripts/ajax/";

	private final StringBuilder html = new StringBuilder();
	private final StringBuilder head = new StringBuilder();
	private final List<String> onLoad = new ArrayList<String>();
	private boolean inScript;
	private boolean ajax;
	private boolean importsWritten;
	private int functions;
	private String containerId;

	public static HtmlAssembler getInstance(PageContext pageContext, boolean ajax) {
		HtmlAssembler assembler = (HtmlAssembler) pageContext.getAttribute(KEY);
		if (assembler == null) {
			assembler = new HtmlAssembler();
			pageContext.setAttribute(KEY, assembler);
		}
		assembler.ajax |= ajax;
		return assembler;
	}

	/** Adds to the script being written, or else to the markup. */
	public HtmlAssembler appendContent(String content) {
		(inScript ? head : html).append(content);
		return this;
	}

	public HtmlAssembler appendContent(char c) {
		return appendContent(String.valueOf(c));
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

	public void openScriptTag() {
		head.append("<script type=\"text/javascript\">\n");
		inScript = true;
	}

	public void closeScriptTag() {
		head.append("\n</script>\n");
		inScript = false;
	}

	/** Opens a function of a name made for the page; returns its name. */
	public String openFunction(String type, String name, boolean isPublic, boolean isInit, String args) {
		String functionName = "_cf_" + type.toLowerCase() + "_" + name + "_" + ++functions;
		appendContent(functionName + "=function(" + (args == null ? "" : args) + ")\n{\n");
		return functionName;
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

	public void writeHtml(JspWriter out) throws IOException {
		out.write(html.toString());
		html.setLength(0);
	}

	public void writeHead(JspWriter out) throws IOException {
		if (ajax && !importsWritten) {
			out.write("<script type=\"text/javascript\" src=\"" + AJAX_SCRIPTS + "package/cfajax.js\"></script>\n");
			importsWritten = true;
		}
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
