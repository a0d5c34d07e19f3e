package coldfusion.tagext.html.ajax;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * The window tag: a titled container on the page around its body; while its body runs, its name is the
 * page's container id.
 */
public class WindowTag extends TagSupport {

	private String name;
	private String title = "";
	private String outerContainerId;

	public void setName(String name) { this.name = name; }
	public void setTitle(String title) { this.title = title; }

	@Override
	public int doStartTag() throws JspException {
		try {
			pageContext.getOut().write("<div id=\"" + name + "\" class=\"cfwindow\" title=\"" + title + "\">\n");
			HtmlAssembler html = HtmlAssembler.getInstance(pageContext, false);
			outerContainerId = html.getContainerId();
			html.setContainerId(name);
		} catch (IOException e) {
			throw new JspException(e);
		}
		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag() throws JspException {
		try {
			pageContext.getOut().write("</div>\n");
			HtmlAssembler.getInstance(pageContext, false).setContainerId(outerContainerId);
		} catch (IOException e) {
			throw new JspException(e);
		}
		return EVAL_PAGE;
	}
}
