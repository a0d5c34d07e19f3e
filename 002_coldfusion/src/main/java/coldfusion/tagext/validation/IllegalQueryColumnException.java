/*
 * Reports that the column named by an attribute is not in the given query; the tag and attribute
 * names are uppercased.
 */
package coldfusion.tagext.validation;

import coldfusion.compiler.validation.TagValidationException;

public class IllegalQueryColumnException extends TagValidationException {

	public IllegalQueryColumnException(String query, String tag, String attribute) {
		super("Attribute validation error for tag " + tag.toUpperCase() + ": the column named by " + attribute.toUpperCase()
				+ " is not in the query " + query + ".");
	}
}
