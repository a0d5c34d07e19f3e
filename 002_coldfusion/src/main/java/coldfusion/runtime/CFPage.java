package coldfusion.runtime;

import java.util.List;

/**
 * The page functions that tags call. In a list each character of the delimiters separates elements,
 * and empty elements are skipped.
 */
public class CFPage {

	private static Array elements(String list, String delimiters) {
		Array array = new Array(8);
		StringBuilder element = new StringBuilder();
		for (char c : (list + delimiters.charAt(0)).toCharArray()) {
			if (delimiters.indexOf(c) < 0) {
				element.append(c);
			} else if (element.length() > 0) {
				array.add(element.toString());
				element.setLength(0);
			}
		}
		return array;
	}

	/** ListToArray: the elements of a comma-delimited list. */
	public static List ListToArray(String list) {
		return elements(list, ",");
	}

	/** ListLen: how many elements the list has. */
	public static int ListLen(String list, String delimiters) {
		return elements(list, delimiters).size();
	}

	/** ListGetAt: the element at the 1-based position. */
	public static String ListGetAt(String list, int position, String delimiters) {
		Array array = elements(list, delimiters);
		if (position < 1 || position > array.size())
			throw new ApplicationException("Invalid list index " + position + ": the list has " + array.size() + " elements.");
		return (String) array.get(position - 1);
	}
}
