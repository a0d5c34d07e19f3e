/*
 * Reports an attribute value that is not allowed, with the tag and attribute names uppercased
 * before the given message.
 */
package coldfusion.tagext.validation;

import coldfusion.compiler.validation.TagValidationException;

public class IllegalAttributeValueException extends TagValidationException {

	public IllegalAttributeValueException(String tag, String attribute, String message) {
		super("Attribute validation error for tag " + tag.toUpperCase() + " (" + attribute.toUpperCase() + "): " + message);
	}
}
