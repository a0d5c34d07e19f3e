package coldfusion.runtime;

import java.util.List;

/**
 * The page functions that tags call.
 */
public class CFPage {

	/**
	 * ListToArray: the elements of a comma-delimited list; empty elements are skipped.
	 */
	public static List ListToArray(String list) {
		Array array = new Array(8);
		for (String element : list.split(","))
			if (element.length() > 0)
				array.add(element);
		return array;
	}
}
