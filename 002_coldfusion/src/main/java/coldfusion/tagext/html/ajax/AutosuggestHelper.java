package coldfusion.tagext.html.ajax;


import javax.servlet.jsp.PageContext;

import coldfusion.tagext.html.form.InputTag;

/**
 * The suggestion list under a text input: from a list of values in the tag, or from a bind expression.
 */
public class AutosuggestHelper {

	/** Opens the container that holds the input and its suggestions. */
	public static void setUpPreAutosuggest(String inputId, InputTag tag, PageContext pageContext) {
		String delimiter = tag.getDelimiter();
		if (delimiter != null && delimiter.length() != 1)
			throw tag.new InvalidDelimterUsageException();
		HtmlAssembler.getInstance(pageContext, true).appendContent("<div class=\"autosuggestcontainer\" id=\"" + inputId + "_container\">");
	}

	/** Closes the container with the results area, and registers the suggestions. */
	public static void setUpPostAutosuggest(String inputId, InputTag tag, PageContext pageContext) {
		HtmlAssembler assembler = HtmlAssembler.getInstance(pageContext, true);
		assembler.appendContent("<div class=\"autosuggestresults\" id=\"" + inputId + "_results\"></div></div>");
		String suggest = tag.getAutosuggest();
		String source;
		if (BindProcessor.isAJAXBind(suggest)) {
			source = HtmlAssembler.singleQuote(suggest);
		} else {
			String delimiter = tag.getDelimiter() == null ? "," : tag.getDelimiter();
			StringBuilder values = new StringBuilder("[");
			for (String value : suggest.split(java.util.regex.Pattern.quote(delimiter), -1)) {
				if (values.length() > 1)
					values.append(',');
				values.append(HtmlAssembler.singleQuote(value.trim()));
			}
			source = values.append(']').toString();
		}
		assembler.openScriptTag();
		String function = assembler.openFunction("AUTOSUGGEST", "init", true, true, null);
		assembler.appendContent("ColdFusion.Autosuggest.init(").appendContent(inputId, true).appendContent("," + source)
				.appendContent(",{minLength:" + tag.getAutosuggestminlength() + ",delay:" + tag.getAutosuggestbinddelay()
						+ ",maxResults:" + tag.getMaxresultsdisplayed() + ",typeahead:" + tag.isTypeahead() + ",loadingIcon:"
						+ tag.isShowautosuggestloadingicon() + ",matchContains:" + tag.isMatchContains() + "});");
		assembler.closeFunction();
		assembler.setEventOnLoad(function);
		assembler.closeScriptTag();
	}
}
