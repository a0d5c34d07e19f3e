package coldfusion.tagext.html.ajax;

import java.util.regex.Pattern;

/**
 * Helpers of the ajax tags.
 */
public class AjaxUtils {

	private static final Pattern CSS_SIZE = Pattern.compile("\\d+(\\.\\d+)?(px|em|ex|in|cm|mm|pt|pc|%)?");

	/**
	 * A size for CSS: a bare number in pixels, a number with its unit as it is; null for anything else.
	 */
	public static String checkValidCSSUnits(String size) {
		String s = size.trim().toLowerCase();
		if (!CSS_SIZE.matcher(s).matches())
			return null;
		return Character.isDigit(s.charAt(s.length() - 1)) ? s + "px" : s;
	}
}
