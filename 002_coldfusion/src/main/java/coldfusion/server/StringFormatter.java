package coldfusion.server;

/**
 * Text formatting for pages.
 */
public class StringFormatter {

	/**
	 * HTMLEditFormat: escapes the characters that HTML gives a meaning to. From version 2 on the double quote
	 * is escaped too; escapeAmpersand keeps an ampersand as it is when false.
	 */
	public static String htmlEditFormat(String text, double version, boolean escapeAmpersand) {
		StringBuilder out = new StringBuilder(text.length() + 16);
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': out.append(escapeAmpersand ? "&amp;" : "&"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append(version >= 2.0 ? "&quot;" : "\""); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
}
