package coldfusion.tagext.html.form;

import coldfusion.tagext.html.ajax.HtmlAssembler;

/**
 * The client-side checks of form fields.
 */
public class JavascriptHelper {

	/**
	 * The onblur handler that checks the field when it loses the focus: its validation type, message,
	 * whether it is required, and its pattern, range and length where given ("null" where not).
	 */
	public static String getOnBlur(FormChildTag tag, String validate, String message, String pattern, String min, String max,
			String maxLength, boolean required) {
		String text = message == null ? "Error in " + tag.name + " text." : message;
		return ("_CF_onBlurCheck(this," + HtmlAssembler.singleQuote(validate) + "," + HtmlAssembler.singleQuote(text) + "," + required
				+ "," + HtmlAssembler.singleQuote(pattern) + "," + min + "," + max + "," + maxLength + ");").replace("\"", "&quot;");
	}
}
