package coldfusion.tagext.html.ajax;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/**
 * Tooltips for page elements: a text, or the page at a URL, shown over the element.
 */
public class TooltipTag {

	/**
	 * Registers the element's tooltip and writes the script; a delay of -1 leaves the default.
	 */
	public static void setUpTooltip(HtmlAssembler assembler, String elementId, String text, String source, JspWriter out,
			int showDelay, int hideDelay, int autoDismissDelay, boolean preventOverlap) throws IOException {
		assembler.openScriptTag();
		String function = assembler.openFunction("TOOLTIP", "init", true, true, null);
		assembler.appendContent("ColdFusion.Tooltip.register(").appendContent(elementId, true).appendContent(",{text:")
				.appendContent(text, true).appendContent(",url:").appendContent(source, true);
		if (showDelay >= 0)
			assembler.appendContent(",showDelay:" + showDelay);
		if (hideDelay >= 0)
			assembler.appendContent(",hideDelay:" + hideDelay);
		if (autoDismissDelay >= 0)
			assembler.appendContent(",autoDismissDelay:" + autoDismissDelay);
		assembler.appendContent(",preventOverlap:" + preventOverlap + "});");
		assembler.closeFunction();
		assembler.setEventOnLoad(function);
		assembler.closeScriptTag();
		assembler.writeHead(out);
	}
}
