package coldfusion.tagext.html.ajax;

import javax.servlet.jsp.PageContext;

import coldfusion.tagext.html.form.InputTag;

/**
 * A text input with a calendar button that fills it with the chosen date.
 */
public class DateFieldHelper {

	/** Opens the container that holds the input and its calendar. */
	public static void setUpPreDatefield(InputTag tag, PageContext pageContext) {
		HtmlAssembler.getInstance(pageContext, true)
				.appendContent("<div class=\"datefieldcontainer\" id=\"" + tag.getTagId() + "_container\">");
	}

	/** Closes the container with the calendar button, and registers the date field with its form. */
	public static void setUpPostDateField(InputTag tag, PageContext pageContext, String formId) {
		HtmlAssembler assembler = HtmlAssembler.getInstance(pageContext, true);
		String id = tag.getTagId();
		assembler.appendContent("<img id=\"" + id + "_cf_button\" class=\"datefieldbutton\" src=\"" + HtmlAssembler.AJAX_SCRIPTS
				+ "/resources/cf/images/DateChooser.png\" alt=\"\" /></div>");
		assembler.openScriptTag();
		String function = assembler.openFunction("DATEFIELD", "init", true, true, null);
		assembler.appendContent("ColdFusion.DateField.init(").appendContent(id, true).appendContent(',').appendContent(formId, true)
				.appendContent(',').appendContent(tag.getMask() == null ? "MM/DD/YYYY" : tag.getMask(), true).appendContent(");");
		assembler.closeFunction();
		assembler.setEventOnLoad(function);
		assembler.closeScriptTag();
	}
}
