package coldfusion.security;

import org.owasp.encoder.Encode;

/**
 * Encodes text for the places of an HTML page.
 */
public class ESAPIUtils {

	public static String encodeForHTML(String text, boolean canonicalize) {
		return Encode.forHtml(text);
	}

	public static String encodeForHTMLAttribute(String text, boolean canonicalize) {
		return Encode.forHtmlAttribute(text);
	}
}
