/*
 * Builds the validation message for an attribute value a tag rejects, with tag and attribute names
 * upper-cased.
 */
package coldfusion.tagext;

import coldfusion.compiler.validation.TagValidationException;

public class InvalidTagAttributeException extends TagValidationException {

	public InvalidTagAttributeException(String tag, String attribute, String value) {
		super("Attribute validation error for tag " + tag.toUpperCase() + ": the value of the " + attribute.toUpperCase()
				+ " attribute, \"" + value + "\", is not valid.");
	}
}
