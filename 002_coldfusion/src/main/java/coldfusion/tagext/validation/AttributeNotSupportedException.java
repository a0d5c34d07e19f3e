/*
 * Reports an attribute that a tag does not support in the named context; the message shows the tag
 * name in uppercase.
 */
package coldfusion.tagext.validation;

import coldfusion.compiler.validation.TagValidationException;

public class AttributeNotSupportedException extends TagValidationException {

	public AttributeNotSupportedException(String tag, String context) {
		super("Attribute validation error for tag " + tag.toUpperCase() + ": the attribute is not supported for a " + context + ".");
	}
}
